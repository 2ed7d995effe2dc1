/*
 * Starts this app's launcher activity under Robolectric, waits for it to settle, then draws the
 * window's decor view into a bitmap and writes it out as a PNG. The optional companion install and
 * the store registration both run before the activity is built, because setup() creates and
 * resumes the activity at once.
 */
package com.zennetro.moodthememanager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The host's part of starting the app (Robolectric in a phone's place): starts the manifest's launcher
 * activity, lets it settle and writes what the screen shows to target/app.png.
 * Run: mvn -q test -Dtest=LaunchApp [-Dcompanion=VERSION_CODE to have the companion app installed]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp
{
    @Test
    public void launch() throws Exception
    {
        // An empty default means no companion is installed; any other value must parse as an int,
        // or a NumberFormatException ends the run.
        String companion = System.getProperty("companion", "");
        if (!companion.isEmpty())
            AppTestSupport.installCompanion(Integer.parseInt(companion));

        StoreHost.registerStore(); // the phone's app store answers the billing bind
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first match; a manifest with no launcher activity makes this throw
        // IndexOutOfBoundsException.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0);
        ActivityInfo info = launcher.activityInfo;
        System.out.println("Starting " + info.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.name);
        // The launcher intent is made explicit and passed in, so the activity sees MAIN/LAUNCHER
        // as on a real start; setup() drives it through create, start, resume and visible.
        Activity activity = Robolectric.buildActivity(cls, main.setClassName(info.packageName, info.name)).setup().get();
        AppTestSupport.settle(3000);

        View root = activity.getWindow().getDecorView();
        // The size comes from the laid-out decor view; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/app.png"))
        {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/app.png (" + root.getWidth() + "x" + root.getHeight() + ")");
    }
}
