/*
 * Receives a bitmap that Glide has loaded at a fixed width and height, and hands it to the
 * renderer of the owning PolaroidImageLoadTask. It also records the element as loaded in the
 * renderer's shared config.
 */
package com.zennetro.moodthememanager.Utils;

import android.graphics.Bitmap;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

class PolaroidImageTarget extends SimpleTarget<Bitmap>
{
    final PolaroidImageLoadTask task;

    PolaroidImageTarget(PolaroidImageLoadTask task, int width, int height)
    {
        // Glide sizes the request from these two numbers instead of measuring a view, since this
        // target has no view.
        super(width, height);
        this.task = task;
    }


    /**
     * Stores the bitmap under the element name and resets sizeScale to baseSize. The animation
     * argument is unused.
     */
    @Override
    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation)
    {

        task.renderer.config.loadedNames.add(task.renderer.elementName);
        task.renderer.config.bitmaps.put(task.renderer.elementName, resource);

        task.renderer.sizeScale.x = task.renderer.baseSize.x;
        task.renderer.sizeScale.y = task.renderer.baseSize.y;

    }

}
