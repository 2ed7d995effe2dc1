package com.zennetro.moodthememanager.Utils;

import com.c.a.g_2;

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
		// Requests the file at 720 by 176. The result arrives in ImageTarget.
		g_2.b(renderer.context).a(file.getAbsoluteFile()).j().a(new ImageTarget(this,
				720, 176));
	}
}
