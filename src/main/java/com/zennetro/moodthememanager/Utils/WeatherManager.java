/*
 * Keeps one process-wide copy of the current weather in static fields, backed by the default
 * shared preferences so the values survive restarts. Every public getter first returns a fixed
 * demo value when withPlaceHolder is true; when given a context, it then calls refreshWeather.
 * refreshWeather loads the cache once per process and fetches a new reading for the GPS position
 * when the last update is over 30 minutes old. The refresh runs synchronously on the calling
 * thread, network request included, and rewrites the stored update time so the next attempt comes
 * 30 minutes, 15 minutes or 5 seconds later depending on the outcome.
 */
package com.zennetro.moodthememanager.Utils;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

import com.zennetro.moodthememanager.Utils.analytics.Analytics;
import com.zennetro.moodthememanager.Utils.analytics.AnalyticsEvent;

/**
 * This class update weather and store state that is used by currrent theme loaded
 */
public class WeatherManager {


    /**
     * Set when the last due refresh threw anywhere between building the request and storing the
     * values; callers read it through isRefreshFailed.
     */
    private static boolean refreshFailed = false;
    /**
     * Set when GpsTracker gave 0 for both coordinates, which this code treats as having no
     * position yet.
     */
    private static boolean locationMissing = false;
    //time of the last update
    private static long lastUpdateTime =0;

    //whether the cached values have been loaded in this session
    private static boolean loaded = false;

    //weather state (responses from before)
    private static long sunriseTime = 0;
    private static long sunsetTime = 0;
    /**
     * Starts at 0, but loadCachedWeather sets -999 when nothing was stored, and getTemperatureText
     * shows an empty string for -999.
     */
    private static int temperature = 0;
    private static String city = "";
    private static String mainWeather = "";
    private static String detailsWeather = "";
    private static int weatherId = 0;
    private static String icon = "";

    //GET QUERY
    static private String weatherUrl = "https://api.openweathermap.org/data/2.5/weather?units=metric&appid=YOUR_OPENWEATHERMAP_APP_ID";

    /**
     * load weather values from cache
     * @param context a context for the preferences
     */
    private static void loadCachedWeather(Context context){
        // The cache is read at most once per process; after that the static fields hold the
        // current values and refreshWeather updates them directly.
        if(context == null || loaded)
            return;
        // A missing stored update time reads as 0, so the first refresh is always due: the current
        // time minus 0 exceeds 30 minutes.
        lastUpdateTime = PreferenceManager.getDefaultSharedPreferences(context).getLong("weather_last_update", 0);
        sunriseTime = PreferenceManager.getDefaultSharedPreferences(context).getLong("weather_last_sunrise", 0);
        sunsetTime = PreferenceManager.getDefaultSharedPreferences(context).getLong("weather_last_sunset", 0);
        temperature = PreferenceManager.getDefaultSharedPreferences(context).getInt("weather_last_temperature", -999);
        city = PreferenceManager.getDefaultSharedPreferences(context).getString("weather_last_city", "");
        mainWeather = PreferenceManager.getDefaultSharedPreferences(context).getString("weather_last_mainweather", "");
        detailsWeather = PreferenceManager.getDefaultSharedPreferences(context).getString("weather_last_detailsweather", "");
        // The id is kept in preferences as a string, the same form it is written in after a
        // refresh, and is parsed back here; the default "0" gives id 0.
        weatherId = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("weather_last_idweather", "0"));
        icon = PreferenceManager.getDefaultSharedPreferences(context).getString("weather_last_icon", "");
        loaded = true;
    }

    /**
     * Update the weather if the last update is too long
     * @param context the context to open connection with
     */
    private static void refreshWeather(Context context){

        if(context == null)
            return;

        //load cached values if it is the first time in this session
        loadCachedWeather(context);

        //update if time is too long
        if(System.currentTimeMillis() - lastUpdateTime > 1000*60*30)
        {
            // Both flags are cleared at the start of each due refresh, so they describe only the
            // latest attempt.
            refreshFailed = false;
            locationMissing = false;
            final double longitude = GpsTracker.getLongitude();
            final double latitude = GpsTracker.getLatitude();
            // A 0,0 pair counts as no fix: tracking is started, no request is made, and the final
            // branch below schedules a retry 5 seconds later.
            if (latitude == 0 && longitude == 0) {
                locationMissing = true;
                GpsTracker.startTracking(context, true);
            }
            else {
                Log.d("GPSLog", "Weather update");
                // The coordinates were already copied into the local finals above, so resetting
                // GpsTracker here does not change this request.
                GpsTracker.resetCoordinates();
                HttpURLConnection conn = null;
                InputStream is = null;
                try {

                    // The coordinates are appended as lat and lon query parameters to the
                    // metric-unit request: weatherUrl unless the setting weather.server.url
                    // points elsewhere.
                    URL url = new URL(System.getProperty("weather.server.url", weatherUrl) + "&lat=" + latitude + "&lon=" + longitude);
                    // The request and the read both happen on the calling thread, so callers of
                    // the public getters block on the network whenever a refresh is due.
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.connect();

                    Log.d("GPSLog", "" + conn.getResponseCode() + " - " + conn.getResponseMessage());

                    StringBuffer buffer = new StringBuffer();
                    is = conn.getInputStream();

                    // Lines are rejoined with CRLF, and these separators make no difference to the
                    // JSON parser.
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    String line = null;
                    // Read Server Response
                    while ((line = br.readLine()) != null) {
                        // Append server response in string
                        buffer.append(line + "\r\n");
                    }

                    is.close();
                    conn.disconnect();

                    // A missing key in main, sys or weather throws before any value is stored, and
                    // the catch below then marks the refresh as failed.
                    JSONObject object = new JSONObject(buffer.toString());
                    JSONObject main = object.getJSONObject("main");
                    JSONObject sys = object.getJSONObject("sys");
                    JSONArray weatherList = object.getJSONArray("weather");

                    //update main values here
                    int tempValue = Math.round(Float.parseFloat(main.getString("temp")));
                    String cityValue = object.getString("name");
                    // Only the first entry of the weather array is used.
                    String mainWeatherValue = weatherList.getJSONObject(0).getString("main");
                    String detailsWeatherValue = weatherList.getJSONObject(0).getString("description");
                    String idWeatherValue = weatherList.getJSONObject(0).getString("id");
                    String iconValue = weatherList.getJSONObject(0).getString("icon");

                    //sunrise and sunset values are cached apart
                    try {
                        // Sunrise and sunset are parsed as base-10 longs in their own try, so a
                        // non-numeric value skips only these two and the other fields are still
                        // stored.
                        long sunriseValue = Long.parseLong(sys.getString("sunrise"), 10);
                        long sunsetValue = Long.parseLong(sys.getString("sunset"), 10);
                        sunriseTime = sunriseValue;
                        sunsetTime = sunsetValue;
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("weather_last_sunrise", sunriseValue).commit();
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("weather_last_sunset", sunsetValue).commit();
                    }catch (NumberFormatException e){
                        e.printStackTrace();
                    }

                    //store the received values in cache and memory
                    temperature = tempValue;
                    city = cityValue;
                    mainWeather = mainWeatherValue;
                    detailsWeather = detailsWeatherValue;
                    weatherId = Integer.valueOf(idWeatherValue);
                    icon = iconValue;

                    // Each value is written with its own synchronous commit, and the id is stored
                    // in its original string form.
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("weather_last_temperature", temperature).commit();
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("weather_last_city", city).commit();
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("weather_last_mainweather", mainWeather).commit();
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("weather_last_detailsweather", detailsWeather).commit();
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("weather_last_idweather", idWeatherValue).commit();
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("weather_last_icon", icon).commit();

                } catch (Throwable t) {

                    // Any Throwable, including network, parse and JSON errors, counts as a failed
                    // refresh and is reported to analytics with its text.
                    t.printStackTrace();
                    refreshFailed = true;
                    Log.d("GPSLog", "Weather ERROR " + t);
                    if (t.toString() != null) {
                        new AnalyticsEvent("Weather Refresh Failed")
                                .putParam("Refresh failed", t.toString())
                                .send();
                        Analytics.logEventWithValue("Weather Refresh Failed","Refresh failed",t.toString());
                    }
                    else{
                        new AnalyticsEvent("Weather Refresh Failed")
                                .putParam("Refresh failed", "")
                                .send();
                        Analytics.logEventWithValue("Weather Refresh Failed","Refresh failed","");
                    }
                } finally {
                    // Both the stream and the connection start as null, so closing can throw here
                    // when the request failed early; each close is wrapped separately so the other
                    // still runs.
                    try {
                        is.close();
                    } catch (Throwable th) {
                    }
                    try {
                        conn.disconnect();
                    } catch (Throwable th) {
                    }
                }
                // Success is reported only when a request was made; the location-missing path
                // skips this block entirely.
                if(!refreshFailed)
                {
                    new AnalyticsEvent("Weather Refresh Succeed")
                            .putParam("Refresh succeed", city)
                            .send();
                    Analytics.logEventWithValue("Weather Refresh Succeed","Refresh succeed",city);
                }
            }
            // A success stores the current time, so the next fetch waits the full 30 minutes.
            if (!refreshFailed && !locationMissing) {
                lastUpdateTime = System.currentTimeMillis();
                PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("weather_last_update", lastUpdateTime).commit();
            }
            else if(refreshFailed) //if the update has failed, update the last time but set a 15min time
            {
                // Back-dating the stamp makes the 30-minute check pass sooner. With now at 0, the
                // stamp becomes -15 min, so the next call just over 15 minutes later sees a gap
                // above 30 minutes and retries.
                lastUpdateTime = System.currentTimeMillis() - 1000*60*30 + 1000*60*15;
                PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("weather_last_update", lastUpdateTime).commit();
            }
            else //if the location is not available check again in 5 second
            {
                // Uses the same back-dating with a 5-second margin, so the first call after 5
                // seconds checks GpsTracker for a fix again.
                lastUpdateTime = System.currentTimeMillis() - 1000*60*30 + 1000*5;
                PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("weather_last_update", lastUpdateTime).commit();
            }
        }
    }

    /**
     * With a placeholder the result is always false; a null context returns the flag from the last
     * attempt without refreshing.
     */
    public static boolean isRefreshFailed(Context context, boolean withPlaceHolder){

        if(withPlaceHolder)
            return false; //demo mode
        if(context != null)
            refreshWeather(context);
        return refreshFailed;
    }

    public static boolean isLocationMissing(Context context, boolean withPlaceHolder){
        if(withPlaceHolder)
            return false; //demo mode
        if(context != null)
            refreshWeather(context);
        return locationMissing;
    }
    public static String getTemperatureText(Context context, boolean withPlaceHolder){
        if(withPlaceHolder){
            return "21°C";
        }
        if(context == null)
            return "";
        refreshWeather(context);
        // 21 °C shows as 69°F, since 21 × 1.8 + 32 = 69.8 and the cast truncates. Fahrenheit is
        // chosen when getUseFahrenheit() is true.
        if(temperature != -999)
            return SurfaceThemeManager.getUseFahrenheit() ? (int)(temperature*1.8f+32) + "°F" : temperature + "°C";
        else
            return "";
    }


    /**
     * Like the other getters, this returns the value from the latest successful fetch or from the
     * cache, which can be older than 30 minutes while refreshes keep failing.
     */
    public static String getCity(Context context, boolean withPlaceHolder){

        if(withPlaceHolder){
            return "Brussels";
        }
        if(context == null)
            return "";
        refreshWeather(context);
        return city;
    }


    /**
     * Returns 0 for a placeholder or a null context; otherwise the id comes from the first weather
     * entry of the last stored response.
     */
    public static int getWeatherId(Context context, boolean withPlaceHolder){
        if(withPlaceHolder)
            return 0; //demo mode
        if(context == null)
            return 0;
        refreshWeather(context);
        try{
            return weatherId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static String getIcon(Context context, boolean withPlaceHolder){
        if(withPlaceHolder)
            return "01"; //demo mode
        if(context == null)
            return "";
        refreshWeather(context);
        return icon;
    }

    public static String getMainWeather(Context context, boolean withPlaceHolder){
        if(withPlaceHolder)
            return "clearsky"; //demo mode
        if(context == null)
            return "";
        refreshWeather(context);
        return mainWeather;
    }

    public static String getDetailsWeather(Context context, boolean withPlaceHolder){
        if(withPlaceHolder)
            return ""; //demo mode
        if(context == null)
            return "";
        refreshWeather(context);
        return detailsWeather;
    }

    /**
     * The placeholder is a fixed number; the real value is the sunrise field as received, or 0
     * before any was stored.
     */
    public static long getSunrise(Context context, boolean withPlaceHolder){
        if(withPlaceHolder)
            return 22130; //demo mode
        if(context== null)
            return 0;
        refreshWeather(context);
        return sunriseTime;
    }

    public static long getSunset(Context context, boolean withPlaceHolder){
        if(withPlaceHolder)
            return 63984; //demo mode
        if(context== null)
            return 0;
        refreshWeather(context);
        return sunsetTime;
    }

}
