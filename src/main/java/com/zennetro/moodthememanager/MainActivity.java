/*
 * Builds the app's main screen and keeps its theme lists. onCreate sets up the toolbar, a
 * navigation drawer and a three-page tab pager of ThemeListFragment pages, and overlays
 * MoodDownloadFragment while the companion app is missing or incompatible; onResume repeats that
 * check and removes the overlay once it passes. parseThemes turns the bundled list_themes.xml into
 * an interleaved catalogue (orderedThemes) and a recent-theme list (lastUsedThemes). The recent
 * list is stored in default shared preferences as folder names separated by "; ", written by
 * saveLastUsedThemes and read back by parseThemes. refreshBanners gathers store IDs from the
 * themes tab and starts an async billing inventory query.
 */
package com.zennetro.moodthememanager;

import android.animation.ValueAnimator;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import analytics.product.ProductAnalytics;
import com.zennetro.moodthememanager.Utils.AppHolder;
import com.zennetro.moodthememanager.Utils.AppUtils;
import com.zennetro.moodthememanager.Utils.DiskLogger;
import com.zennetro.moodthememanager.Utils.ViewHelper;
import com.zennetro.moodthememanager.Utils.analytics.AnalyticsEvent;
import com.zennetro.moodthememanager.Utils.billing.LicenseChecker;
import com.zennetro.moodthememanager.Utils.threading.ThreadPools;
import com.zennetro.moodthememanager.adapters.MainPagerAdapter;
import com.zennetro.moodthememanager.adapters.SettingsAdapter;
import com.zennetro.moodthememanager.model.DrawerItem;
import com.zennetro.moodthememanager.model.ThemeInfo;
import com.zennetro.moodthememanager.fragments.MoodDownloadFragment;
import com.zennetro.moodthememanager.fragments.ThemeListFragment;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MainActivity extends AppCompatActivity
{

    /**
     * Started at the end of onCreate on the shared primary executor; no other method in this class
     * touches it again.
     */
    private AsyncTask<Void,Void,Void> setupTask;

    MainPagerAdapter pagerAdapter;
    private ViewPager viewPager;

    /**
     * Static pointer to the most recently created activity, set in onCreate; refreshBanners passes
     * it as the Context for the package check.
     */
    public static MainActivity instance = null;

    private ListView drawerList;
    List<DrawerItem> drawerItems;
    private SettingsAdapter drawerAdapter;
    LicenseChecker licenseChecker;
    /**
     * Set to false in onCreate; refreshBanners does its billing and unlock work only while this is
     * true.
     */
    Boolean bannersLoaded;

    private FrameLayout fragmentContainer;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;


    /**
     * Kept so resetIconAlpha can restore full opacity on the toolbar icon; stays null until
     * onCreateOptionsMenu has run.
     */
    MenuItem openMoodMenuItem = null;

    /**
     * Created lazily by resetIconAlpha, which also always leaves it cancelled and rewound to its
     * start.
     */
    public ValueAnimator iconAlphaAnimator = null;

    //theme data
    List<ThemeInfo> allThemes = null;
    /**
     * Premium and standard themes interleaved by parseThemes; cleared and refilled on every parse.
     */
    List<ThemeInfo> orderedThemes = null;
    /**
     * Most recent first: the selected theme, then saved ones in XML order; addRecentTheme moves an
     * applied theme to index 0.
     */
    List<ThemeInfo> lastUsedThemes = null;

    /**
     * Set in onCreate so the first onResume after creation skips refreshBanners; every later
     * resume refreshes.
     */
    private boolean skipNextRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The style is applied before super.onCreate and setContentView so the inflated views pick
        // it up.
        setTheme(R.style.MainTheme);
        super.onCreate(savedInstanceState);
        instance = this;

        ProductAnalytics.getInstance().initialize(this, "YOUR_ANALYTICS_API_KEY").trackSessions(getApplication());

        setContentView(R.layout.activity_main);
        skipNextRefresh = true;
        // The options menu does not exist yet, so this call only builds and rewinds the animator.
        resetIconAlpha();

        ((MoodThemeApplication) getApplication()).getTracker();

        // A freshly created activity always has a null field here, so a new checker is created on
        // every onCreate and released in onDestroy.
        if(licenseChecker == null)
            licenseChecker = new LicenseChecker(MoodThemeApplication.getContext(),
                    "YOUR_LICENSE_PUBLIC_KEY");


        // Keeps refreshBanners from doing billing work until this flag is set to true.
        bannersLoaded = false;

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
        }
        else
        {
            // Missing views follow one pattern throughout: an analytics event plus a line in the
            // disk log, after which setup carries on without that view.
            new AnalyticsEvent(AppUtils.errorLabel).
                    putParam("Error onCreate MainActivity", "toolbar = null").
                    send();
            DiskLogger.log("moodThemesLogs.txt","!! Error onCreate MainActivity: toolbar = null");
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            //remove default title
            actionBar.setTitle("");
        }
        else
        {
            new AnalyticsEvent(AppUtils.errorLabel).
                    putParam("Error onCreate MainActivity", "supportActionBar = null").
                    send();
            DiskLogger.log("moodThemesLogs.txt","!! Error onCreate MainActivity: supportActionBar = null");
        }

        drawerLayout = findViewById(R.id.drawer_layout);

        // Drawer behaviour.
        if(drawerLayout != null && toolbar != null)
        {
            // The toggle is built only when both the drawer and the toolbar exist, so it stays
            // null when either view is missing.
            drawerToggle = new DrawerToggle(
                    this,
                    this,
                    drawerLayout,
                    toolbar,
                    R.string.drawer_open,
                    R.string.drawer_close);
            drawerToggle.setDrawerIndicatorEnabled(true);
            drawerLayout.setDrawerListener(drawerToggle);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            // Matches the toolbar indicator to the drawer's current open or closed state, which
            // matters when the activity is recreated with the drawer open.
            drawerToggle.syncState();
        }
        else
        {
            if(drawerLayout == null)
            {
                new AnalyticsEvent(AppUtils.errorLabel).
                        putParam("Error onCreate MainActivity", "mDrawerLayout = null").
                        send();
                DiskLogger.log("moodThemesLogs.txt","!! Error onCreate MainActivity: mDrawerLayout = null");
            }
            if(toolbar == null)
            {
                new AnalyticsEvent(AppUtils.errorLabel).
                        putParam("Error onCreate MainActivity", "toolbar = null").
                        send();
                DiskLogger.log("moodThemesLogs.txt","!! Error onCreate MainActivity: toolbar = null");
            }
        }

        fragmentContainer = findViewById(R.id.fragment_container);
        // Fragments the system restored from saved state are removed here, before new pager pages
        // and the download overlay are added below, so restored copies are not left alongside the
        // new ones.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment frag : fragments) {
                getSupportFragmentManager().beginTransaction()
                        .remove(frag).commit();
            }
        }

        drawerList = findViewById(R.id.left_drawer);
        if(drawerList != null)
        {
            drawerList.setDividerHeight(0);
            // Drawer width is screen width minus 56dp, capped at 320dp; e.g. 1080px at density 3
            // gives min(1080-168, 960) = 912px, while 1440px at density 2 gives min(1328, 640) =
            // 640px.
            final int drawerWidth = Math.min(getResources().getDisplayMetrics().widthPixels
                            - (int)(56 * getResources().getDisplayMetrics().density),
                    (int)(320 * getResources().getDisplayMetrics().density));
            drawerList.getLayoutParams().width = drawerWidth;

            // Setting up the menu items
            drawerItems = new ArrayList<DrawerItem>();
            // The order of these entries is the row order the drawer shows, starting with the
            // header at position 0.
            drawerItems.add(new DrawerItem(DrawerItem.TYPE_HEADER, "", 0));
            drawerItems.add(new DrawerItem(DrawerItem.TYPE_DEFAULT, getString(R.string.assistance), R.mipmap.ic_assistance));
            drawerItems.add(new DrawerItem(DrawerItem.TYPE_ACTION, getString(R.string.open_mood), R.mipmap.to_mood));
            drawerItems.add(new DrawerItem(DrawerItem.TYPE_LINK, getString(R.string.love_us), R.mipmap.icon_star));
            drawerItems.add(new DrawerItem(DrawerItem.TYPE_NOTIFICATIONS, getString(R.string.notifications), R.mipmap.icon_bell));
            drawerItems.add(new DrawerItem(DrawerItem.TYPE_NONE, "",0 ));
            drawerItems.add(new DrawerItem(DrawerItem.TYPE_INFO, getString(R.string.title_activity_privacy), R.mipmap.lock));
            drawerItems.add(new DrawerItem(DrawerItem.TYPE_SETTING, getString(R.string.legal), R.mipmap.icon_infos));

            // Preparing the settings list view
            drawerAdapter = new SettingsAdapter(this, drawerItems);
            drawerList.setAdapter(drawerAdapter);

            // Listener to interact with items
            drawerList.setOnItemClickListener(new MainItemClickListener(this));
        }
        else
        {
            new AnalyticsEvent(AppUtils.errorLabel).
                    putParam("Error onCreate MainActivity", "mDrawerList = null").
                    send();
            DiskLogger.log("moodThemesLogs.txt","!! Error onCreate MainActivity: mDrawerList = null");
        }

        //Creating the content of the fragment
        List<Fragment> tabPages = new Vector<Fragment>();
        // Pages are added in Section ordinal order, because updateThemesTab, updatePurchasedTab,
        // updateHistoryTab and refreshBanners find pages by those ordinals.
        tabPages.add(ThemeListFragment.newInstance(ThemeListFragment.Section.eThemes.ordinal()));
        tabPages.add(ThemeListFragment.newInstance(ThemeListFragment.Section.ePurchased.ordinal()));
        tabPages.add(ThemeListFragment.newInstance(ThemeListFragment.Section.eHistory.ordinal()));


        pagerAdapter = new MainPagerAdapter(this.getSupportFragmentManager(), tabPages, this);
        viewPager = findViewById(R.id.container);
        if(viewPager != null && pagerAdapter != null)
        {
            // With the limit equal to the page count, all three pages stay attached instead of
            // being destroyed when off-screen.
            viewPager.setOffscreenPageLimit(tabPages.size());
            viewPager.setAdapter(pagerAdapter);

            TabLayout tabLayout = findViewById(R.id.tabs);
            if(tabLayout != null)
                tabLayout.setupWithViewPager(viewPager);
            else
            {
                new AnalyticsEvent(AppUtils.errorLabel).
                        putParam("Error onCreate MainActivity", "tabLayout = null").
                        send();
                DiskLogger.log("moodThemesLogs.txt","!! Error onCreate MainActivity: tabLayout = null");
            }
        }
        else
        {
            if(viewPager == null)
            {
                new AnalyticsEvent(AppUtils.errorLabel).
                        putParam("Error onCreate MainActivity", "mViewPager = null").
                        send();
                DiskLogger.log("moodThemesLogs.txt","!! Error onCreate MainActivity: mViewPager = null");
            }
            if(pagerAdapter == null)
            {
                new AnalyticsEvent(AppUtils.errorLabel).
                        putParam("Error onCreate MainActivity", "mPagerAdapter = null").
                        send();
                DiskLogger.log("moodThemesLogs.txt","!! Error onCreate MainActivity: mPagerAdapter = null");
            }
        }

        // Fragment that checks if Mood is installed and compatible
        if(fragmentContainer != null)
        {
            // newInstance(true) is shown when the companion package is absent and
            // newInstance(false) when it is installed but incompatible; the tag lookup keeps a
            // second overlay from being added on top of an existing one.
            if(!AppUtils.isPackageInstalled(this, "com.zennetro.echo"))
            {
                if (getSupportFragmentManager().findFragmentByTag(ViewHelper.moodDownloadFragment) == null)
                {
                    getSupportFragmentManager().beginTransaction().setCustomAnimations(0, 0, 0, 0)
                            .add(fragmentContainer.getId(), MoodDownloadFragment.
                                            newInstance(true),
                                    ViewHelper.moodDownloadFragment).commitAllowingStateLoss();
                }
            }
            else if(!AppUtils.isMoodCompatible(MoodThemeApplication.getContext()))
            {
                if (getSupportFragmentManager().findFragmentByTag(ViewHelper.moodDownloadFragment) == null)
                {
                    getSupportFragmentManager().beginTransaction().setCustomAnimations(0, 0, 0, 0)
                            .add(fragmentContainer.getId(), MoodDownloadFragment.
                                            newInstance(false),
                                    ViewHelper.moodDownloadFragment).commitAllowingStateLoss();
                }
            }
        }
        else
        {
            new AnalyticsEvent(AppUtils.errorLabel).
                    putParam("Error onCreate MainActivity", "mFragmentContainer = null").
                    send();
            DiskLogger.log("moodThemesLogs.txt","!! Error onCreate MainActivity: mFragmentContainer = null");
        }


        // Runs after every view and the pager adapter exist, since the task gets this activity.
        setupTask = new SetupTask(this);
        setupTask.executeOnExecutor(ThreadPools.getPrimaryExecutor());

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        //start theme info service
        startThemeInfoService();
        // The first resume follows onCreate directly, so the refresh is skipped once and then
        // allowed on each later resume.
        if(skipNextRefresh)
        {
            skipNextRefresh = false;
        }
        else
        {
            refreshBanners();
        }

        // Repeats the onCreate overlay check on each resume, so installing or updating the
        // companion app while paused takes effect when the user returns.
        if(!AppUtils.isPackageInstalled(this, "com.zennetro.echo"))
        {
            if (getSupportFragmentManager().findFragmentByTag(ViewHelper.moodDownloadFragment) == null)
            {
                getSupportFragmentManager().beginTransaction().setCustomAnimations(0, 0, 0, 0)
                        .add(fragmentContainer.getId(), MoodDownloadFragment.
                                        newInstance(true),
                                ViewHelper.moodDownloadFragment).commitAllowingStateLoss();
            }
        }
        else if(!AppUtils.isMoodCompatible(MoodThemeApplication.getContext()))
        {
            if (getSupportFragmentManager().findFragmentByTag(ViewHelper.moodDownloadFragment) == null)
            {
                getSupportFragmentManager().beginTransaction().setCustomAnimations(0, 0, 0, 0)
                        .add(fragmentContainer.getId(), MoodDownloadFragment.
                                        newInstance(false),
                                ViewHelper.moodDownloadFragment).commitAllowingStateLoss();
            }
        }
        else
        {
            // Both checks pass here, so any overlay left from an earlier resume is removed.
            if(getSupportFragmentManager().findFragmentByTag(ViewHelper.moodDownloadFragment) != null)
            {
                getSupportFragmentManager().beginTransaction().remove(
                        getSupportFragmentManager().findFragmentByTag(ViewHelper.moodDownloadFragment)
                ).commitAllowingStateLoss();
            }
        }

        // A new task instance is created on every resume, because an AsyncTask can be executed
        // only once.
        new AdvertisingIdTask(this).execute();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }
    @Override
    public void onBackPressed() {
        // While the drawer is visible, Back only closes it and the activity stays.
        if(drawerLayout != null && drawerLayout.isDrawerVisible(Gravity.LEFT))
        {
            drawerLayout.closeDrawer(Gravity.LEFT);
            return;
        }
        super.onBackPressed();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the icon pulsing and restores full opacity while the activity is not visible.
        resetIconAlpha();
    }

    @Override
    protected void onDestroy()
    {
        // The checker is disposed before super.onDestroy and the field cleared.
        if(licenseChecker != null)
            licenseChecker.dispose();
        licenseChecker = null;
        super.onDestroy();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 0 is what onOptionsItemSelected tests to call openMood.
        openMoodMenuItem = menu.add(Menu.NONE, 0, Menu.NONE, R.string.open_mood);
        openMoodMenuItem.setIcon(R.mipmap.to_mood_logo).
                setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item)
    {
        boolean handled = false;

        int id = item.getItemId();

        // The toggle consumes the home/drawer button; any other item falls through to the id
        // check.
        if (drawerToggle.onOptionsItemSelected(item))
        {
            handled = true;
        }
        else if(id == 0)
        {
            // handled stays false after openMood, so super.onOptionsItemSelected still runs for
            // this item.
            openMood();
        }
        if (!handled)
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    /* Launches the companion app (toolbar action and drawer item) */
    void openMood()
    {
        // Stops the icon animation before leaving for the other app.
        resetIconAlpha();
        PackageManager manager = getPackageManager();
        // Returns null when the package is not installed or has no launchable activity; the launch
        // is then silently skipped.
        Intent intent = manager.getLaunchIntentForPackage("com.zennetro.echo");
        if(intent != null)
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }


    /**
     * Lazily builds an endless alpha animation running 255 to 0 over 600ms and back again, then
     * cancels it, rewinds it to time 0 and sets the menu icon fully opaque, so each call leaves
     * the icon in its resting state.
     */
    public void resetIconAlpha()
    {
        if(iconAlphaAnimator == null)
        {
            // Integer range 255..0 matches the alpha range of a Drawable's setAlpha.
            iconAlphaAnimator = ValueAnimator.ofInt(255,0);
            iconAlphaAnimator.setDuration(600);
            iconAlphaAnimator.setRepeatCount(ValueAnimator.INFINITE);
            iconAlphaAnimator.setRepeatMode(ValueAnimator.REVERSE);
            iconAlphaAnimator.setInterpolator(new LinearInterpolator());
            iconAlphaAnimator.addUpdateListener(new AnimationUpdateListener(this));
        }

        if(iconAlphaAnimator != null)
        {
            // cancel() stops the animator where it is; setCurrentPlayTime(0) then moves it back to
            // the 255 end.
            iconAlphaAnimator.cancel();
            iconAlphaAnimator.setCurrentPlayTime(0);
        }

        // Skipped when the menu has not been created yet.
        if(openMoodMenuItem != null)
            openMoodMenuItem.getIcon().setAlpha(255);
    }


    /**
     * reloadThemesXml
     * Reads the themes xml from the assets and parses it
     */
    final void reloadThemesXml() {
        Log.d("reloadXML","Reloading themes list");
        // Parse errors and I/O errors are only printed; in that case the theme lists keep their
        // previous contents.
        try {
            InputStream is = getAssets().open("list_themes.xml");
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            // With namespaces off, attributes are found by their plain names via
            // getAttributeValue(null, ...).
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect it from the XML declaration.
            parser.setInput(is, null);
            parseThemes(parser);
            is.close();
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * parseThemes
     * Parse xml to fill the ordered and last used theme lists
     * @param parser
     */
    public void parseThemes(XmlPullParser parser){
        try {
            // Walks the event stream once; only START_TAG events for "skin" and "theme" elements
            // are used, all others are skipped.
            int event = parser.getEventType();

            List<ThemeInfo> listStoreThemes = new ArrayList<>();
            List<ThemeInfo> listDownloadedThemes = new ArrayList<>();

            ThemeInfo lastUsedTheme = null;
            List<ThemeInfo> availableLastUsedThemes = new ArrayList<>();


            String localeStr;

            // Saved format is the one saveLastUsedThemes writes, e.g. "a; b; ". Both keys default
            // to "", so on a first run no theme is selected or recent.
            String savedThemes = PreferenceManager.getDefaultSharedPreferences(MoodThemeApplication.getContext()).getString("last_used_themes", "");
            String selectedTheme = PreferenceManager.getDefaultSharedPreferences(MoodThemeApplication.getContext()).getString("current_theme", "");

            while (event != XmlPullParser.END_DOCUMENT) {

                // getName() is null for non-tag events, but it is dereferenced only inside the
                // START_TAG case.
                String name = parser.getName();


                switch (event)
                {

                    case XmlPullParser.START_TAG:
                        // "skin" elements become premium themes and "theme" elements standard
                        // ones; all their attributes are optional and come back null when absent.
                        if (name.equals("skin") || name.equals("theme")) {
                            String folderName = parser.getAttributeValue(null, "name");
                            String displayName = parser.getAttributeValue(null, "displayName");
                            String googleStoreId = parser.getAttributeValue(null, "googleStoreId");
                            String comingSoon = parser.getAttributeValue(null, "commingSoon");
                            String isFree = parser.getAttributeValue(null, "isFree");
                            String isNew  = parser.getAttributeValue(null, "isNew");

                            String infoColor = parser.getAttributeValue(null, "info-color");
                            String infoTime = parser.getAttributeValue(null, "info-time");
                            String showSwitchTime = parser.getAttributeValue(null, "show-switch-time");
                            String infoCalendar = parser.getAttributeValue(null, "info-calendar");
                            String infoWeather = parser.getAttributeValue(null, "info-weather");
                            String infoTemperature = parser.getAttributeValue(null, "info-temperature");
                            String infoCompass = parser.getAttributeValue(null, "info-compass");
                            String infoMovie = parser.getAttributeValue(null, "info-movie");
                            String infoGame = parser.getAttributeValue(null, "info-game");
                            String infoHoroscope = parser.getAttributeValue(null,"info-horoscope");
                            String infoSlideshow = parser.getAttributeValue(null,"info-slideshow");
                            String infoSlideshowLimit = parser.getAttributeValue(null,"info-slideshow-limit");

                            String infoNation = parser.getAttributeValue(null, "info-nation");
                            String limitationZone = parser.getAttributeValue(null, "limitationZone");

                            // Only the first two characters of the default locale string are used,
                            // e.g. "fr_FR" gives "fr"; a theme is kept when limitationZone is
                            // null, empty or contains that code, e.g. "fr,de".
                            localeStr = Locale.getDefault().toString();
                            localeStr = localeStr.substring(0,2);

                            String preview = ("file:///android_asset/themes/") + folderName + ("/preview.jpg");

                            //filter by limitationZone
                            if(limitationZone == null || limitationZone.equals("") || limitationZone.contains(localeStr))
                            {
                                // Premium entries are built with a null game value, unlike
                                // standard ones, which receive infoGame.
                                if(name.equals("skin"))
                                {
                                    listStoreThemes.add(new ThemeInfo(
                                            ThemeInfo.KIND_PREMIUM,
                                            preview, folderName, displayName, googleStoreId, comingSoon, isFree,
                                            isNew, infoColor, infoTime, showSwitchTime, infoCalendar, infoWeather, infoTemperature, infoCompass, infoMovie, infoHoroscope, /*infoGame disabled for Premium topics*/ null, infoNation, infoSlideshow, infoSlideshowLimit));
                                }
                                else if(name.equals("theme"))
                                {
                                    listDownloadedThemes.add(new ThemeInfo(
                                            ThemeInfo.KIND_STANDARD,
                                            preview, folderName, displayName, googleStoreId, comingSoon, isFree,
                                            isNew, infoColor, infoTime, showSwitchTime, infoCalendar, infoWeather, infoTemperature, infoCompass, infoMovie, infoHoroscope, infoGame, infoNation, infoSlideshow, infoSlideshowLimit));
                                }

                                //get selected and last used theme
                                if (folderName.contentEquals(selectedTheme)) {
                                    // The selected theme gets its own standard-kind instance,
                                    // marked selected, and is placed first in lastUsedThemes even
                                    // when its element is a "skin".
                                    lastUsedTheme = new ThemeInfo(
                                            ThemeInfo.KIND_STANDARD,
                                            preview, folderName, displayName, googleStoreId, comingSoon, isFree,
                                            isNew, infoColor, infoTime, showSwitchTime, infoCalendar, infoWeather, infoTemperature, infoCompass, infoMovie, infoHoroscope, infoGame, infoNation, infoSlideshow, infoSlideshowLimit);
                                    lastUsedTheme.setSelected(true);
                                }
                                else if (("; " + savedThemes).contains("; " + folderName + "; ")) {
                                    // Prefixing "; " lets the first saved entry match and needs a
                                    // full name between separators: for "; a; ab; ", folder "ab"
                                    // matches "; ab; " but folder "b" does not.
                                    availableLastUsedThemes.add(new ThemeInfo(
                                            ThemeInfo.KIND_STANDARD,
                                            preview, folderName, displayName, googleStoreId, comingSoon, isFree,
                                            isNew, infoColor, infoTime, showSwitchTime, infoCalendar, infoWeather, infoTemperature, infoCompass, infoMovie, infoHoroscope, infoGame, infoNation, infoSlideshow, infoSlideshowLimit));
                                }
                            }
                        }
                        break;
                }
                // Advances to the next event; the loop ends at END_DOCUMENT.
                event = parser.next();
            }


            //update theme lists
            if(orderedThemes == null)
                orderedThemes = new ArrayList<>();
            // Lists are created on first use; lastUsedThemes is not cleared here, so each parse
            // appends to what it already holds.
            if(lastUsedThemes == null)
                lastUsedThemes = new ArrayList<>();

            // Null when no parsed folder equals the current_theme preference.
            if(lastUsedTheme != null)
            {
                lastUsedThemes.add(lastUsedTheme);
            }

            // Saved themes are added in XML order, not in the order they were stored.
            lastUsedThemes.addAll(availableLastUsedThemes);

            // interleave standard and premium themes
            orderedThemes.clear();
            // Alternates one standard then one premium theme until both lists are used up; 3
            // standard and 1 premium give S0, P0, S1, S2.
            for (int i = 0, j = 0; i < listDownloadedThemes.size() || j < listStoreThemes.size(); )
            {
                if (i < listDownloadedThemes.size()) {
                    orderedThemes.add(listDownloadedThemes.get(i));
                    i++;
                }
                if (j < listStoreThemes.size())
                {
                    orderedThemes.add(listStoreThemes.get(j));
                    j++;
                }
            }


        } catch (Exception e) {
            // Any failure, including a missing attribute that is dereferenced, ends the parse and
            // is only printed.
            e.printStackTrace();
        }

    }

    /**
     * Pushes the list to the Purchased page; the count check keeps the ordinal inside the
     * adapter's range and the instanceof check guards the cast.
     */
    void updatePurchasedTab(List<ThemeInfo> themes)
    {
        if(pagerAdapter != null && pagerAdapter.getCount() > ThemeListFragment.Section.ePurchased.ordinal())
        {
            if(pagerAdapter.getItem(ThemeListFragment.Section.ePurchased.ordinal()) instanceof ThemeListFragment)
            {
                ((ThemeListFragment)pagerAdapter.getItem(ThemeListFragment.Section.ePurchased.ordinal())).
                        setThemes(themes);
            }
        }
    }

    /**
     * Same guarded lookup as updatePurchasedTab, aimed at the Themes page.
     */
    void updateThemesTab(List<ThemeInfo> themes)
    {
        if(pagerAdapter != null && pagerAdapter.getCount() > ThemeListFragment.Section.eThemes.ordinal())
        {
            if(pagerAdapter.getItem(ThemeListFragment.Section.eThemes.ordinal()) instanceof ThemeListFragment)
            {
                ((ThemeListFragment)pagerAdapter.getItem(ThemeListFragment.Section.eThemes.ordinal())).
                        setThemes(themes);
            }
        }
    }

    /**
     * Same guarded lookup, aimed at the History page; saveLastUsedThemes calls this after each
     * save.
     */
    void updateHistoryTab(List<ThemeInfo> themes)
    {
        if(pagerAdapter != null && pagerAdapter.getCount() > ThemeListFragment.Section.eHistory.ordinal())
        {
            if(pagerAdapter.getItem(ThemeListFragment.Section.eHistory.ordinal()) instanceof ThemeListFragment)
            {
                ((ThemeListFragment)pagerAdapter.getItem(ThemeListFragment.Section.eHistory.ordinal())).
                        setThemes(themes);
            }
        }
    }

    final void saveLastUsedThemes()
    {
        // Each folder is followed by "; ", so [a, b] becomes "a; b; ", the exact format the
        // contains test in parseThemes expects.
        String savedString = "";
        for (ThemeInfo theme : lastUsedThemes) {
            savedString+=theme.getFolder()+"; ";
        }
        // apply() writes asynchronously; the history tab is updated right after from the in-memory
        // list.
        PreferenceManager.getDefaultSharedPreferences(MoodThemeApplication.getContext()).edit().putString("last_used_themes", savedString).apply();
        updateHistoryTab(lastUsedThemes);
    }

    /**
     * Add theme to last used themes and reorder themes
     *
     * @param appliedTheme
     */
    public void addRecentTheme(ThemeInfo appliedTheme) {
        // Does nothing while lastUsedThemes is still null, before parseThemes has run.
        if(lastUsedThemes != null )
        {
            // Only the first entry with the same folder is removed, so the applied theme is not
            // listed twice.
            for(int i = 0; i < lastUsedThemes.size(); i++)
            {
                if(lastUsedThemes.get(i).getFolder().compareTo(appliedTheme.getFolder())==0){
                    lastUsedThemes.remove(i);
                    break;
                }
            }
            // Moves or inserts the theme at the front: [a, b, c] with b applied becomes [b, a, c].
            lastUsedThemes.add(0,appliedTheme);
            saveLastUsedThemes();
        }
    }



    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // The drawer toggle gets the new configuration so its indicator is redrawn correctly.
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        drawerToggle.onConfigurationChanged(newConfig);
    }


    /**
     * Refresh banners, update the unlock state and query the user inventory
     *
     * Called in Mainactivity.onResume()
     */
    public synchronized void refreshBanners()
    {
        // synchronized makes overlapping calls run one at a time; the history tab is refreshed
        // even when the billing branch is skipped.
        if(bannersLoaded)
        {
            // Starts empty and is handed to the inventory listener, together with the current
            // theme id.
            List<ThemeInfo> purchasedThemes = new ArrayList<ThemeInfo>();
            String themeId = PreferenceManager.getDefaultSharedPreferences(MoodThemeApplication.getContext()).getString("current_theme", "");
            // Every link from adapter to themes-tab page to its list adapter to its data is
            // checked; the first null found is reported, then the method returns without the
            // history refresh below.
            if(pagerAdapter == null || pagerAdapter.getItem(ThemeListFragment.Section.eThemes.ordinal()) == null ||
                    ((ThemeListFragment)pagerAdapter.getItem(ThemeListFragment.Section.eThemes.ordinal())).getAdapter() == null ||
                    ((ThemeListFragment)pagerAdapter.getItem(ThemeListFragment.Section.eThemes.ordinal())).getAdapter().getThemes() == null)
            {
                if (pagerAdapter == null) {
                    new AnalyticsEvent(AppUtils.errorLabel).
                            putParam("Error refreshBanners MainActivity", "mPagerAdapter = null").
                            send();
                    DiskLogger.log("moodThemesLogs.txt","!! Error refreshBanners MainActivity: mPagerAdapter = null");
                } else
                if (pagerAdapter.getItem(ThemeListFragment.Section.eThemes.ordinal()) == null)
                {
                    new AnalyticsEvent(AppUtils.errorLabel).
                            putParam("Error refreshBanners MainActivity", "mPagerAdapter.getItem(0) = null").
                            send();
                    DiskLogger.log("moodThemesLogs.txt","!! Error refreshBanners MainActivity: mPagerAdapter.getItem(0) = null");
                }
                else if(((ThemeListFragment)pagerAdapter.getItem(ThemeListFragment.Section.eThemes.ordinal())).getAdapter() == null)
                {
                    new AnalyticsEvent(AppUtils.errorLabel).
                            putParam("Error refreshBanners MainActivity", "((ThemeListFragment) mPagerAdapter.getItem(0)).getThemeAdapater() = null").
                            send();
                    DiskLogger.log("moodThemesLogs.txt","!! Error refreshBanners MainActivity: ((ThemeListFragment) mPagerAdapter.getItem(0)).getThemeAdapater() = null");
                }
                else if(((ThemeListFragment)pagerAdapter.getItem(ThemeListFragment.Section.eThemes.ordinal())).getAdapter().getThemes() == null)
                {
                    new AnalyticsEvent(AppUtils.errorLabel).
                            putParam("Error refreshBanners MainActivity", "((ThemeListFragment) mPagerAdapter.getItem(0)).getThemeAdapater().getData() = null").
                            send();
                    DiskLogger.log("moodThemesLogs.txt","!! Error refreshBanners MainActivity: ((ThemeListFragment) mPagerAdapter.getItem(0)).getThemeAdapater().getData() = null");
                }
                return;
            }
            // The SKU list has one entry per theme on the Themes page, in adapter order, plus one
            // fixed extra ID.
            List<ThemeInfo> themes = ((ThemeListFragment)pagerAdapter.getItem(ThemeListFragment.Section.eThemes.ordinal())).getAdapter().getThemes();
            List<String> skus = new ArrayList<String>();
            for(ThemeInfo theme : themes)
            {
                skus.add(theme.getGoogleStoreId());
            }

            skus.add("deal_xperia");

            // ThemeInfo.allUnlocked is a static flag set from whether one specific package is
            // installed; when set, the themes adapter redraws and the title image is swapped.
            if(AppUtils.isPackageInstalled(instance,"com.sonyericsson.xhs"))
            {
                ThemeInfo.allUnlocked = true;
                ((ThemeListFragment)pagerAdapter.getItem(ThemeListFragment.Section.eThemes.ordinal())).getAdapter().notifyDataSetChanged();
                final ImageView themeTitle = findViewById(R.id.image_view_theme_logo);
                if(themeTitle != null)
                    themeTitle.setImageResource(R.mipmap.themes_title_xperia);
            }
            else
            {
                ThemeInfo.allUnlocked = false;
                final ImageView themeTitle = findViewById(R.id.image_view_theme_logo);
                if(themeTitle != null)
                    themeTitle.setImageResource(R.mipmap.themes_title);
            }

            // A query starts only when the billing service exists and no other async operation is
            // running; otherwise this refresh skips billing.
            if(licenseChecker.billingService != null && !licenseChecker.isAsyncInProgress()) {
                licenseChecker.queryInventoryAsync(true, skus, new MainInventoryListener(this, purchasedThemes, themeId));
            }

        }
        // Redraws the History page even when bannersLoaded is false.
        if(((ThemeListFragment)pagerAdapter.getItem(ThemeListFragment.Section.eHistory.ordinal())).getAdapter() != null)
            ((ThemeListFragment)pagerAdapter.getItem(ThemeListFragment.Section.eHistory.ordinal())).getAdapter().notifyDataSetChanged();
    }

    private void startThemeInfoService()
    {
        // Starts an explicit service in the companion package; every exception, including
        // SecurityException when it cannot be started, is swallowed so a missing package never
        // ends onResume.
        try {
            Intent i = new Intent();
            i.setComponent(new ComponentName("com.zennetro.echo", "com.zennetro.echo.tools.ThemeInfoService"));
            startService(i);
        }
        catch (SecurityException e)
        {// service cannot be started; ignored
        }
        catch (Exception e)
        {
            // ignored
        }
    }

    /**
     * Opens the popup for the theme named by a non-empty "theme_conf" extra, looking in themes
     * first and then recentThemes, and opening at most one popup.
     */
    final void handleThemeIntent(Intent intent, List<ThemeInfo> themes, List<ThemeInfo> recentThemes)
    {

        if(intent != null)
        {
            if(intent.hasExtra("theme_conf"))
            {
                // The check reads the extra from the intent passed in, but the value is read from
                // and removed from the activity's own intent, so it is handled only once.
                if(intent.getStringExtra("theme_conf").length() > 0)
                {
                    String themeConf = getIntent().getStringExtra("theme_conf");
                    getIntent().removeExtra("theme_conf");

                    if(themes != null)
                    {
                        // themes may be null, in which case only recentThemes is searched.
                        for (ThemeInfo theme : themes)
                        {
                            if(theme.getFolder().contentEquals(themeConf))
                            {
                                openThemePopup(theme);
                                return;
                            }
                        }
                    }

                    // Reached only when themes has no match; the first recent theme with the same
                    // folder wins.
                    for (ThemeInfo theme : recentThemes)
                    {
                        if(theme.getFolder().contentEquals(themeConf))
                        {
                            openThemePopup(theme);
                            return;
                        }
                    }
                }
            }
        }
    }

    private void openThemePopup(ThemeInfo theme)
    {
        // The theme is passed to the popup through AppHolder's static fields, not intent extras,
        // and enabled is reset to false before the popup starts.
        AppHolder.selectedTheme = theme;
        AppHolder.enabled = false;
        Intent intent = new Intent(this, PopupActivity.class);
        startActivity(intent);
        // The popup fades in and no exit animation is used for this activity.
        this.overridePendingTransition(R.anim.fade_in, 0);
    }
}
