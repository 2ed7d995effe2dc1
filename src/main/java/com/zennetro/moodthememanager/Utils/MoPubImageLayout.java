/*
 * Keeps a fixed 1.91:1 width-to-height ratio: the height passed to RelativeLayout is the measured
 * width divided by 1.91, and both original measure modes are kept.
 */
package com.zennetro.moodthememanager.Utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class MoPubImageLayout extends RelativeLayout {
    public MoPubImageLayout(Context context) {
        super(context);
    }

    public MoPubImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MoPubImageLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = MeasureSpec.getSize(widthMeasureSpec);

        // For example, a 382 px width gives a 200 px height, and the cast drops any fraction.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.getMode(widthMeasureSpec)),
                MeasureSpec.makeMeasureSpec((int)(width / 1.91f), MeasureSpec.getMode(heightMeasureSpec)));
    }
}
