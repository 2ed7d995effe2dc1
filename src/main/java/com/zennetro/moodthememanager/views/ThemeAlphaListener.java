/*
 * Copies each frame of a ThemeItemView fade animation onto that view's preview image alpha.
 */
package com.zennetro.moodthememanager.views;

import android.animation.ValueAnimator;

class ThemeAlphaListener implements ValueAnimator.AnimatorUpdateListener{
    final ThemeItemView themeView;

    ThemeAlphaListener(ThemeItemView themeView){
        this.themeView = themeView;
    }
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The value is a Float because ThemeItemView builds the animator with ofFloat(0, 1).
        float alpha = ((Float) animation.getAnimatedValue());
        themeView.previewImage.setAlpha(alpha);
    }
}
