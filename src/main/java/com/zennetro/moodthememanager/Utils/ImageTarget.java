package com.zennetro.moodthememanager.Utils;

import android.graphics.Bitmap;

import com.c.a.h.a.c_2;
import com.c.a.h.b.g;

class ImageTarget extends g<Bitmap>
{
    final ImageLoadTask task;

    ImageTarget(ImageLoadTask task, int width, int height)
    {
        super(width, height);
        this.task = task;
    }


    /**
     * Stores the bitmap under the element name and resets sizeScale to baseSize. The animation
     * argument is unused.
     */
    @Override
    public void a(Bitmap resource, c_2<? super Bitmap> glideAnimation)
    {
        task.renderer.config.loadedNames.add(task.renderer.elementName);
        task.renderer.config.bitmaps.put(task.renderer.elementName, resource);

        task.renderer.sizeScale.x = task.renderer.baseSize.x;
        task.renderer.sizeScale.y = task.renderer.baseSize.y;

    }

}
