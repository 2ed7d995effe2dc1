/*
 * Replaces a run of text with a square sticker drawable, reports size×size to the layout, and
 * draws the sticker on the line bottom. attachToView supplies the context, view and visibility,
 * and refreshDrawable sizes the drawable and asks that view to measure and redraw. When
 * stickerPrefix is set, preload and loadSticker fetch a PNG through the image loader; the listener
 * then swaps the loaded bitmap in as the new drawable and refreshes. Animated, visible spans also
 * get a pulsing rounded outline for a few seconds after each attach.
 */
package com.zennetro.moodthememanager.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;
import android.util.Log;
import android.view.View;

import java.lang.ref.WeakReference;

public class StickerSpan extends ReplacementSpan
{

    protected String key;
    public Drawable drawable;
    public String stickerPrefix;
    protected Rect bounds;
    protected Rect intrinsicBounds;
    protected EmojiAnimation stickerInfo;
    protected int verticalAlign; // 1 lifts the span above the font descent
    protected boolean animated;
    protected boolean visible;
    private boolean started; //attached to a view
    protected int size;
    public boolean ready;
    protected float scaleFactor;
    protected float scale;
    protected Context context;
    /**
     * Held weakly, so the span never keeps its view alive; refreshDrawable only logs when the view
     * is gone.
     */
    protected WeakReference<View> viewRef;

    private Matrix matrix;
    private Paint pulsePaint;
    private int pulseAlpha;
    private RectF pulseRect;
    private int strokeWidth;
    private boolean pulseReady;
    private boolean pulseRising;
    /**
     * pulseStart is in ms. pulseElapsed is in radians at 0.005 per ms, and pulsePhase counts full
     * cycles of about 1257 ms each.
     */
    private double pulseStart;
    private double pulseElapsed;
    private double pulsePhase;
    private int counter;

    public EmojiAnimation getStickerInfo(){return stickerInfo;}


    public StickerSpan(Drawable drawable, String key, int verticalAlign, int size, EmojiAnimation stickerInfo)
    {
        this.key = key;
        this.drawable = drawable;
        // getSize reads this until refreshDrawable replaces it with the size×size bounds.
        this.intrinsicBounds = this.drawable.getBounds();
        this.stickerInfo = stickerInfo;
        this.verticalAlign = verticalAlign;
        this.size = size;
        this.ready = false;
        this.scaleFactor = 1.0f;
        this.started = false;
        // hasJson decides whether the span counts as animated, which gates both the pulse and
        // isActive.
        this.animated = stickerInfo.hasJson();

        this.pulsePaint = new Paint();
        pulsePaint.setAntiAlias(true);
        this.pulseAlpha=0;
        this.pulseReady=false;
        this.matrix = new Matrix();
        this.counter = 0;


        pulsePaint.setStyle(Paint.Style.STROKE);
        this.strokeWidth = 1;


        this.pulseStart = 0;
        this.pulseElapsed = 0;
        this.pulsePhase = 0;
        this.pulseRising= true;
    }

    /**
     * Update the view the spans bind to
     * @param parentView   the parent view where spans are used (or null to keep the last reference)
     * @param scale        scale of the spans
     * @param stillVisible the the sticker is active
     */
    public void attachToView(Context context, View parentView, float scale, boolean stillVisible)
    {
        // A null view keeps the previous reference. Clearing pulseReady makes the next draw
        // rebuild the outline and restart the pulse. This must run before loadSticker or the
        // pulse, because both need the context.
        if(parentView!=null)
        {
            this.viewRef = new WeakReference<View>(parentView);
        }
        this.scale = scale;
        this.context = context;
        this.visible = stillVisible;
        this.started=true;
        this.pulseReady = false;
    }

    /**
     * Update sticker drawable bounds depending of its sizes, reference to the root view for invalidation
     */
    public void refreshDrawable()
    {
        if (drawable != null)
        {
            // The drawable is always squared to size, and the layout request makes the view call
            // getSize again.
            drawable.setBounds(0, 0, size, size);
            this.intrinsicBounds = drawable.getBounds();
        } else
        {
            Log.e("emoji drawable", "null");
        }

        if (viewRef != null && viewRef.get() != null)
        {
            viewRef.get().requestLayout();
            viewRef.get().invalidate();
        } else
        {
            Log.e("onDrChange", "parent view null");
        }
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm)
    {
        // The span is a square of side intrinsicBounds.bottom sitting above the baseline: bottom
        // 48 gives ascent and top -48, descent and bottom 0, and width 48.
        if (fm != null)
        {
            fm.ascent = -intrinsicBounds.bottom;
            fm.descent = 0;
            fm.top = fm.ascent;
            fm.bottom = 0;
        }
        return this.intrinsicBounds.bottom;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        if(drawable !=null){
            if(bounds==null){
                bounds = new Rect(drawable.getBounds().left, drawable.getBounds().top, drawable.getBounds().right, drawable.getBounds().bottom);
            }
                canvas.save();
                // Subtracting the drawable height from bottom puts the sticker on the line bottom;
                // verticalAlign 1 lifts it by the font descent.
                int transY = bottom - bounds.bottom;
                if (verticalAlign== 1){
                    transY -= paint.getFontMetricsInt().descent;
                }
                canvas.translate(x, transY);
                // Clipping to bounds after the translate keeps the drawable inside its square.
                canvas.clipRect(bounds);
                drawable.draw(canvas);
                canvas.restore();

            //Draw pulsing contour on view if animated
            drawPulse(canvas, x, transY);
        }
    }

    public void preload(Context context)
    {
        // Nothing is fetched without a prefix. The context argument is not used here; loadSticker
        // uses the one set by attachToView.
        if (!TextUtils.isEmpty(stickerPrefix))
        {
            loadSticker();

        }
    }

    public void loadSticker()
    {
        if (!TextUtils.isEmpty(stickerPrefix))
        {
            //Get image URL
            String imageUrl = stickerInfo.getName();
            //drop the first character of the name
            imageUrl = imageUrl.substring(1,imageUrl.length());
            // Example: prefix "s/", name "xabc", size 100 gives "s/abc/128", then ".png" or "_" +
            // gfxSlots[0].gfxHash + ".png".
            String sizePath = stickerPrefix + imageUrl + "/" + getSizeBucket();
            if (stickerInfo.hasAnimation())
            {
                // When hasAnimation is true, gfxSlots must hold at least one entry; only the first
                // is used.
                imageUrl = sizePath + "_" + stickerInfo.getAnimation().gfxSlots[0].gfxHash + ".png";
            }
            else
            {
                imageUrl = sizePath + ".png";
            }

            //Get loading options
            com.nostra13.universalimageloader.core.DisplayImageOptions options = buildDisplayOptions();

            //Create listener
            StickerLoadListener listener = new StickerLoadListener(this, this.context);

            //Get target size
            com.nostra13.universalimageloader.core.assist.ImageSize targetSize = new com.nostra13.universalimageloader.core.assist.ImageSize(size, size);
            // Decodes toward size×size with crop scaling, without binding the image to a view.
            com.nostra13.universalimageloader.core.imageaware.NonViewAware imageAware = new com.nostra13.universalimageloader.core.imageaware.NonViewAware(targetSize, com.nostra13.universalimageloader.core.assist.ViewScaleType.CROP);

            //Load
            ImageLoaderManager.getLoader(context).displayImage(imageUrl, imageAware, options,
                    listener);
        }
    }

    public int getSizeBucket()
    {
        // Sizes above 96 use 128, sizes 65 to 96 use 96, and sizes 64 and below use 64; for
        // example, 100 gives 128 and 80 gives 96.
        int bucket = 96;
        if(size>96)
        {
            bucket = 128;
        }
        else if(size<=64)
        {
            bucket =64;
        }

        return bucket;
    }

    private com.nostra13.universalimageloader.core.DisplayImageOptions buildDisplayOptions()
    {
        // Memory caching lets repeated loads of the same URL be served from memory.
        return new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .build();
    }

    public boolean isActive()
    {
        return animated && visible;
    }

    /**
     * Draws a pulsing outline around the span for a few periods after it was attached
     */
    protected void drawPulse(Canvas canvas, float x, float y)
    {
        if (animated && visible)
        {
            // The outline is built once per attach from bounds, so it stays where the first draw
            // after attaching placed it.
            if (!pulseReady)
            {
                if (context != null)
                {
                    // The stroke is twice as wide as the inset: with density 2, strokeWidth is 2
                    // px and the stroke is 4 px, so the stroke's outer half reaches the span edge.
                    // Without a context the inset stays 1 and the paint keeps its default stroke
                    // width.
                    final float scale = context.getResources().getDisplayMetrics().density;
                    strokeWidth = (int) (1.0f * scale);
                    pulsePaint.setStrokeWidth(strokeWidth*2);
                }
                pulseRect = new RectF(bounds);
                pulseRect.left += strokeWidth + x;
                pulseRect.right += x - strokeWidth;
                pulseRect.top += strokeWidth + y;
                pulseRect.bottom += y - strokeWidth;
                pulseStart = System.currentTimeMillis();
                pulseRising = true;
                pulseReady = true;
            }

            if (pulseRising)
            {
                // The pulse advances only when the span is redrawn; this method schedules no
                // redraw.
                pulseElapsed = (System.currentTimeMillis() - pulseStart) * 0.005;
                pulsePhase = pulseElapsed / (Math.PI*2);
                // Cycles 0–2 and 4–6 are drawn and cycles 2–4 are a pause. Past 6, pulseRising
                // turns off and nothing is drawn until the next attach.
                if((pulsePhase < 2) || (pulsePhase > 4 && pulsePhase < 6) )
                {
                    // Alpha starts at 0 in each cycle, since sin(-π/2) is -1, and peaks half a
                    // cycle later.
                    pulseAlpha = (int) (128 * (1.0 + Math.sin((pulseElapsed - Math.PI / 2) % (Math.PI * 2))));
                    pulsePaint.setAlpha(pulseAlpha);
                    canvas.drawRoundRect(pulseRect, pulseRect.height() / 6.0f, pulseRect.height() / 6.0f, pulsePaint);
                }
                else if(pulsePhase > 6)
                {
                    pulseRising = false;
                }
            }

        }
    }

    private static class StickerLoadListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener
    {
        WeakReference<StickerSpan> spanRef;
        Context context;

        StickerLoadListener(StickerSpan span, Context context)
        {
            this.spanRef = new WeakReference<StickerSpan>(span);
            this.context = context;
            Log.d("EmojiSpanSticker", "stickers create ");
        }

        @Override
        public void onLoadingStarted(String imageUri, View view)
        {
            Log.d("EmojiSpanSticker", "stickers started ");
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason)
        {
            Log.d("EmojiSpanSticker", "stickers onLoadingFailed ");
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
        {
            Log.d("EmojiSpanSticker", "stickers onLoadingComplete ");
            // If the span has been collected, the bitmap is dropped. Otherwise refreshDrawable
            // resizes the new drawable and makes the view lay out again.
            StickerSpan spanRef = this.spanRef.get();
            if (spanRef != null && context!=null && context.getResources()!=null)
            {
                spanRef.drawable = new BitmapDrawable(context.getResources(), loadedImage);
                spanRef.refreshDrawable();
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view)
        {
            Log.d("EmojiSpanSticker", "stickers onLoadingCancelled ");
        }
    }

}
