/*
 * Helpers that shape the simulated device for tests. installCompanion registers the companion
 * package at a chosen version with a launcher activity, so the app finds it installed. settle
 * drains the main looper for a span of wall time, so results posted from background threads get
 * delivered.
 */
package com.zennetro.moodthememanager;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowPackageManager;

/**
 * What the phone does around the app in tests: installs the companion app, runs the main looper.
 */
public class AppTestSupport
{
    /** Installs the companion app with a launcher activity and the given versionCode. */
    public static void installCompanion(int versionCode)
    {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = "com.zennetro.echo";
        info.versionCode = versionCode;
        pm.installPackage(info);
        ComponentName launcher = new ComponentName("com.zennetro.echo", "com.zennetro.echo.MainActivity");
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);
    }

    /** Runs the main looper until background tasks and their results have settled. */
    public static void settle(long millis) throws InterruptedException
    {
        // One idle is not enough, because a worker may post after the queue empties. The loop
        // idles every 20 ms until the deadline and once more at the end, e.g. settle(50) gives
        // passes at about 0, 20 and 40 ms plus a final one.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
