/*
 * Runnable that starts a Glide bitmap load of the file using the renderer's context; the loaded
 * bitmap goes to a PolaroidImageTarget that holds this task.
 */
package com.zennetro.moodthememanager.Utils;

import com.bumptech.glide.Glide;

import java.io.File;

class PolaroidImageLoadTask implements Runnable
{
	final ThemeElement renderer;
	final File file;

	PolaroidImageLoadTask(ThemeElement renderer, File file)
	{
		this.renderer = renderer;
		this.file = file;
	}

	@Override public void run()
	{
		// Requests the file at 720 by 176. The result arrives in PolaroidImageTarget.
		Glide.with(renderer.context).load(file.getAbsoluteFile()).asBitmap().into(new PolaroidImageTarget(this,
				720, 176));
	}
}
