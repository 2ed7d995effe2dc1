/*
 * Robolectric tests of app services that work without any screen: the broadcast that records the
 * current theme, the content provider that serves bundled assets, analytics events written to the
 * log, and the disk logger's files. Each test drives the real component through the framework and
 * checks the visible effect: a shared preference, a file descriptor, log lines or file contents.
 */
package com.zennetro.moodthememanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.zennetro.moodthememanager.Utils.AssetsProvider;
import com.zennetro.moodthememanager.Utils.DiskLogger;
import com.zennetro.moodthememanager.Utils.analytics.AnalyticsEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppServicesTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void currentThemeBroadcastStoresTheTheme() throws Exception
    {
        context.sendBroadcast(new Intent("com.zennetro.moodthememanager.GET_CURRENT_THEME")
                .setPackage(context.getPackageName()).putExtra("theme", "night_sky"));
        // The broadcast is delivered on the main looper, so the test drains it before reading the
        // preference.
        AppTestSupport.settle(50);
        assertEquals("night_sky", PreferenceManager.getDefaultSharedPreferences(context).getString("current_theme", ""));
    }

    @Test
    public void assetsProviderOpensThemeAssets() throws Exception
    {
        String authority = "com.zennetro.moodthememanager.assets";
        Robolectric.setupContentProvider(AssetsProvider.class, authority);
        try (AssetFileDescriptor afd = context.getContentResolver()
                .openAssetFileDescriptor(Uri.parse("content://" + authority + "/list_themes.xml"), "r"))
        {
            assertNotNull(afd);
            // The provider's descriptor must report as many bytes as the asset stream has
            // available, so the whole file is served.
            assertEquals(context.getAssets().open("list_themes.xml").available(), afd.getLength());
        }
        // An asset that does not exist must yield no descriptor, and either a null result or a
        // FileNotFoundException passes.
        try
        {
            assertNull(context.getContentResolver()
                    .openAssetFileDescriptor(Uri.parse("content://" + authority + "/themes/none.xml"), "r"));
        }
        catch (FileNotFoundException expected)
        {
            // the resolver reports a provider's null answer this way
        }
    }

    @Test
    public void analyticsEventsReachTheStandIns() throws Exception
    {
        ((MoodThemeApplication) context).getTracker();
        // Once the tracker exists, the event object and the static helper must each leave their
        // own line in the captured log.
        new AnalyticsEvent("Apply").putParam("id", "theme_neon").send();
        com.zennetro.moodthememanager.Utils.analytics.Analytics.logEventWithValue("Apply", "id", "theme_neon");

        // All captured lines are joined into one string, which also serves as the assertion
        // message when a check fails.
        String logged = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            logged += item.tag + ": " + item.msg + "\n";
        assertTrue(logged, logged.contains("Apply {id=theme_neon}"));
        assertTrue(logged, logged.contains("event Apply {\"id\":\"theme_neon\"}"));
    }

    @Test
    public void diskLoggerAppendsTimestampedLines() throws Exception
    {
        DiskLogger.log("testTag.txt", "first");
        DiskLogger.log("testTag.txt", "second");
        // The file is named after the first argument and lives under logDir; two calls must append
        // two lines rather than overwrite.
        File file = new File(DiskLogger.logDir + "testTag.txt");
        assertTrue(DiskLogger.logDir.endsWith("/MoodThemes/logs/"));
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        assertEquals(2, lines.size());
        // The first line must hold a time such as 9:05:07 somewhere before its text.
        assertTrue(lines.get(0), lines.get(0).matches(".*\\d+:\\d\\d:\\d\\d.*first"));
        assertTrue(lines.get(1), lines.get(1).endsWith("second"));
    }
}
