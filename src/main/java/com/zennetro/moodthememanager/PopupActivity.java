/*
 * Shows one theme chosen elsewhere, lets the user set its options, and ends by sending the theme
 * to another app and closing. onCreate reads the theme from AppHolder, builds the option controls
 * from the theme's saved JSON config, and then picks the button state: coming soon, ready to
 * apply, or paid. The paid path runs in steps through small listener classes: setupBilling leads
 * to PopupSetupListener, then checkItemPurchase leads to PopupInventoryListener, which calls
 * markApplyReady, markBillingReady or showPurchaseError. A watched interstitial leads through
 * PopupAdListener to markApplyReady as well. The option listeners write into this activity's
 * fields and into SurfaceThemeManager's static settings, and applyTheme writes those fields back
 * to the config file.
 */
package com.zennetro.moodthememanager;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.zennetro.moodthememanager.Utils.AppHolder;
import com.zennetro.moodthememanager.Utils.DeviceSensors;
import com.zennetro.moodthememanager.Utils.GpsTracker;
import com.zennetro.moodthememanager.Utils.SurfacePreview;
import com.zennetro.moodthememanager.Utils.SurfaceThemeManager;
import com.zennetro.moodthememanager.Utils.ViewHelper;
import com.zennetro.moodthememanager.Utils.billing.LicenseChecker;
import com.zennetro.moodthememanager.fragments.GalleryFragment;
import com.zennetro.moodthememanager.model.ThemeInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

import ads.InterstitialAd;

/**
 * Theme screen: live preview of the theme, its options, and the purchase / apply button.
 * The theme comes through AppHolder.
 */
public class PopupActivity extends AppCompatActivity
{
    /**
     * onDestroy clears this only while it still points at the popup being destroyed, so an older
     * popup that is destroyed after a newer one opened leaves the newer reference in place.
     */
    public static PopupActivity instance = null;
    /** When the last popup opened; theme rows ignore taps for 5 s after it */
    public static long startTime = 0;
    /** The open gallery, closed by back before the popup itself */
    public static GalleryFragment backHandler = null;

    ThemeInfo currentTheme;
    String storeId;

    //purchase state
    LicenseChecker billingClient;
    LicenseChecker.OnPurchaseFinishedListener purchaseCallback;
    InterstitialAd interstitialAd;
    boolean comingSoon = false;
    /**
     * showPurchaseError clears billingReady and buttonEnabled, while refreshButton sets
     * buttonEnabled back to true once the label is rewritten.
     */
    boolean billingReady = false;
    boolean applyReady = false;
    boolean buttonEnabled = false;
    boolean adLoaded = false;
    boolean adShown = false;
    /**
     * Set by PopupAdListener when the interstitial closes; PopupAdClickListener then applies the
     * theme with temporary set to true.
     */
    boolean adWatchedFlag = false;
    /**
     * Set to the purchase label only on the paid path, so it stays null for free, owned and
     * coming-soon themes.
     */
    String pendingLabel;

    Button applyButton;
    TextView errorText;
    private TextView birthDateText;

    //theme options
    boolean weatherEnabled = true;
    boolean useFahrenheit = false;
    /**
     * These stay 0 when no birthday was saved, and showBirthDate reads all three being 0 as no
     * date.
     */
    int birthDay, birthMonth, birthYear;
    String birthSign = "";
    String nationIso = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        currentTheme = AppHolder.getSelectedTheme();
        // With no theme in AppHolder the popup closes before instance or startTime are touched.
        if(currentTheme == null)
        {
            finish();
            return;
        }
        instance = this;
        startTime = System.currentTimeMillis();
        // setContentView must come before initOptions and the findViewById calls below, which
        // would otherwise return null.
        setContentView(R.layout.activity_popup);

        storeId = currentTheme.getGoogleStoreId();
        comingSoon = currentTheme.isComingSoon();
        ((TextView) findViewById(R.id.popup_name)).setText(currentTheme.getName());
        findViewById(R.id.popup_back).setOnClickListener(new PopupBackClickListener(this));

        // initOptions pushes the saved options into SurfaceThemeManager's static setters before
        // the theme manager for the preview is created.
        initOptions();

        // the theme manager attaches itself to the preview and drives it
        SurfacePreview preview = findViewById(R.id.popup_preview);
        SurfaceThemeManager themeManager = new SurfaceThemeManager(this, preview, currentTheme.getFolder(), null, null);

        // applyButton and errorText are looked up before the branch below because markApplyReady
        // and showPurchaseError both use them.
        applyButton = findViewById(R.id.popup_apply);
        applyButton.setOnClickListener(new PopupActionClickListener(this));
        errorText = findViewById(R.id.popup_error);
        purchaseCallback = new PopupPurchaseFinishedListener(this);

        // Coming soon only relabels the button: buttonEnabled stays false, and neither billing nor
        // the ad is set up.
        if(comingSoon)
        {
            applyButton.setText(R.string.coming_soon);
        }
        else if(currentTheme.isOwned() || currentTheme.isFree() || ThemeInfo.allUnlocked || currentTheme.purchased)
        {
            // Any one of the four checks skips billing; purchased is set by MainInventoryListener
            // or after a successful purchase in this popup.
            markApplyReady();
        }
        else
        {
            // paid theme: buy it, or watch an ad to apply it for a while
            pendingLabel = getString(R.string.purchase);
            // Billing setup is asynchronous and the ad loads alongside it, so either path can make
            // the theme ready to apply first.
            setupBilling();
            findViewById(R.id.popup_ad).setVisibility(View.VISIBLE);
            findViewById(R.id.popup_ad).setOnClickListener(new PopupAdClickListener(this));
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdListener(new PopupAdListener(this));
            interstitialAd.loadAd();
        }
    }

    /* Shows the option controls the theme's flags ask for, with the values of its config */
    private void initOptions()
    {
        // A missing file and an unreadable one both give null, so every option falls back to its
        // opt default: weather on, Celsius, no birthday, no nation and no photos.
        JSONObject config = readConfig();
        if(config == null)
            config = new JSONObject();

        weatherEnabled = config.optBoolean("weather", true);
        useFahrenheit = config.optBoolean("fahrenheit", false);
        SurfaceThemeManager.setWeatherEnabled(weatherEnabled);
        SurfaceThemeManager.setUseFahrenheit(useFahrenheit);
        CheckBox weatherCheck = findViewById(R.id.popup_weather);
        weatherCheck.setChecked(weatherEnabled);
        // The listeners are attached only after setChecked, so restoring the saved values does not
        // fire them.
        weatherCheck.setOnCheckedChangeListener(new PopupWeatherCheckListener(this));
        // setVisible only hides the control; the weather value above is pushed to
        // SurfaceThemeManager even when the theme lacks the weather flag.
        ViewHelper.setVisible(weatherCheck, currentTheme.isWeatherFlag());
        CheckBox fahrenheitCheck = findViewById(R.id.popup_fahrenheit);
        fahrenheitCheck.setChecked(useFahrenheit);
        fahrenheitCheck.setOnCheckedChangeListener(new PopupFahrenheitCheckListener(this));
        ViewHelper.setVisible(fahrenheitCheck, currentTheme.isTemperatureFlag());

        // birthday: month * 100 + day -> sign of the first key not below it
        JSONObject birthday = config.optJSONObject("birthday");
        // A stored birthday with a missing day, month or year reads that part as 0 through optInt.
        if(birthday != null)
        {
            birthDay = birthday.optInt("day");
            birthMonth = birthday.optInt("month");
            birthYear = birthday.optInt("year");
            birthSign = birthday.optString("sign");
        }
        SurfaceThemeManager.setBirthSign(birthSign);
        // Insertion order is ascending by month * 100 + day: 5 March gives 305, and the first key
        // not below it is 320, pisces; 25 December gives 1225, which passes 1221 and reaches 1231,
        // so capricorn is listed twice to cover both ends of the year.
        LinkedHashMap<Integer, String> signMap = new LinkedHashMap<>();
        signMap.put(119, "capricorn");
        signMap.put(218, "aquarius");
        signMap.put(320, "pisces");
        signMap.put(419, "aries");
        signMap.put(520, "taurus");
        signMap.put(620, "gemini");
        signMap.put(722, "cancer");
        signMap.put(822, "leo");
        signMap.put(922, "virgo");
        signMap.put(1022, "libra");
        signMap.put(1121, "scorpio");
        signMap.put(1221, "sagittarius");
        signMap.put(1231, "capricorn");
        birthDateText = findViewById(R.id.popup_birth_date);
        findViewById(R.id.popup_birthday).setOnClickListener(new PopupBirthdayClickListener(this, signMap));
        showBirthDate();
        ViewHelper.setVisible(findViewById(R.id.popup_birthday_row), currentTheme.isHoroscopeFlag());

        // nation: spinner of names, each standing for an ISO code
        List<String> names = Arrays.asList(getResources().getStringArray(R.array.nation_names));
        // Names and codes are paired by index: codes needs at least as many entries as names or
        // the loop throws, and a repeated name keeps only its last code in isoMap.
        String[] codes = getResources().getStringArray(R.array.nation_iso);
        LinkedHashMap<String, String> isoMap = new LinkedHashMap<>();
        for(int i = 0; i < names.size(); i++)
            isoMap.put(names.get(i), codes[i]);
        // The saved code is pushed to SurfaceThemeManager before the spinner is built; when the
        // code is not among codes, indexOf gives -1 and the spinner keeps its default first entry.
        nationIso = config.optString("nation", "");
        SurfaceThemeManager.setNationIso(nationIso);
        Spinner nationSpinner = findViewById(R.id.popup_nation);
        ArrayAdapter<String> nationAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        nationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        nationSpinner.setAdapter(nationAdapter);
        // An index found in codes is used as a spinner position, which works because the adapter
        // holds names in the same order as codes.
        int nationIndex = Arrays.asList(codes).indexOf(nationIso);
        if(nationIndex >= 0)
            nationSpinner.setSelection(nationIndex);
        nationSpinner.setOnItemSelectedListener(new PopupItemSelectedListener(this, isoMap, names));
        ViewHelper.setVisible(findViewById(R.id.popup_nation_row), currentTheme.isNationFlag());

        // slideshow photos
        List<String> paths = new ArrayList<>();
        JSONArray slideshow = config.optJSONArray("slideshow");
        if(slideshow != null)
            for(int i = 0; i < slideshow.length(); i++)
                paths.add(slideshow.optString(i));
        // The list is pushed even when empty, so a theme with no saved photos starts the preview
        // with none.
        SurfaceThemeManager.setSlideshowPaths(paths, true);
        findViewById(R.id.popup_gallery).setOnClickListener(new PopupGalleryClickListener(this));
        findViewById(R.id.popup_clear).setOnClickListener(new PopupClearClickListener(this));
        ViewHelper.setVisible(findViewById(R.id.popup_slideshow_row), currentTheme.isSlideshowFlag());
    }

    /** The theme's options, kept in a JSON file of the app; null when none was written */
    JSONObject readConfig()
    {
        // Each theme keeps its own options file, named after its folder, in the app's private
        // files directory.
        File file = new File(getFilesDir(), currentTheme.getFolder() + ".json");
        if(!file.exists())
            return null;
        try
        {
            FileInputStream input = new FileInputStream(file);
            String json = SurfaceThemeManager.readStream(input, "UTF-8");
            input.close();
            return new JSONObject(json);
        }
        catch (IOException | JSONException e)
        {
            // Parse errors land here too, so a damaged file reads as absent, and the next write
            // starts from a new object that keeps none of the old keys.
            e.printStackTrace();
            return null;
        }
    }

    void writeConfig(JSONObject config)
    {
        try
        {
            // FileOutputStream truncates the file, so each write replaces the whole config;
            // callers read it, change keys and pass back the full object.
            FileOutputStream output = new FileOutputStream(new File(getFilesDir(), currentTheme.getFolder() + ".json"));
            output.write(config.toString().getBytes("UTF-8"));
            output.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /* Hands the slideshow photos to the preview and keeps them in the config */
    public void setSlideshowPaths(List<String> paths)
    {
        SurfaceThemeManager.setSlideshowPaths(paths, true);
        // Reading first keeps the other keys; only slideshow is replaced.
        JSONObject config = readConfig();
        try
        {
            if(config == null)
                config = new JSONObject();
            config.put("slideshow", new JSONArray(paths));
            writeConfig(config);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    void showBirthDate()
    {
        // When all three are 0 the text is left as the layout sets it.
        if(birthDay != 0 || birthMonth != 0 || birthYear != 0)
        {
            Calendar date = Calendar.getInstance();
            // Calendar months start at 0, so a stored month of 3 goes in as 2 for March; the time
            // of day left over from getInstance is dropped by the date-only format.
            date.set(birthYear, birthMonth - 1, birthDay);
            birthDateText.setText(DateFormat.getDateInstance(DateFormat.LONG).format(date.getTime()));
        }
    }

    /* Opens the gallery over the popup */
    void showGallery()
    {
        // commitAllowingStateLoss does not throw when state was already saved; the gallery is not
        // put on the back stack, so back reaches it through backHandler.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.fade_in, 0)
                .add(R.id.popup_fragment_container, GalleryFragment.newInstance(), ViewHelper.galleryFragment)
                .commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed()
    {
        // While a gallery is registered, back only closes it; the popup itself finishes on a later
        // back, once backHandler is null.
        if(backHandler != null)
        {
            backHandler.close();
        }
        else
        {
            finish();
            overridePendingTransition(0, R.anim.fade_out);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request 2 opens the gallery only when its first permission was granted, while requests 0
        // and 1 resume GPS tracking whatever the outcome.
        if(requestCode == 2)
        {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                showGallery();
        }
        else if(requestCode == 0 || requestCode == 1)
        {
            GpsTracker.resumeTracking();
        }
    }

    /* Sets up billing, then checks whether the theme is already bought */
    void setupBilling()
    {
        // The client is kept between calls, so a second call reuses it and only runs startSetup
        // again.
        if(billingClient == null)
            billingClient = new LicenseChecker(this, "YOUR_LICENSE_PUBLIC_KEY");
        billingClient.startSetup(new PopupSetupListener(this));
    }

    void checkItemPurchase()
    {
        try
        {
            // The query asks about this theme's storeId alone, and PopupInventoryListener receives
            // the answer; an IllegalStateException from the call shows the retry state instead.
            billingClient.queryInventoryAsync(false, Arrays.asList(storeId), new PopupInventoryListener(this));
        }
        catch (IllegalStateException e)
        {
            showPurchaseError();
        }
    }

    void markApplyReady()
    {
        // Hiding errorText undoes an earlier showPurchaseError, for example when an ad is watched
        // after billing setup failed.
        applyReady = true;
        errorText.setVisibility(View.GONE);
        refreshButton();
    }

    /* Billing answered that the theme can be bought */
    void markBillingReady()
    {
        billingReady = true;
        refreshButton();
    }

    void showPurchaseError()
    {
        // applyReady is left as it was; only the billing state and the button are reset.
        billingReady = false;
        buttonEnabled = false;
        errorText.setVisibility(View.VISIBLE);
        applyButton.setText(R.string.retry);
    }

    /* Relabels the button for the billing state, then lets it take clicks */
    private void refreshButton()
    {
        buttonEnabled = false;
        // The updater is run directly on this thread, not posted, so buttonEnabled is true again
        // as soon as run() returns.
        new PopupButtonTextUpdater(this).run();
        buttonEnabled = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // LicenseChecker sees the result first; super runs only when there is no client or the
        // client does not claim the request.
        if(billingClient == null || !billingClient.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sends the theme and its options to Mood, makes it the current theme and closes the popup.
     * @param temporary applied after watching an ad rather than owned
     */
    void applyTheme(boolean temporary)
    {
        // The current option fields overwrite their keys, while the slideshow key saved by
        // setSlideshowPaths stays as it is.
        JSONObject config = readConfig();
        try
        {
            if(config == null)
                config = new JSONObject();
            config.put("weather", weatherEnabled);
            config.put("fahrenheit", useFahrenheit);
            config.put("nation", nationIso);
            writeConfig(config);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // The launch intent is null when that package is not installed; the theme is then still
        // stored as current and the popup still closes, with no message.
        Intent intent = getPackageManager().getLaunchIntentForPackage("com.zennetro.echo");
        if(intent != null)
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("theme", currentTheme.getFolder());
            // The options go along as the same JSON text just written to the file.
            intent.putExtra("theme_options", config.toString());
            intent.putExtra("temporary", temporary);
            startActivity(intent);
        }
        // Stores the theme's folder under current_theme, the same kind of id MainInventoryListener
        // compares with getFolder() to mark the selected theme.
        PreferenceManager.getDefaultSharedPreferences(MoodThemeApplication.getContext()).edit()
                .putString("current_theme", currentTheme.getFolder()).apply();
        if(MainActivity.instance != null)
        {
            MainActivity.instance.addRecentTheme(currentTheme);
            // Starting iconAlphaAnimator drives AnimationUpdateListener, which fades the main
            // screen's open menu item icon.
            if(MainActivity.instance.iconAlphaAnimator != null)
                MainActivity.instance.iconAlphaAnimator.start();
        }
        finish();
        overridePendingTransition(0, R.anim.fade_out);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // DeviceSensors is paused whenever the popup leaves the foreground.
        DeviceSensors.pause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if(billingClient != null)
        {
            // With the client disposed and set to null, a late onActivityResult goes straight to
            // super.
            billingClient.dispose();
            billingClient = null;
        }
        if(instance == this)
        {
            // backHandler is cleared along with instance, so a gallery from this popup cannot
            // catch back presses in the next one.
            instance = null;
            backHandler = null;
        }
    }
}
