package com.zennetro.moodthememanager.Utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zennetro.moodthememanager.R;

/**
 * A {@link SurfaceView} to draw and preview mood themes
 */
public class SurfacePreview extends SurfaceView {

    //theme manager used to draw the theme
    private SurfaceThemeManager themeManager = null;

    //cached values related to current displayed theme
    private int orientation = -1;
    private int canvasWidth = -1;
    private int canvasHeight = -1;
    private float surfaceWidth = -1;
    private float surfaceHeight = -1;

    //render thread
    private PreviewRenderThread renderThread;
    private boolean animating = false;


    public SurfacePreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public SurfacePreview(Context context, AttributeSet attrs){
        super(context,attrs);
        init();
    }

    public SurfacePreview(Context context) {
        super(context);
        init();
    }

    private void init(){
        SurfaceHolder holder = getHolder();
        // RGBA_8888 gives the surface an alpha channel and 8 bits per color.
        holder.setFormat(PixelFormat.RGBA_8888);
        Log.d("SurfaceView", "Init");

        //listen for surface/canvas management events
        holder.addCallback(new PreviewSurfaceCallback(this));

    }

    /**
     * Stores the touch position and whether the screen is being touched
     * @param event a basic touch event
     * @return true when handled
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch state lives in static fields of SurfaceThemeManager, so every preview instance
        // shares it.
        SurfaceThemeManager.touchX = event.getX();
        SurfaceThemeManager.touchY = event.getY();
        // touching is cleared first, so only DOWN and MOVE leave it true. Any other action ends as
        // false.
        SurfaceThemeManager.touching = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                SurfaceThemeManager.touching = true;
                break;
            case MotionEvent.ACTION_UP:
                SurfaceThemeManager.touching = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                SurfaceThemeManager.touching = false;
                break;
            case MotionEvent.ACTION_OUTSIDE:
                SurfaceThemeManager.touching = false;
                break;
            case MotionEvent.ACTION_MOVE:
                SurfaceThemeManager.touching = true;
                break;

        }
        // Returning true for every action, including ACTION_DOWN, keeps the rest of the gesture
        // coming to this view.
        return true;
    }

    //============================================================================>
    //                                  THREADS
    //============================================================================>
    /**
     * Starts the drawing thread
     */
    public synchronized void startRenderThread(){
        // There is at most one render thread, and calling again while one exists does nothing.
        // This method is synchronized with stopRenderThread.
        if(renderThread == null) {
            renderThread = new PreviewRenderThread(this);
            if(!renderThread.isAlive()) {
                // The running flag and the theme manager are set before start, so the thread has
                // them from its first frame.
                renderThread.setRunning(true);

                //hand the current theme manager to the thread
                if(themeManager != null)
                    renderThread.setThemeManager(themeManager);

                // A thread can be started only once; calling start on a thread that is not NEW
                // throws IllegalThreadStateException.
                if (renderThread.getState() == Thread.State.NEW)
                    renderThread.start();
            }
        }
    }

    /**
     * Stops the drawing thread
     */
    public synchronized void stopRenderThread(){
        if(renderThread != null) {
            boolean retry = true;
            renderThread.setRunning(false);
            while(retry){
                try{
                    // Blocks until the thread ends. An interrupt is swallowed and the join
                    // retried, so this returns only after the thread is gone.
                    renderThread.join();
                    // Cleared only after the join, so startRenderThread can then create a fresh
                    // thread.
                    renderThread = null;
                    retry = false;
                }catch(InterruptedException ex){
                }
            }
        }
    }

    /**
     * Used by drawFrame and by the next startRenderThread. A thread already running is not handed
     * the new manager here.
     */
    public void setCurrentThemeManager(SurfaceThemeManager t){ themeManager = t; }

    /**
     * Draws a frame on the surface (only this canvas)
     * @param canvas the canvas to draw on
     */
    public void drawFrame(Canvas canvas){

        if(canvas != null) {
            // Painted first so the indigo background shows even when there is no theme to draw.
            canvas.drawColor(getResources().getColor(R.color.mood_indigo));
            if (themeManager == null)
                return;

            // Both canvases are required because either may be drawn, and both are reset below.
            if (themeManager.portraitCanvas == null
                    || themeManager.landscapeCanvas == null)
                return;

            //state change
            if (canvasWidth != canvas.getWidth() || canvasHeight != canvas.getHeight()) {
                // Orientation is read only here, when the canvas size differs from the cached one.
                canvasWidth = canvas.getWidth();
                canvasHeight = canvas.getHeight();
                surfaceWidth = canvas.getWidth();
                surfaceHeight = canvas.getHeight();
                orientation = getResources().getConfiguration().orientation;
            }

            //fill the new canvas with previous mood color
            if (themeManager.moodColor != null)
                canvas.drawColor(themeManager.moodColor);

            //something changed, reset mood background
            if (SurfaceThemeManager.needsReload) {
                // needsReload is static, so the first preview to draw clears it and only one
                // consumer sees each reload request.
                SurfaceThemeManager.needsReload = false;

                //recycle the photos loaded for the slideshows
                if (themeManager.bitmaps != null) {
                    // Only bitmaps named in loadedNames are recycled and removed; any other map
                    // entries stay.
                    for (int i = 0; i < themeManager.loadedNames.size(); i++) {
                        String path = themeManager.loadedNames.get(i);
                        if (themeManager.bitmaps.containsKey(path)) {
                            // A recycled bitmap must not be drawn again, hence its removal from
                            // the map right after.
                            themeManager.bitmaps.get(path).recycle();
                            themeManager.bitmaps.remove(path);
                        }
                    }
                }

                //reset both canvases
                themeManager.portraitCanvas.resetSlideshow();
                themeManager.landscapeCanvas.resetSlideshow();

            }

            //draw on the new canvas with given dimensions
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                themeManager.portraitCanvas.draw(null, surfaceWidth, surfaceHeight);
                themeManager.portraitCanvas.drawOnCanvas(canvas, null);
            } else {
                themeManager.landscapeCanvas.draw(null, surfaceWidth, surfaceHeight);
                themeManager.landscapeCanvas.drawOnCanvas(canvas, null);
            }

            //start/continue animating
            if (renderThread != null
                    && (themeManager.portraitCanvas.getChildCount() != 0 || themeManager.landscapeCanvas.getChildCount() != 0)
                    && !animating) {
                // While children exist, this branch and the next alternate, so throttle runs on
                // every other frame.
                renderThread.throttle();
                animating = true;
            }
            else if (animating) {
                animating = false;
            }
        }
    }

    //draws a theme once on a provided canvas
    static public void drawThemeToCanvas(Context context, Canvas canvas, SurfaceThemeManager themeManager) {
        // Draws once on the caller's thread, with no render thread. A null context, canvas or
        // manager draws nothing.
        if(context != null && canvas != null && themeManager != null) {
            canvas.drawColor(context.getResources().getColor(R.color.mood_indigo));
            if (themeManager.portraitCanvas != null) {
                //fill the new canvas with previous mood color
                if (themeManager.moodColor != null)
                    canvas.drawColor(themeManager.moodColor);

                //something changed, reset mood background
                if (SurfaceThemeManager.needsReload) {
                    SurfaceThemeManager.needsReload = false;

                    //drop all bitmaps used in previous theme
                    if (themeManager.bitmaps != null) {
                        // Empties the map without recycling each bitmap, unlike drawFrame.
                        themeManager.bitmaps.clear();
                    }

                    //reset both canvases
                    themeManager.portraitCanvas.resetSlideshow();
                    themeManager.landscapeCanvas.resetSlideshow();
                }

                //only the portrait canvas is drawn here
                themeManager.portraitCanvas.draw(null, (float) canvas.getWidth(), (float) canvas.getHeight());
                // The portrait layout is sized to the whole given canvas, whatever the device
                // orientation.
                themeManager.portraitCanvas.drawOnCanvas(canvas, null);
            }
        }
    }
}
