/*
 * Tests WeatherManager against a local HTTP server that plays the weather service, reached through
 * the weather.server.url system property. Before each test the server starts on a free port and
 * records each request's query. It answers a fixed report, or status 500 with no body while
 * failing is set, and WeatherManager's loaded flag is cleared so that it rereads its preference
 * cache. After each test the property and the Fahrenheit setting are reset and the server stops.
 */
package com.zennetro.moodthememanager.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class WeatherManagerTest
{
    /**
     * 20.6 degrees shows as 21°C, and as 69°F, since 20.6 * 9 / 5 + 32 is 69.08.
     */
    private static final String ANSWER = "{\"name\":\"Testville\",\"main\":{\"temp\":20.6},\"sys\":{\"sunrise\":1000,\"sunset\":2000},"
            + "\"weather\":[{\"id\":500,\"main\":\"Rain\",\"description\":\"light rain\",\"icon\":\"10d\"}]}";

    private HttpServer server;
    /**
     * Atomic holders, since the handler runs on the server's own thread.
     */
    private final AtomicReference<String> query = new AtomicReference<>();
    private final AtomicBoolean failing = new AtomicBoolean();

    /** Makes WeatherManager read its cache from the preferences again, as after a restart */
    static void reloadWeatherCache() throws Exception
    {
        setStatic("loaded", false);
    }

    private static void setStatic(String name, Object value) throws Exception
    {
        Field f = WeatherManager.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Before
    public void startServer() throws Exception
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/weather", exchange -> {
            query.set(exchange.getRequestURI().getQuery());
            byte[] body = ANSWER.getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends the headers with no body.
            exchange.sendResponseHeaders(failing.get() ? 500 : 200, failing.get() ? -1 : body.length);
            if (!failing.get())
                exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The URL already carries units=metric, and the request is expected to append
        // &lat=...&lon=... to it.
        System.setProperty("weather.server.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/weather?units=metric");
        reloadWeatherCache();
    }

    @After
    public void stopServer()
    {
        System.clearProperty("weather.server.url");
        SurfaceThemeManager.setUseFahrenheit(false);
        server.stop(0);
    }

    @Test
    public void fetchesTheWeatherForTheGpsFix() throws Exception
    {
        Activity activity = Robolectric.setupActivity(Activity.class);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        GpsTracker.resetCoordinates();
        GpsTracker.restartPending = true;
        // GPS state is static, so the coordinates are cleared and tracking is restarted, leaving
        // no fix over from another test.
        GpsTracker.resumeTracking();

        // no fix yet: the weather asks the location service for one
        assertEquals("", WeatherManager.getTemperatureText(activity, false));
        assertTrue(WeatherManager.isLocationMissing(activity, false));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(50.85);
        fix.setLongitude(4.35);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Runs the main looper so the simulated fix reaches GpsTracker before its latitude is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(50.85, GpsTracker.getLatitude(), 1e-9);

        // the retry comes 5 s later
        setStatic("lastUpdateTime", System.currentTimeMillis() - 1000 * 60 * 30 + 1000 * 5 - 6000);
        ThemeElement text = new ThemeElement(activity, new SurfaceThemeManager(activity, new SurfacePreview(activity), "none", null, null));
        assertEquals("21°C in Testville", text.formatText("%temperature in %currentCity"));
        // matches needs the whole query to fit, and its dots match any character.
        assertTrue(query.get(), query.get().matches("units=metric&lat=50.85&lon=4.35"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("Testville", prefs.getString("weather_last_city", ""));
        assertEquals("10d", prefs.getString("weather_last_icon", ""));
        assertEquals(500, WeatherManager.getWeatherId(activity, false));
        SurfaceThemeManager.setUseFahrenheit(true);
        assertEquals("69°F in Testville", text.formatText("%temperature in %currentCity"));
    }

    @Test
    public void failedRefreshKeepsTheCacheAndRetriesIn15Minutes() throws Exception
    {
        Activity activity = Robolectric.setupActivity(Activity.class);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefs.edit().putInt("weather_last_temperature", 12).putString("weather_last_city", "Oldtown").commit();
        // The coordinates are set directly on GpsTracker, so the request can go out without a
        // location fix.
        GpsTracker.latitude = 1.5;
        GpsTracker.longitude = 2.5;
        failing.set(true);

        assertEquals("12°C", WeatherManager.getTemperatureText(activity, false));
        assertEquals("Oldtown", WeatherManager.getCity(activity, false));
        assertTrue(query.get().endsWith("lat=1.5&lon=2.5"));
        assertTrue(WeatherManager.isRefreshFailed(activity, false));
        // The next refresh is due 30 minutes after weather_last_update. Expecting it 15 minutes
        // from now, within 5 s, means a failed fetch stamps the update time 15 minutes in the
        // past.
        long retryAt = prefs.getLong("weather_last_update", 0) + 1000 * 60 * 30;
        assertEquals(System.currentTimeMillis() + 1000 * 60 * 15, retryAt, 5000);
    }
}
