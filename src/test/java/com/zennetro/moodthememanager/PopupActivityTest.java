/*
 * Drives the theme popup from a tapped row in the main activity's Theme tab through the preview,
 * the option controls, the gallery, the billing-dependent button states and apply. Options are
 * kept in SurfaceThemeManager statics and in the popup's static startTime and backHandler, so
 * setUp and resetPreviewOptions reset them around every test. Assertions check both those statics
 * and the JSON that readConfig returns. main holds the last MainActivity started, which
 * tapFreeTheme and the apply test read, and MediaRows feeds image rows to the gallery.
 */
package com.zennetro.moodthememanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zennetro.moodthememanager.Utils.AppHolder;
import com.zennetro.moodthememanager.Utils.AppUtils;
import com.zennetro.moodthememanager.Utils.SurfacePreview;
import com.zennetro.moodthememanager.Utils.SurfaceThemeManager;
import com.zennetro.moodthememanager.Utils.ViewHelper;
import com.zennetro.moodthememanager.fragments.GalleryFragment;
import com.zennetro.moodthememanager.fragments.ThemeListFragment;
import com.zennetro.moodthememanager.model.ThemeInfo;
import com.zennetro.moodthememanager.views.ThemeItemView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PopupActivityTest
{
    /**
     * Set by startMain; tapFreeTheme and the history check read it, so startMain must run before
     * either.
     */
    private MainActivity main;

    @Before
    public void setUp()
    {
        // With the companion at the minimum version, the main screen shows no download call to
        // action over the list.
        AppTestSupport.installCompanion(AppUtils.minMoodVersion);
        // the app's statics outlive an activity: as after a fresh start of the process
        PopupActivity.startTime = 0;
        // The gallery test expects backHandler to be null once the gallery closes, so every test
        // starts from null too.
        PopupActivity.backHandler = null;
    }

    @After
    public void resetPreviewOptions()
    {
        // the preview's options are static: leave the defaults for the tests that follow
        SurfaceThemeManager.setWeatherEnabled(true);
        SurfaceThemeManager.setUseFahrenheit(false);
        SurfaceThemeManager.setBirthSign("");
        SurfaceThemeManager.setNationIso("");
        // Runs after every test, passing or failing, so option values set in one test never reach
        // the next.
        SurfaceThemeManager.setSlideshowPaths(null, false);
    }

    private MainActivity startMain(Intent intent) throws InterruptedException
    {
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        AppTestSupport.settle(500);
        return main;
    }

    /** A free theme (no billing) whose flags ask for every option */
    private static boolean freeWithOptions(ThemeInfo theme)
    {
        // Coming-soon themes are excluded because their button applies nothing; every option flag
        // is required so that all option rows show.
        return !theme.isComingSoon() && theme.isFree() && theme.isWeatherFlag() && theme.isTemperatureFlag()
                && theme.isHoroscopeFlag() && theme.isNationFlag() && theme.isSlideshowFlag();
    }

    /** Taps the Theme tab's row of that theme as the user would; the intent it started, or null */
    private Intent tapFreeTheme()
    {
        // Rows are built through the adapter rather than taken from laid-out children, so rows
        // that would be off screen are reached too.
        ListView list = (ListView) main.pagerAdapter.getItem(0).getView().findViewById(R.id.listview);
        for (int position = 0; position < list.getAdapter().getCount(); position++)
        {
            View row = list.getAdapter().getView(position, null, list);
            // Row views of any other class are skipped; the first matching row is the one tapped.
            if (row instanceof ThemeItemView && freeWithOptions(((ThemeItemView) row).getData()))
            {
                list.performItemClick(row, position, position);
                // Null when the tap started nothing, as happens for a second tap inside the 5 s
                // window.
                return shadowOf(main).getNextStartedActivity();
            }
        }
        // Fails with a clear message instead of returning null when the bundled themes have no
        // such entry.
        throw new AssertionError("list_themes.xml has no free theme with options");
    }

    private static PopupActivity build(Intent intent) throws InterruptedException
    {
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, intent).setup().get();
        AppTestSupport.settle(300);
        return popup;
    }

    private PopupActivity openFreeTheme() throws InterruptedException
    {
        startMain(new Intent(Intent.ACTION_MAIN));
        // The popup is built from the intent that the main activity actually started, so it
        // receives exactly the extras the tap produced.
        return build(tapFreeTheme());
    }

    private static String text(PopupActivity popup, int id)
    {
        return ((TextView) popup.findViewById(id)).getText().toString();
    }

    private static void pickBirthDate(PopupActivity popup, int month, int day) throws InterruptedException
    {
        popup.findViewById(R.id.popup_birthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, so month 3 is passed as 2 (March); the year is
        // fixed because only month and day decide the sign.
        picker.updateDate(1990, month - 1, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // settle(0) runs the work already queued, so the picker's result is applied before the
        // caller asserts.
        AppTestSupport.settle(0);
    }

    @Test
    public void tappedRowOpensThePopupWithItsNameAndALivePreview() throws Exception
    {
        PopupActivity popup = openFreeTheme();
        ThemeInfo theme = AppHolder.getSelectedTheme();
        assertEquals(theme.getName(), text(popup, R.id.popup_name));
        assertEquals(popup.getString(R.string.apply), text(popup, R.id.popup_apply));

        // a second tap within 5 s opens nothing more
        assertNull(tapFreeTheme());

        // the preview draws the theme over the plain background
        SurfacePreview preview = (SurfacePreview) popup.findViewById(R.id.popup_preview);
        // At 180x320 with a step of 4, the scan checks 45x80 = 3600 pixels and stops at the first
        // one that differs from mood_indigo.
        Bitmap frame = Bitmap.createBitmap(180, 320, Bitmap.Config.ARGB_8888);
        preview.drawFrame(new Canvas(frame));
        int background = popup.getResources().getColor(R.color.mood_indigo);
        boolean drawn = false;
        for (int x = 0; x < frame.getWidth() && !drawn; x += 4)
            for (int y = 0; y < frame.getHeight() && !drawn; y += 4)
                drawn = frame.getPixel(x, y) != background;
        assertTrue("the theme's layers are drawn", drawn);

        // back finishes the popup
        popup.findViewById(R.id.popup_back).performClick();
        assertTrue(popup.isFinishing());
    }

    @Test
    public void optionsReachThePreviewAndTheConfig() throws Exception
    {
        PopupActivity popup = openFreeTheme();
        for (int id : new int[]{R.id.popup_weather, R.id.popup_fahrenheit, R.id.popup_birthday_row,
                R.id.popup_nation_row, R.id.popup_slideshow_row})
            assertEquals(View.VISIBLE, popup.findViewById(id).getVisibility());

        // Weather is on by default (restored after each test), so one click turns it off;
        // Fahrenheit is off by default, so one click turns it on.
        popup.findViewById(R.id.popup_weather).performClick();
        assertFalse(SurfaceThemeManager.getWeatherEnabled());
        popup.findViewById(R.id.popup_fahrenheit).performClick();
        assertTrue(SurfaceThemeManager.getUseFahrenheit());

        // 14 March is in pisces (19 Feb to 20 Mar), and the sign must reach both
        // SurfaceThemeManager and the config's "birthday" object.
        pickBirthDate(popup, 3, 14);
        assertEquals("pisces", SurfaceThemeManager.getBirthSign());
        assertEquals("pisces", popup.readConfig().getJSONObject("birthday").getString("sign"));
        assertFalse(text(popup, R.id.popup_birth_date).isEmpty());

        Spinner nation = (Spinner) popup.findViewById(R.id.popup_nation);
        // The position is found by display name, and spinner positions line up with nation_iso
        // (the apply test indexes that array), so "Germany" maps to "DE".
        int germany = Arrays.asList(popup.getResources().getStringArray(R.array.nation_names)).indexOf("Germany");
        nation.setSelection(germany);
        // The spinner's selection is handled after a settle, not during setSelection.
        AppTestSupport.settle(100);
        assertEquals("DE", SurfaceThemeManager.getNationIso());

        // opened again, the popup reads its options back from the config
        popup.findViewById(R.id.popup_back).performClick();
        // Clearing the static proves that the reopened popup restores the sign from its config
        // rather than from what was left in memory.
        SurfaceThemeManager.setBirthSign("");
        // Resetting startTime stops the 5 s guard from swallowing the second tap.
        PopupActivity.startTime = 0;
        PopupActivity again = build(tapFreeTheme());
        assertEquals("pisces", SurfaceThemeManager.getBirthSign());
        again.findViewById(R.id.popup_birthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MARCH is 2, matching the zero-based month set by pickBirthDate(3, 14).
        assertEquals(Calendar.MARCH, picker.getDatePicker().getMonth());
        assertEquals(14, picker.getDatePicker().getDayOfMonth());
    }

    /** The device's image rows, as the media store answers them (ascending _ID) */
    public static class MediaRows extends ContentProvider
    {
        /**
         * Must be set before the provider is queried; query would throw NullPointerException on
         * null.
         */
        static List<String> paths;

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder)
        {
            // Each row holds a path and an _ID counting from 1, so later paths get larger ids; the
            // test treats a larger id as a newer photo.
            MatrixCursor rows = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID});
            for (int i = 0; i < paths.size(); i++)
                rows.addRow(new Object[]{paths.get(i), i + 1});
            return rows;
        }

        /**
         * The remaining methods are stubs: the gallery only reads rows.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void photosPickedInTheGalleryReachTheSlideshowAndClearEmptiesIt() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        File older = new File(app.getFilesDir(), "older.png");
        File newer = new File(app.getFilesDir(), "newer.png");
        for (File photo : new File[]{older, newer})
        {
            FileOutputStream out = new FileOutputStream(photo);
            // Each file gets a real 8x8 PNG, so every listed path names an existing image file.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        }
        MediaRows.paths = Arrays.asList(older.getPath(), newer.getPath());
        // Registered under the media store's authority, so the popup's MediaStore queries reach
        // MediaRows.
        Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        PopupActivity popup = openFreeTheme();

        // without the storage permission it is asked for (request 2); granted, the gallery opens
        popup.findViewById(R.id.popup_gallery).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(popup).getLastRequestedPermission();
        // The popup asks for storage with request code 2; until that is granted, no gallery
        // fragment is added.
        assertEquals(2, request.requestCode);
        assertNull(popup.getSupportFragmentManager().findFragmentByTag(ViewHelper.galleryFragment));
        // The permission is granted before the callback, so a check made from
        // onRequestPermissionsResult sees it held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The result callback is called by hand with the same permissions and a granted result.
        popup.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        AppTestSupport.settle(100);
        assertNotNull(popup.getSupportFragmentManager().findFragmentByTag(ViewHelper.galleryFragment));

        // back closes the gallery, not the popup
        popup.onBackPressed();
        AppTestSupport.settle(100);
        assertNull(popup.getSupportFragmentManager().findFragmentByTag(ViewHelper.galleryFragment));
        assertFalse(popup.isFinishing());

        // The permission is now held, so this click opens the gallery without asking again.
        popup.findViewById(R.id.popup_gallery).performClick();
        AppTestSupport.settle(100);
        GalleryFragment gallery = (GalleryFragment) popup.getSupportFragmentManager().findFragmentByTag(ViewHelper.galleryFragment);
        GridView grid = (GridView) gallery.getView().findViewById(R.id.grid_gallery);
        assertEquals(2, grid.getAdapter().getCount());
        for (int position = 0; position < 2; position++)
            grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        gallery.getView().findViewById(R.id.gallery_send).performClick();
        AppTestSupport.settle(100);

        // newest first
        assertEquals(Arrays.asList(newer.getPath(), older.getPath()), SurfaceThemeManager.getSlideshowPaths());
        assertEquals(newer.getPath(), popup.readConfig().getJSONArray("slideshow").getString(0));
        assertNull(popup.getSupportFragmentManager().findFragmentByTag(ViewHelper.galleryFragment));
        // Sending the photos closes the gallery and clears backHandler, so back reaches the popup
        // again.
        assertNull(PopupActivity.backHandler);

        // Clear empties both the static path list and the config's "slideshow" array.
        popup.findViewById(R.id.popup_clear).performClick();
        assertTrue(SurfaceThemeManager.getSlideshowPaths().isEmpty());
        assertEquals(0, popup.readConfig().getJSONArray("slideshow").length());
    }

    @Test
    public void applySendsTheThemeToTheCompanionAndPutsItFirstInHistory() throws Exception
    {
        PopupActivity popup = openFreeTheme();
        String folder = AppHolder.getSelectedTheme().getFolder();
        Spinner nation = (Spinner) popup.findViewById(R.id.popup_nation);
        // The spinner position is found through nation_iso, so "GBENG" is the value expected in
        // the extras and the config.
        nation.setSelection(Arrays.asList(popup.getResources().getStringArray(R.array.nation_iso)).indexOf("GBENG"));
        AppTestSupport.settle(100);

        popup.findViewById(R.id.popup_apply).performClick();
        Intent sent = shadowOf(popup).getNextStartedActivity();
        assertEquals("com.zennetro.echo", sent.getComponent().getPackageName());
        // The companion receives the folder in "theme" and the options as a JSON string in
        // "theme_options".
        assertEquals(folder, sent.getStringExtra("theme"));
        assertEquals("GBENG", new JSONObject(sent.getStringExtra("theme_options")).getString("nation"));
        assertEquals("GBENG", popup.readConfig().getString("nation"));
        // Apply also stores the folder as current_theme and puts that theme first in the History
        // tab of main.
        assertEquals(folder, PreferenceManager.getDefaultSharedPreferences(popup).getString("current_theme", ""));
        List<ThemeInfo> history = ((ThemeListFragment) main.pagerAdapter
                .getItem(ThemeListFragment.Section.eHistory.ordinal())).getAdapter().getThemes();
        assertEquals(folder, history.get(0).getFolder());
        // Apply starts the main activity's icon animator, and the popup finishes.
        assertTrue(main.iconAlphaAnimator.isStarted());
        assertTrue(popup.isFinishing());
    }

    @Test
    public void themeConfExtraOpensThatThemesPopup() throws Exception
    {
        startMain(new Intent(Intent.ACTION_MAIN));
        ThemeInfo theme = null;
        for (ThemeInfo listed : ((ThemeListFragment) main.pagerAdapter.getItem(0)).getAdapter().getThemes())
            if (theme == null && freeWithOptions(listed))
                theme = listed;

        // The second start carries "theme_conf", and the main activity opens the popup for that
        // folder by itself.
        startMain(new Intent(Intent.ACTION_MAIN).putExtra("theme_conf", theme.getFolder()));
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(PopupActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(theme.getName(), text(build(opened), R.id.popup_name));
    }

    @Test
    public void buttonLabelAndClicksFollowTheBillingState() throws Exception
    {
        PopupActivity popup = openFreeTheme();
        // The fields are set directly, so PopupButtonTextUpdater can be run without a billing
        // connection.
        Button button = popup.applyButton;
        PopupButtonTextUpdater updater = new PopupButtonTextUpdater(popup);
        popup.pendingLabel = "Buy now";
        popup.applyReady = false;
        popup.billingReady = true;

        // an enabled button keeps its label
        button.setText("unchanged");
        // While buttonEnabled is true, the updater leaves the label alone.
        updater.run();
        assertEquals("unchanged", button.getText().toString());
        popup.buttonEnabled = false;
        updater.run();
        // Disabled and not ready to apply: pendingLabel is shown.
        assertEquals("Buy now", button.getText().toString());
        popup.applyReady = true;
        updater.run();
        // Once applyReady is true, the apply label replaces pendingLabel.
        assertEquals(popup.getString(R.string.apply), button.getText().toString());

        // retry on a free theme needs no billing: the button becomes apply and the error goes
        popup.applyReady = false;
        button.setText(R.string.retry);
        popup.errorText.setVisibility(View.VISIBLE);
        // On a free theme, retry creates no billing client: it switches straight to apply and
        // hides the error.
        button.performClick();
        assertNull(popup.billingClient);
        assertEquals(popup.getString(R.string.apply), button.getText().toString());
        assertEquals(View.GONE, popup.errorText.getVisibility());

        // disabled, or coming soon, a click applies nothing
        popup.buttonEnabled = false;
        button.performClick();
        popup.buttonEnabled = true;
        popup.comingSoon = true;
        button.performClick();
        // Neither the disabled click nor the coming-soon click started an activity or finished the
        // popup.
        assertNull(shadowOf(popup).getNextStartedActivity());
        assertFalse(popup.isFinishing());
    }

    @Test
    public void birthDatesMapToTheirSignsAtTheEdges() throws Exception
    {
        PopupActivity popup = openFreeTheme();
        // Pairs sit on both sides of sign boundaries, plus the wrap across the year: 22 Dec
        // through 19 Jan is capricorn.
        Object[][] edges = {
                {1, 1, "capricorn"}, {1, 19, "capricorn"}, {1, 20, "aquarius"}, {3, 20, "pisces"},
                {3, 21, "aries"}, {12, 21, "sagittarius"}, {12, 22, "capricorn"}, {12, 31, "capricorn"}};
        for (Object[] edge : edges)
        {
            // The same popup is used throughout, and each pick overwrites the stored sign.
            pickBirthDate(popup, (Integer) edge[0], (Integer) edge[1]);
            // The "month/day" message names the edge that failed.
            assertEquals(edge[0] + "/" + edge[1], edge[2], SurfaceThemeManager.getBirthSign());
        }
    }
}
