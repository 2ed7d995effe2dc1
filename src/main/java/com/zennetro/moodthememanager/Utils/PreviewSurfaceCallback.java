/*
 * Ties the render thread to the surface lifecycle: it starts when the surface is created and stops
 * when it is destroyed. Size changes are ignored.
 */
package com.zennetro.moodthememanager.Utils;

import android.util.Log;
import android.view.SurfaceHolder;

class PreviewSurfaceCallback implements SurfaceHolder.Callback
{
	final SurfacePreview preview;

	PreviewSurfaceCallback(SurfacePreview preview)
	{
		this.preview = preview;
	}

	@Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{

	}

	@Override public void surfaceDestroyed(SurfaceHolder holder)
	{
		preview.stopRenderThread();
		Log.d("SurfaceView", "Surface destroyed");
	}

	@Override public void surfaceCreated(SurfaceHolder holder)
	{
		preview.startRenderThread();
		Log.d("SurfaceView", "Surface created");
	}
}
