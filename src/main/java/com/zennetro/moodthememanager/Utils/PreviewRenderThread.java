/*
 * Draws the theme preview on a loop until running is cleared. Each pass locks the surface canvas,
 * advances the theme layers by one frame time, draws, posts the canvas, then sleeps for what is
 * left of the frame.
 */
package com.zennetro.moodthememanager.Utils;

import android.graphics.Canvas;
import android.util.Log;

public class PreviewRenderThread extends Thread
{
	private SurfacePreview surfacePreview;
	/**
	 * Volatile so that setRunning(false) from another thread ends the loop after the current pass.
	 */
	private volatile boolean running = false;
	private boolean lowFpsMode = false;
	public static long fps = 30;
	private SurfaceThemeManager themeManager;

	public PreviewRenderThread(SurfacePreview p)
	{
		super();
		surfacePreview = p;
		fps = 30;
		lowFpsMode = false;
	}

	public void throttle()
	{
		lowFpsMode = true;
	}
	public void setRunning(boolean b) {
		running = b;
	}
	public void setThemeManager(SurfaceThemeManager themeManager) {
		this.themeManager = themeManager;
	}

	@Override public void run()
	{
		while (running)
		{
			Canvas c = null;
			long startTime = System.currentTimeMillis();
			// After throttle(), a theme without animated layers (movie, emoji or anim) drops to one
			// frame per second. fps is static, so the drop lasts until a new thread resets it to 30.
			if(themeManager != null && !themeManager.hasAnimatedLayers && fps != 1l && lowFpsMode)
				fps = 1l;
			// At 30 fps this is 1000/30 = 33 ms, and at 1 fps it is 1000 ms.
			long frameTime = 1000/fps;
			try
			{
				c = surfacePreview.getHolder().lockCanvas();
				synchronized (surfacePreview.getHolder())
				{
					if(c != null)
					{
						if(themeManager != null)
                            themeManager.updateLayers((int) frameTime);
						surfacePreview.drawFrame(c);
					}
				}
			} catch (Exception e) {
					e.printStackTrace();
			}
			finally{
				try {
					// Runs in finally so a canvas locked before a drawing error is still posted
					// and released.
					if(c!=null && surfacePreview !=null && surfacePreview.getHolder()!=null)
						surfacePreview.getHolder().unlockCanvasAndPost(c);
				}
				catch(IllegalArgumentException | IllegalStateException e)
				{
					Log.e("SurfaceView", "Error unlockCanvasAndPost " + e);
				}
			}
			// If a frame took 20 of its 33 ms, the thread sleeps 13 ms. An overrun still sleeps 10
			// ms, which yields the CPU.
			long delay = frameTime - (System.currentTimeMillis() - startTime);
			try
			{
				if (delay > 0)
					PreviewRenderThread.sleep(delay);
				else
					PreviewRenderThread.sleep(10);
			}
			catch (Exception e)
			{
			}
		}
	} // end run
}
