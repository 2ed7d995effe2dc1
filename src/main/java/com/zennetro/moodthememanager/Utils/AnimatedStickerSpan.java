/*
 * Draws an emoji sticker inside text, either as one frame cut from a horizontal bitmap strip or,
 * for layered sources, as a stack of layers. Each layer is cut from the same strip and has its own
 * transform, color and alpha. The animator's states array supplies per-layer values, and
 * advanceFrame moves them forward with the wall clock. drawAnimated turns those values into
 * FrameState transforms, resolves parent chains through drawFrame, and paints each layer,
 * optionally through a SpanRenderListener. refreshDrawable must run before frames advance, because
 * needsLayout blocks advanceFrame until then, and every draw ends with the base class's pulse
 * outline.
 */
package com.zennetro.moodthememanager.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;

/**
 * Span that can render animations
 */
public class AnimatedStickerSpan extends StickerSpan
{
    public static boolean animationsEnabled = false;
    /**
     * Time of the last frame update, in ms
     */
    private long lastFrameTime = 0;

    /**
     * Non-null after construction. drawAnimated indexes its states array with the same k as
     * source.layers, so states[k] and source.layers[k] describe the same layer.
     */
    private EmojiAnimator animator;

    private int intrinsicWidth;

    private int intrinsicHeight;

    /**
     * True until the drawable has been refreshed
     */
    private boolean needsLayout;

    /**
     * Restart the animation when the drawable is refreshed
     */
    public boolean stillFrame = false;
    /**
     * Restart and pause the animation when the drawable is refreshed
     */
    boolean forceAnimate;

    /**
     * Paint used for body parts rendering
     */
    Paint paint = new Paint();



    /**
     * Cache states for frame
     */
    private FrameState[] frameStates;


    /**
     * drawable must not be null. animator is always given an EmojiAnimator, even without an
     * animation source, so getAnimator never returns null after construction.
     */
    public AnimatedStickerSpan(Drawable drawable, String key, int verticalAlign, int size, EmojiAnimation stickerInfo)
    {
        super(drawable, key, verticalAlign, size, stickerInfo);
        // Cleared so that drawAnimated copies the drawable's bounds on its first call; no later
        // call refreshes that copy.
        bounds = null;
        animator = null;
        intrinsicHeight = this.drawable.getIntrinsicHeight();
        intrinsicWidth = this.drawable.getIntrinsicWidth();
        animated = stickerInfo.hasJson();
        if (stickerInfo.getAnimation() != null){
            animator = new EmojiAnimator(stickerInfo.getAnimation());
        }
        else{
            animator = new EmojiAnimator(null);
        }
        // needsLayout stays true until refreshDrawable runs; until then advanceFrame returns false
        // and preload still reaches the base class.
        needsLayout = true;
        stickerPrefix = null; //Disable remote sticker loading
    }

    public EmojiAnimator getAnimator(){
        return animator;
    }

    @Override
    public void preload(Context context){
        // Preloading stops once refreshDrawable has run. Because the constructor nulls
        // stickerPrefix, the base preload does nothing unless a caller sets that public field
        // again.
        if (needsLayout){
            super.preload(context);
        }
    }

    /**
     * Update sticker drawable bounds depending of its sizes, reference to the root view for invalidation
     */
    @Override
    public void refreshDrawable()
    {
        // Unlike the base version, a null drawable makes this a no-op: nothing is logged, no
        // layout is requested and needsLayout stays true.
        if (drawable != null)
        {
            drawable.setBounds(0, 0, size, size);
            if(stickerInfo.getAnimation()!=null){
                animator.setSource(stickerInfo.getAnimation());
                // In static-emoji mode or with forceAnimate, the animation restarts at the source's
                // startTimeMs and pauses on that frame. Otherwise setSource has restarted it at 0,
                // and stillFrame moves the restart to startTimeMs.
                if ((forceAnimate || EmojiAnimation.useStaticEmojis(context)) == false){
                    if (stillFrame){
                        animator.restartAt(animator.source.startTimeMs);
                    }
                }
                else{
                    animator.restartAt(animator.source.startTimeMs);
                    animator.setPaused(true);
                }
            }
            // getSize reads intrinsicBounds, so it must hold the size×size bounds before the
            // layout request below makes the view measure again. Clearing needsLayout lets
            // advanceFrame move the animation and stops further preloads.
            intrinsicHeight = drawable.getIntrinsicHeight();
            intrinsicWidth = drawable.getIntrinsicWidth();
            intrinsicBounds = drawable.getBounds();
            needsLayout = false;
            if (viewRef != null && viewRef.get() != null)
            {
                viewRef.get().requestLayout();
                viewRef.get().invalidate();
            } else
            {
                Log.d("EmojiSpan", " animated span, parentView is null ");
            }
        }
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm)
    {
        // The span is a square as wide as intrinsicBounds.bottom and sits entirely above the
        // baseline: with size 48, ascent and top become -48, descent and bottom become 0, and 48
        // is returned.
        if (fm != null)
        {
            fm.ascent = -intrinsicBounds.bottom;
            fm.descent = 0;
            fm.top = fm.ascent;
            fm.bottom = 0;
        }
        return this.intrinsicBounds.bottom;
    }


    /**
     * Advance frame
     * @param deltaTime time elapsed since last call in ms
     * @return true if animation need to be invalidate, false either
     */
    public boolean advanceFrame(int deltaTime){
        boolean modified = false;
        // No frame moves before refreshDrawable has cleared needsLayout, so the result stays false
        // until then.
        if (!needsLayout){
            //stabilize internal clock
            long timeNow = System.currentTimeMillis();
            // The deltaTime argument is used only on the first call after construction; afterwards
            // the measured gap replaces it. For example, lastFrameTime 1000 and now 1016 give 16
            // ms whatever the caller passed.
            if (lastFrameTime > 0){
                deltaTime = (int)(timeNow - lastFrameTime);
            }
            lastFrameTime = timeNow;
            if (lastFrameTime > 0){
                //Update animator
                modified = getAnimator().update(deltaTime, true);
            }
        }
        return modified;
    }


    /**
     * Applies the transforms of the whole parent chain, root first, then this layer's own, so a
     * child moves with its ancestors. Alpha is composed the same way: apply resets alpha to
     * baseAlpha, then the parent's already-composed alpha is multiplied in, so a root at 0.5 and a
     * child at 0.8 give 0.4. parentLayer values must form chains that end at a negative index, and
     * every layer reached needs a FrameState.
     */
    private void drawFrame(Canvas c, int layer){
        int p = animator.source.layers[layer].parentLayer;
        if (p >= 0) drawFrame(c, p);
        frameStates[layer].apply(c);
        if (p >= 0) {
            frameStates[layer].alpha = frameStates[layer].baseAlpha * frameStates[p].alpha;
        }
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        // Plain text drawing passes no listener and no tint, so layers keep their own colors.
        drawAnimated(canvas, x, bottom, paint, null, false);
    }

    /**
     * x is the span's left edge and bottom is the line bottom from the text layout. With
     * solidColor, the color and alpha of p become a tint that is multiplied into every layer. p is
     * also read for the font descent when verticalAlign is 1.
     */
    public void drawAnimated(Canvas canvas, float x, int bottom, Paint p, SpanRenderListener listener, boolean solidColor) {
        if(drawable !=null){
            if(bounds==null){
                bounds = new Rect(drawable.getBounds().left, drawable.getBounds().top, drawable.getBounds().right, drawable.getBounds().bottom);
            }
            if (solidColor){
                colorState.setFromPaint(p);
            }

            int saveCount = canvas.getSaveCount();
            // Places the span's bottom on the line bottom: bottom 200 and bounds 48 px tall give
            // transY 152, and with verticalAlign 1 and a descent of 10 it becomes 142.
            int transY = bottom - bounds.bottom;
            if (verticalAlign== 1){
                transY -= p.getFontMetricsInt().descent;
            }

            //Draw the animation
            int emojiW = size;
            int emojiH = size;

            // Sources that are not simple are drawn layer by layer. Otherwise the else branch
            // draws a single frame from states[0].
            if (animator.source != null && !animator.source.simple){
                // FrameState objects are reused between draws and reallocated only when the layer
                // count changes.
                if ((frameStates == null) || (frameStates.length != animator.states.length)){
                    frameStates = new FrameState[animator.states.length];
                }

                //Prepare the frames
                for (int k = 0; k < animator.states.length; ++k)
                {
                    EmojiAnimator.AnimationState lay = animator.states[k];
                    if (lay != null)
                    {
                        if (frameStates[k] == null)
                        {
                            frameStates[k] = new FrameState();
                        }

                        FrameState frame = frameStates[k];

                        // reset restores only the two alphas; every other field is overwritten
                        // below.
                        frame.reset();

                        //Compute the state
                        float pivotX = lay.pivotX * emojiW;
                        // Pivots are fractions of the emoji made absolute on the canvas: pivotX
                        // 0.5 with size 48 and x 10 gives frame.pivotX 34, and pivotY is offset by
                        // transY the same way.
                        float pivotY = lay.pivotY * emojiH;

                        // flipHorizontal negates the horizontal scale and flipVertical the vertical one.
                        float scaleX = lay.scaleX;
                        float scaleY = lay.scaleY;
                        if (lay.flipHorizontal){
                            scaleX *= -1;
                        }
                        if (lay.flipVertical){
                            scaleY *= -1;
                        }
                        frame.offsetX = lay.translateX * emojiW;
                        frame.offsetY = lay.translateY * emojiH;
                        frame.pivotX = pivotX + x;
                        frame.pivotY = transY + pivotY;
                        // Canvas.rotate turns clockwise for positive degrees, so negating the
                        // angle makes a positive layer angle turn counterclockwise on screen.
                        frame.rotation = -lay.angle;
                        frame.scaleX = scaleX;
                        frame.scaleY = scaleY;
                        frame.baseAlpha = lay.alpha;
                    }
                }

                //Draw the frames
                Rect clipBounds = new Rect(bounds);
                // clipBounds is the span's square moved to its on-screen position; every layer is
                // clipped to it, so transformed layers cannot draw outside the span.
                clipBounds.left += x;
                clipBounds.right += x;
                clipBounds.top += transY;
                clipBounds.bottom += transY;

                for (int k = 0; k < animator.states.length; ++k)
                {
                    EmojiAnimator.AnimationState lay = animator.states[k];
                    // Hidden layers are skipped entirely, and the listener is not
                    // called for them.
                    if (lay.hidden) continue;
                    // The paint is shared by all layers, so it is reset for each layer to drop the
                    // previous layer's color filter, alpha and anti-alias setting.
                    paint.reset();
                    paint.setFilterBitmap(true);

                    // Each layer gets its own save, so the parent and layer transforms from
                    // drawFrame apply to this layer only and are dropped at the matching restore.
                    canvas.save();
                    canvas.clipRect(clipBounds);

                    //Apply parent modifiers
                    drawFrame(canvas, k);
                    // Alpha is known only once drawFrame has applied the parent chain.
                    if (frameStates[k].alpha == 0) {canvas.restore(); continue;}
                    // dstRect maps currentBounds fractions to screen pixels: left 0.25 with size
                    // 48 and x 10 gives 22.
                    Rect dstRect = new Rect();
                    dstRect.left = (int)(lay.currentBounds.left * emojiW +  x);
                    dstRect.top = (int)(lay.currentBounds.top * emojiH) + transY;
                    dstRect.right = (int)(lay.currentBounds.right * emojiW +  x);
                    dstRect.bottom = (int)(lay.currentBounds.bottom * emojiH) + transY;

                    // Moves the canvas back by the layer's offset within the emoji, after the
                    // parent and layer transforms. The cross-fade path below undoes this shift
                    // before applying the previous frame's own offset.
                    canvas.translate(-lay.currentBounds.left * emojiW, -lay.currentBounds.top * emojiH);
                    if (lay.antiAlias){
                        paint.setAntiAlias(true);
                    }

                    // This path needs drawable to be a BitmapDrawable; the cast fails for any
                    // other drawable type.
                    Bitmap b = ((BitmapDrawable) drawable).getBitmap();

                    int seq = lay.getFrameIndex();
                    // The bitmap is a horizontal strip of square frames, each as wide as the
                    // bitmap is tall. With height 128, frame index 3 and currentBounds left 0.5
                    // and right 1, the source region spans x 448 to 512.
                    int textureSize = b.getHeight();
                    int stripHeight = b.getHeight();

                    Rect frameBounds = new Rect();
                    frameBounds.left = (seq * textureSize) + (int)(lay.currentBounds.left * textureSize);
                    frameBounds.top =  (int)(lay.currentBounds.top * stripHeight);
                    frameBounds.bottom = (int)(stripHeight * lay.currentBounds.bottom);
                    frameBounds.right = (seq * textureSize) + (int)(textureSize * lay.currentBounds.right);

                    boolean needRender = true;

                    // A listener that returns false only suppresses drawing; the color is still
                    // set and onDrawPart is still called for the layer.
                    if (listener != null) {
                        needRender = listener.shouldDrawPart(animator.source.layers[k]);
                    }


                    float red, green, blue, alpha;
                    if (solidColor){
                        // The layer's color is multiplied by the tint when solidColor is set.
                        red = lay.colorR * colorState.red;
                        green = lay.colorG  * colorState.green;
                        blue = lay.colorB  * colorState.blue;
                        alpha= frameStates[k].alpha * colorState.alpha;
                    }
                    else{
                        red = lay.colorR;
                        green = lay.colorG;
                        blue = lay.colorB;
                        alpha= frameStates[k].alpha;
                    }

                    boolean colorFilter = false;
                    //Set Colors
                    switch(lay.displayType){
                        // displayType 1 fills dstRect with a flat color and 0 draws a strip
                        // region; other values set no color here and draw nothing below.
                        // Components are scaled by 255 and truncated, so alpha 0.5 becomes 127.
                        case 1:
                            paint.setARGB((int)(alpha*255),
                                    (int)(red*255),
                                    (int)(green*255),
                                    (int)(blue*255));
                            break;
                        case 0:
                            //Set alpha if needed
                            if (red != 1 || green != 1 || blue != 1)
                            {
                                // Only the diagonal of the 4×5 color matrix is written. Indices 0,
                                // 6, 12 and 18 scale red, green, blue and alpha, and the other
                                // entries keep their initial values.
                                colorMatrix[0] = red;
                                colorMatrix[6] = green;
                                colorMatrix[12] = blue;
                                colorMatrix[18] = alpha;
                                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
                                paint.setColorFilter(filter);
                                colorFilter = true;
                            }
                            else if (alpha != 1)
                            {
                                // When all three channels are 1, no filter is built and only the
                                // paint alpha changes.
                                paint.setAlpha((int)(alpha*255));
                            }
                            break;
                    }

                    if (needRender)
                    {
                        //Draw the layer
                        switch(lay.displayType){
                            case 0:
                                canvas.drawBitmap(b, frameBounds, dstRect, paint);
                                break;
                            case 1:
                                canvas.drawRect(dstRect, paint);
                                break;
                        }

                        // The previous frame is overlaid only when crossFade is set and a
                        // previous sequence index exists.
                        if ((lay.crossFade == false) || (lay.prevSequenceIndex < 0)){
                            //nothing
                        }
                        else{
                            //Draw the previous frame of this layer with the current layer's transform
                            canvas.translate(lay.currentBounds.left * emojiW, lay.currentBounds.top  * emojiH);
                            if (! colorFilter){
                                // Without a filter, the overlay's alpha is previousAlpha alone.
                                // With a filter, the filter is rebuilt from the untinted layer
                                // color and the layer alpha × previousAlpha.
                                paint.setAlpha((int)(lay.previousAlpha * 255));
                            }
                            else{
                                //set it again
                                colorMatrix[0] = lay.colorR;
                                colorMatrix[6] = lay.colorG;
                                colorMatrix[12] = lay.colorB;
                                colorMatrix[18] = frameStates[k].alpha * lay.previousAlpha;
                                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
                                paint.setColorFilter(filter);
                            }
                            // The previous frame is read from the layer's frame list. strip picks
                            // the square in the bitmap, and uv gives both the source region within
                            // it and, scaled by size, the destination rectangle.
                            EmojiAnimation.AnimationFrame frame = animator.source.layers[k].frames[lay.prevSequenceIndex];
                            frameBounds.left = (frame.strip * textureSize) + (int)(frame.uv.left * textureSize);
                            frameBounds.top =  (int)(frame.uv.top * stripHeight);
                            frameBounds.bottom = (int)(stripHeight * frame.uv.bottom);
                            frameBounds.right = (frame.strip * textureSize) + (int)(textureSize * frame.uv.right);

                            dstRect.left = (int)(frame.uv.left * emojiW +  x);
                            dstRect.top = (int)(frame.uv.top * emojiH) + transY;
                            dstRect.right = (int)(frame.uv.right * emojiW +  x);
                            dstRect.bottom = (int)(frame.uv.bottom * emojiH) + transY;

                            // Replaces the current layer's offset with the previous frame's
                            // offset, mirroring the shift made before the main draw.
                            canvas.translate(-frame.uv.left * emojiW, -frame.uv.top * emojiH);

                            switch(frame.dispType){
                                case 0:
                                    canvas.drawBitmap(b, frameBounds, dstRect, paint);
                                    break;
                                case 1:
                                    canvas.drawRect(dstRect, paint);
                                    break;
                            }
                        }
                    }

                    // When a cross-fade was drawn, dstRect holds the previous frame's rectangle;
                    // otherwise it holds this layer's rectangle.
                    if (listener != null){
                        listener.onDrawPart(canvas, animator.source.layers[k], dstRect, paint);
                    }

                    // Drops this layer's clip and transforms, so the next layer starts again from
                    // the span's base canvas state.
                    canvas.restore();
                }
            }
            else{
                // animator.states must hold at least one entry on this path.
                EmojiAnimator.AnimationState lay = animator.states[0];
                Bitmap b = null;
                // For a StateListDrawable, the bitmap comes from the last BitmapDrawable among its
                // children; non-bitmap children are ignored.
                if (drawable instanceof StateListDrawable){
                    StateListDrawable dr = (StateListDrawable)drawable;
                    Drawable.ConstantState  state = dr.getConstantState();
                    if (state instanceof DrawableContainer.DrawableContainerState){
                        DrawableContainer.DrawableContainerState dc = (DrawableContainer.DrawableContainerState)state;
                        Drawable[] children = dc.getChildren();
                        for (Drawable d:children){
                            if (d instanceof BitmapDrawable){
                                BitmapDrawable bd = (BitmapDrawable)d;
                                b = bd.getBitmap();
                            }
                        }
                    }
                }
                else if (drawable instanceof BitmapDrawable){
                    BitmapDrawable bd = (BitmapDrawable)this.drawable;
                    b = bd.getBitmap();
                }

                // Returning here skips drawPulse for this draw. No save is open yet, so the canvas
                // is left balanced.
                if (b == null){
                    Log.e("RenderEmojiSpan", "cannot find the bitmap");
                    return;
                }

                //Size it using the image size
                //Draw the bitmap
                int seq = lay.getFrameIndex();
                // Uses the same strip layout as the layered path: frame seq starts at seq × bitmap
                // height.
                int textureSize = b.getHeight();
                int stripHeight = b.getHeight();

                Rect frameBounds = new Rect();
                frameBounds.left = (seq * textureSize) + (int)(lay.currentBounds.left * textureSize);
                frameBounds.top =  (int)(lay.currentBounds.top * stripHeight);
                frameBounds.bottom = (int)(stripHeight * lay.currentBounds.bottom);
                frameBounds.right = (seq * textureSize) + (int)(textureSize * lay.currentBounds.right);


                // The single frame fills the whole span square at its on-screen position and is
                // clipped to it.
                Rect dstRect = new Rect(bounds);
                dstRect.left += x;
                dstRect.right += x;
                dstRect.top += transY;
                dstRect.bottom += transY;

                paint.reset();
                paint.setFilterBitmap(true);

                canvas.save();
                canvas.translate(0, 0);
                canvas.clipRect(dstRect);

                canvas.drawBitmap(b, frameBounds, dstRect, paint);
                canvas.restore();
            }

            // Restores the canvas to the save count taken on entry before the outline is drawn.
            canvas.restoreToCount(saveCount);

            //Draw pulsing contour on view if animated
            drawPulse(canvas, x, transY);
        }
    }

    /**
     * Hooks into the per-part rendering of the span
     */
    public interface SpanRenderListener {
        /**
         * Called before drawing a part. Returning false skips the drawing of that part.
         */
        public boolean shouldDrawPart(EmojiAnimation.AnimationLayer forLayer);
        /**
         * Called after each part has been handled, before the canvas is restored.
         */
        public void onDrawPart(Canvas canvas, EmojiAnimation.AnimationLayer forLayer, Rect outlineBounds, Paint paint);
    }

    /**
     * Per-layer transform and alpha computed for the current frame
     */
    private class FrameState {
        /**
         * Offsets are in pixels, pivots are in canvas coordinates, and rotation is in degrees as
         * Canvas.rotate expects.
         */
        float offsetX;
        float offsetY;
        float pivotX;
        float pivotY;
        float rotation;
        float scaleX;
        float scaleY;

        /**
         * baseAlpha is the layer's own alpha. alpha is the value after multiplying in the parent
         * chain, and it is valid only after drawFrame.
         */
        float baseAlpha;
        float alpha;

        FrameState(){
            reset();
        }

        public void reset(){
            alpha = 1;
            baseAlpha = 1;
        }

        /**
         * The pivot is given in the already translated coordinates, so it moves with the offset.
         * Setting alpha to baseAlpha here lets drawFrame multiply in the parent's value
         * afterwards.
         */
        public void apply(Canvas c){
            c.translate(offsetX, offsetY);
            c.rotate(rotation, pivotX, pivotY);
            c.scale(scaleX, scaleY, pivotX, pivotY);
            alpha = baseAlpha;
        }
    }

    /**
     * Shared by all layers and all draws. Only the diagonal entries are overwritten, so between
     * uses the matrix holds the last tint written rather than the identity.
     */
    float[] colorMatrix = new float[]{
            1, 0, 0, 0, 0,
            0, 1, 0, 0, 0,
            0, 0, 1, 0, 0,
            0, 0, 0, 1, 0 };


    /**
     * Tint factors in 0..1 read from a Paint: a color with RGB 255, 128, 0 at full alpha gives red
     * 1, green about 0.5, blue 0 and alpha 1.
     */
    public class PaintColor {
        public float red = 1;
        public float green = 1;
        public float blue = 1;
        public float alpha = 1;

        public void setFromPaint(Paint p){
            int color = p.getColor();
            red = Color.red(color)/255.0f;
            green = Color.green(color)/255.0f;
            blue = Color.blue(color)/255.0f;
            alpha = p.getAlpha()/255.0f;
        }
    }

    /**
     * Updated only when drawAnimated runs with solidColor, and read only in that case.
     */
    PaintColor colorState = new PaintColor();
}
