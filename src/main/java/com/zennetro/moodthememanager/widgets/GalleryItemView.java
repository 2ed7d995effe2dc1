/*
 * A grid cell built from the item_gallery layout. It keeps the PreviewItem it shows and loads that
 * image file's thumbnail with Glide. It remembers the last loaded path so GalleryAdapter can skip
 * reloading a recycled cell, and selection only toggles the overlay's visibility while the
 * selected set lives in the adapter.
 */
package com.zennetro.moodthememanager.widgets;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.zennetro.moodthememanager.R;
import com.zennetro.moodthememanager.model.PreviewItem;

import java.io.File;

/**
 * Gallery grid cell: a thumbnail of one device image and an overlay shown while it is selected.
 */
public class GalleryItemView extends FrameLayout
{
    public PreviewItem item;
    private ImageView thumbnail;
    private View selection;
    private String lastPath = null;

    public GalleryItemView(Context context)
    {
        super(context);
        inflate(context, R.layout.item_gallery, this);
        thumbnail = findViewById(R.id.gallery_thumbnail);
        selection = findViewById(R.id.gallery_selection);
    }

    public void setItemSelected(boolean selected)
    {
        selection.setVisibility(selected ? VISIBLE : GONE);
    }

    public String getLastPath()
    {
        return lastPath;
    }

    /* Loads a thumbnail of the image file at path */
    public void setBitmap(String path)
    {
        // Recorded before the load starts, so binding the same path again is skipped even while
        // this load is still running.
        lastPath = path;
        // Same 100 dp cell size as GalleryFragment's thumbSize
        int size = (int) (100 * getResources().getDisplayMetrics().density);
        Glide.with(getContext()).load(new File(path)).override(size, size).centerCrop().into(thumbnail);
    }
}
