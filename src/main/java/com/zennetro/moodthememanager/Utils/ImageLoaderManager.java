/*
 * Gives the app a single shared ImageLoaderManager, created with double-checked locking on a
 * volatile field.
 */
package com.zennetro.moodthememanager.Utils;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/** Lazily created ImageLoader singleton, initialised with the default
 * configuration on first use.
 */
public class ImageLoaderManager extends ImageLoader
{
    private static volatile ImageLoaderManager instance = null;

    public static ImageLoaderManager getLoader(Context context)
    {
        if(instance == null)
        {
            synchronized (ImageLoader.class)
            {
                if (instance == null)
                {
                    instance = new ImageLoaderManager();
                }
            }
        }
        // Checked on every call, outside the lock: the context of the first call that finds the
        // loader uninitialised sets its configuration.
        if (!instance.isInited())
        {
            instance.init(ImageLoaderConfiguration.createDefault(context));
        }
        return instance;
    }
}
