/*
 * Provides three lazily created single-thread executors. Tasks given to the same executor run one
 * at a time in submission order, while the three executors run independently of one another.
 */
package com.zennetro.moodthememanager.Utils.threading;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ThreadPools
{


    private static Executor primaryExecutor;
    private static Executor secondaryExecutor;
    private static Executor tertiaryExecutor;

    /**
     * Synchronization ensures that concurrent first calls create only one executor per slot.
     */
    public static synchronized Executor getPrimaryExecutor()
    {
        if(primaryExecutor == null)
            primaryExecutor = Executors.newSingleThreadExecutor();
        return primaryExecutor;
    }

    public static synchronized Executor getSecondaryExecutor()
    {
        if(secondaryExecutor == null)
            secondaryExecutor = Executors.newSingleThreadExecutor();
        return secondaryExecutor;
    }

    public static synchronized Executor getTertiaryExecutor()
    {
        if(tertiaryExecutor == null)
            tertiaryExecutor = Executors.newSingleThreadExecutor();
        return tertiaryExecutor;
    }
}
