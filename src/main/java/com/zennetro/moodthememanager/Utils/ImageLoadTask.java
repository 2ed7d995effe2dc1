/*
 * Loads an image file as a bitmap with Glide and hands the result to an ImageTarget, which stores
 * it for its theme element.
 */
package com.zennetro.moodthememanager.Utils;

import com.bumptech.glide.Glide;

import java.io.File;

class ImageLoadTask implements Runnable
{
	final ThemeElement renderer;
	final File file;

	ImageLoadTask(ThemeElement renderer, File file)
	{
		this.renderer = renderer;
		this.file = file;
	}

	@Override public void run()
	{
		Glide.with(renderer.context).load(file.getAbsoluteFile()).asBitmap().into(new ImageTarget(this,
				720, 176));
	}
}
