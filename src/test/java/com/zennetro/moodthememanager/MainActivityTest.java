/*
 * Drives the main activity under Robolectric. Each test first installs the companion or leaves it
 * out and seeds the default shared preferences, then starts the activity through start(). It then
 * checks the tabs, the list adapters, the fragments and the intents that the shadow activity
 * recorded. Theme lists are read straight from the pager adapter's fragments, so the tests rely on
 * the activity exposing pagerAdapter, iconAlphaAnimator and openMoodMenuItem.
 */
package com.zennetro.moodthememanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.zennetro.moodthememanager.Utils.AppUtils;
import com.zennetro.moodthememanager.Utils.ViewHelper;
import com.zennetro.moodthememanager.fragments.ThemeListFragment;
import com.zennetro.moodthememanager.model.ThemeInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * Folder order the Themes tab must show for the bundled assets; below, index 2 must carry the
     * new tag and index 3 ("lagoon") must be the coming-soon row.
     */
    private static final List<String> EXPECTED_ORDER = Arrays.asList("sunrise", "neon", "orbit", "lagoon");
    /**
     * The current theme "orbit" comes first, then "neon" from the seeded last-used list; "lagoons"
     * from that list is not expected to appear.
     */
    private static final List<String> EXPECTED_HISTORY = Arrays.asList("orbit", "neon");

    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * Each call builds a new activity; the 500 settle lets startup work finish before anything is
     * asserted.
     */
    private ActivityController<MainActivity> start() throws InterruptedException
    {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppTestSupport.settle(500);
        return controller;
    }

    private static List<String> folders(MainActivity activity, ThemeListFragment.Section section)
    {
        List<String> folders = new ArrayList<>();
        // getItem is indexed by the section's ordinal, so the enum order must match the page
        // order; a null theme list gives an empty result instead of failing.
        List<ThemeInfo> themes = ((ThemeListFragment) activity.pagerAdapter.getItem(section.ordinal())).getAdapter().getThemes();
        if (themes != null)
            for (ThemeInfo theme : themes)
                folders.add(theme.getFolder());
        return folders;
    }

    /** The drawer slides on draw passes: draw frames while the clock runs. */
    private static void runDrawerAnimation(MainActivity activity)
    {
        // A 1x1 target is enough because only the draw passes matter, not their pixels.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 20; frame++)
        {
            // Each frame advances the main looper by 50 ms, so 20 frames cover one second of
            // drawer motion.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    @Test
    public void startFillsTheTabsFromTheAssets() throws Exception
    {
        AppTestSupport.installCompanion(AppUtils.minMoodVersion);
        // commit() writes synchronously, so the values are stored before the activity reads them;
        // entries are "; "-separated with a trailing separator.
        prefs.edit().putString("last_used_themes", "neon; lagoons; ").putString("current_theme", "orbit").commit();
        MainActivity activity = start().get();

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("History", tabs.getTabAt(2).getText().toString());
        assertNotNull(activity.getSupportActionBar());
        // standard and premium themes interleaved; the one limited to another language is absent
        assertEquals(EXPECTED_ORDER, folders(activity, ThemeListFragment.Section.eThemes));
        // the current theme first, then the last used ones
        assertEquals(EXPECTED_HISTORY, folders(activity, ThemeListFragment.Section.eHistory));
        // Page 0's view exists because setup() attached the fragment; rows are built through the
        // adapter, so no layout pass is needed.
        ListView list = (ListView) activity.pagerAdapter.getItem(0).getView().findViewById(R.id.listview);
        assertEquals(EXPECTED_ORDER.size(), list.getAdapter().getCount());
        View lagoon = list.getAdapter().getView(3, null, list);
        assertEquals("Coming soon", ((TextView) lagoon.findViewById(R.id.banner_text)).getText().toString());
        assertEquals(View.VISIBLE, list.getAdapter().getView(2, null, list).findViewById(R.id.new_tag).getVisibility());
        assertEquals(View.INVISIBLE, lagoon.findViewById(R.id.new_tag).getVisibility());
        // With the companion at the minimum version, no download call to action is shown.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(ViewHelper.moodDownloadFragment));
    }

    @Test
    public void companionCheckCoversTheScreenUntilCompatible() throws Exception
    {
        // No companion is installed in this test, so the install call to action must appear.
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        Fragment cta = activity.getSupportFragmentManager().findFragmentByTag(ViewHelper.moodDownloadFragment);
        assertNotNull("install call to action when the companion is missing", cta);
        Button button = (Button) cta.getView().findViewById(R.id.mood_cta);
        assertEquals(activity.getString(R.string.install_mood), button.getText().toString());
        button.performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.zennetro.echo", store.getDataString());

        // Version 1208 must produce the update label, while 1209 below must remove the call to
        // action, so the accepted threshold lies between them.
        AppTestSupport.installCompanion(1208);
        ActivityController<MainActivity> second = start();
        Fragment update = second.get().getSupportFragmentManager().findFragmentByTag(ViewHelper.moodDownloadFragment);
        assertEquals(activity.getString(R.string.update_mood),
                ((Button) update.getView().findViewById(R.id.mood_cta)).getText().toString());

        AppTestSupport.installCompanion(1209);
        // Pausing and resuming the same activity is enough for it to check the installed version
        // again and drop the call to action.
        second.pause().resume();
        AppTestSupport.settle(100);
        assertNull(second.get().getSupportFragmentManager().findFragmentByTag(ViewHelper.moodDownloadFragment));
    }

    @Test
    public void drawerItemsDoWhatTheySay() throws Exception
    {
        AppTestSupport.installCompanion(1209);
        MainActivity activity = start().get();
        ShadowActivity shadow = shadowOf(activity);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        ListView items = (ListView) activity.findViewById(R.id.left_drawer);

        // Index 0 is never clicked. A null entry expects no started activity, "com.zennetro.echo"
        // is compared with the component's package, and any other entry must appear in the
        // intent's data string.
        String[] expected = {null, "mailto:", "com.zennetro.echo", "market://details?id=com.zennetro.moodthememanager",
                null, null, "privacy", "legal"};
        for (int position = 1; position < expected.length; position++)
        {
            // The drawer is opened without animation so the click lands on an open drawer;
            // runDrawerAnimation then lets it close before isDrawerOpen is checked.
            drawer.openDrawer(Gravity.LEFT, false);
            items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
            runDrawerAnimation(activity);
            Intent intent = shadow.getNextStartedActivity();
            if (expected[position] == null)
                assertNull(intent);
            else if (expected[position].equals("com.zennetro.echo"))
                assertEquals("com.zennetro.echo", intent.getComponent().getPackageName());
            else
                assertTrue(intent.getDataString(), intent.getDataString().contains(expected[position]));
            assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        }
        // the notifications item toggled the preference (on by default)
        assertFalse(prefs.getBoolean("enable_notifications", true));

        drawer.openDrawer(Gravity.LEFT, false);
        // With the drawer open, back must only close it, leaving the activity running.
        activity.onBackPressed();
        runDrawerAnimation(activity);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void openMoodActionLaunchesTheCompanion() throws Exception
    {
        AppTestSupport.installCompanion(1209);
        MainActivity activity = start().get();
        // The animator is started first so the test can see that the open action stops it and
        // leaves the icon fully opaque (alpha 255).
        activity.iconAlphaAnimator.start();
        // Menu item 0 is the action that opens the companion.
        shadowOf(activity).clickMenuItem(0);
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.zennetro.echo", launch.getComponent().getPackageName());
        assertFalse(activity.iconAlphaAnimator.isRunning());
        assertEquals(255, activity.openMoodMenuItem.getIcon().getAlpha());
    }
}
