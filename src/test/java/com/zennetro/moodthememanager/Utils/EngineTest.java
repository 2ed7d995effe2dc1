/*
 * Exercises the theme engine under Robolectric with native graphics, so drawn pixels can be read
 * back. SurfaceThemeManager loads a named theme into layers and a portrait canvas of
 * ThemeElements, updateLayers advances them and SurfacePreview.drawFrame paints them. The tests
 * cover that path, nesting of XML layers, text tokens with live and demo values, EmojiAnimator
 * interpolation and which weather parts a WeatherLabelRenderer draws. Private fields are read
 * through reflection, and the static weather switch is restored after its test.
 */
package com.zennetro.moodthememanager.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;

import com.zennetro.moodthememanager.AppTestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EngineTest
{
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /** A child of a theme element by its layer name */
    @SuppressWarnings("unchecked")
    static ThemeElement child(ThemeElement parent, String name) throws Exception
    {
        // children is private, so it is read by reflection; the search goes one level deep and
        // fails the test when no child has that name.
        Field children = ThemeElement.class.getDeclaredField("children");
        children.setAccessible(true);
        for (ThemeElement e : (List<ThemeElement>) children.get(parent))
            if (e.elementName.equals(name))
                return e;
        throw new AssertionError("no layer " + name);
    }

    static Object field(Object owner, String name) throws Exception
    {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static boolean near(int p, int r, int g, int b)
    {
        return Math.abs(Color.red(p) - r) < 16 && Math.abs(Color.green(p) - g) < 16 && Math.abs(Color.blue(p) - b) < 16;
    }

    /** x of the first pixel of the orange dot on row y, or -1 */
    private static int dotX(Bitmap b, int y)
    {
        for (int x = 0; x < b.getWidth(); x++)
        {
            int p = b.getPixel(x, y);
            // Orange here means red above 220, green between 101 and 179 and blue below 60; the
            // scan runs left to right, so it finds the dot's left edge.
            if (Color.red(p) > 220 && Color.green(p) > 100 && Color.green(p) < 180 && Color.blue(p) < 60)
                return x;
        }
        return -1;
    }

    @Test
    public void previewDrawsTheThemeAndAnimatesIt() throws Exception
    {
        SurfacePreview preview = new SurfacePreview(activity);
        SurfaceThemeManager manager = new SurfaceThemeManager(activity, preview, "orbit", null, null);
        AnimatedStickerSpan spark = null;
        // Waits up to 100 rounds of 50 ms until the _spark layer exists and its drawable is a
        // bitmap 32 pixels wide, meaning the loaded sprite strip rather than the drawable shown
        // before loading.
        for (int i = 0; i < 100 && (spark == null || !(spark.drawable instanceof BitmapDrawable)
                || ((BitmapDrawable) spark.drawable).getBitmap().getWidth() != 32); i++)
        {
            AppTestSupport.settle(50);
            spark = (AnimatedStickerSpan) manager.layers.get("_spark");
        }
        // the sprite strip replaced the placeholder
        assertEquals(32, ((BitmapDrawable) spark.drawable).getBitmap().getWidth());
        assertEquals(6, manager.portraitCanvas.getChildCount());

        Bitmap first = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
        // Each frame is an updateLayers call followed by drawFrame onto a fresh 320 by 480 bitmap;
        // the 400 ms sleep between the two frames lets the time-driven animations move.
        manager.updateLayers(33);
        preview.drawFrame(new Canvas(first));
        int frame = spark.getAnimator().states[0].getFrameIndex();
        Thread.sleep(400);
        Bitmap second = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
        manager.updateLayers(33);
        preview.drawFrame(new Canvas(second));

        // the keyframed dot moved, the emoji went on to another sprite frame and is drawn
        int y = (int) (0.62f * 480) + 16;
        assertTrue(dotX(first, y) >= 0 && dotX(second, y) >= 0);
        assertNotEquals(dotX(first, y), dotX(second, y));
        assertNotEquals(frame, spark.getAnimator().states[0].getFrameIndex());
        assertTrue(Color.red(second.getPixel(160, 384)) > 150);
        // the tiles fill the clipped band and stop at its edge
        assertTrue(near(first.getPixel(36, 42), 120, 200, 255));
        assertTrue(near(first.getPixel(16, 42), 40, 60, 140));
        // the text layers show the formatted clock and date
        Date now = new Date();
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(now),
                field(child(manager.portraitCanvas, "day"), "displayText"));
        String clock = (String) field(child(manager.portraitCanvas, "clock"), "displayText");
        assertTrue(clock, clock.matches("\\d\\d:\\d\\d"));
    }

    @Test
    public void nestedLayersKeepTheirSiblings() throws Exception
    {
        SurfaceThemeManager manager = new SurfaceThemeManager(activity, new SurfacePreview(activity), "none", null, null);
        XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
        // g holds a and an animated b, and c follows g at canvas level. Finding c checks that
        // parsing climbs back out of the nested group instead of losing the next sibling.
        xpp.setInput(new StringReader("<theme><canvas orientation=\"portrait\"><layer name=\"g\" clipChild=\"true\">"
                + "<layer name=\"a\" type=\"text\" text=\"a\"/><layer name=\"b\"><anim time=\"0\" positionX=\"0\"/>"
                + "<anim time=\"1\" positionX=\"1\"/></layer></layer><layer name=\"c\"/></canvas></theme>"));
        assertTrue(manager.parseLayers(xpp, null, false));
        assertEquals(2, manager.portraitCanvas.getChildCount());
        ThemeElement group = child(manager.portraitCanvas, "g");
        assertEquals(2, group.getChildCount());
        child(group, "a");
        // b's duration is 1, the time of its last anim key.
        assertEquals(1f, (Float) field(child(group, "b"), "duration"), 0f);
        child(manager.portraitCanvas, "c");
    }

    @Test
    public void formatTextFillsTokens() throws Exception
    {
        // A manager with a SurfacePreview yields live values; the one built below with a null
        // preview yields fixed demo values.
        ThemeElement live = new ThemeElement(activity, new SurfaceThemeManager(activity, new SurfacePreview(activity), "none", null, null));
        Date now = new Date();
        // month is 1-12, two digits
        assertEquals(new SimpleDateFormat("dd/MM/yyyy d").format(now), live.formatText("%j/%m/%Y %d"));
        // %y is the two-digit year with one leading zero removed.
        assertEquals(new SimpleDateFormat("yy").format(now).replaceFirst("^0", ""), live.formatText("%y"));
        // preview mode shows fixed demo values; some tokens replace the whole string
        ThemeElement demo = new ThemeElement(activity, new SurfaceThemeManager(activity, null, "none", null, null));
        // %timeShort replaces the whole string, so the leading "at " is gone.
        assertEquals("10:52", demo.formatText("at %timeShort"));
        assertEquals("10-52-10", demo.formatText("%H-%i-%s"));
        assertEquals("21°C Brussels", demo.formatText("%temperature %currentCity"));
        assertEquals("Select your photos", demo.formatText("%slideSelectPhotos"));
    }

    @Test
    public void animatorInterpolatesEachFrameValue() throws Exception
    {
        // Two frames of 500 ms each: the first sets no channels, and the second sets frame index 2
        // with targets of scale X 2, alpha 0.5, angle 90, translate X 0.5, pivot X 0.25 and red
        // 0.5.
        EmojiAnimation.AnimationData data = new EmojiAnimation.AnimationData("{\"v\":1,\"a\":1000,\"h\":\"x\",\"l\":[{\"frames\":["
                + "{\"a\":500,\"b\":0},"
                + "{\"a\":500,\"b\":2,\"n\":{\"a\":2},\"p\":{\"a\":0.5},\"q\":{\"a\":90},\"r\":{\"a\":0.5},\"t\":{\"a\":0.25},\"v\":{\"a\":0.5}}]}]}", 0);
        EmojiAnimator animator = new EmojiAnimator(data);
        // At 750 ms the clock is 250 ms, half way, into the second frame, so each channel sits
        // half way from its start to its target. Scale X goes from 1 to 2 and gives 1.5, alpha
        // from 1 to 0.5 gives 0.75, angle from 0 to 90 gives 45, and pivot X from 0.5 to 0.25
        // gives 0.375. Red from 1 to 0.5 gives 0.75, while scale Y and green, which the frame
        // leaves out, stay at 1.
        animator.update(750, false);
        EmojiAnimator.AnimationState s = animator.states[0];
        assertEquals(2, s.getFrameIndex());
        assertEquals(1.5f, s.scaleX, 1e-4f);
        assertEquals(1f, s.scaleY, 1e-4f);
        assertEquals(0.75f, s.alpha, 1e-4f);
        assertEquals(45f, s.angle, 1e-4f);
        assertEquals(0.25f, s.translateX, 1e-4f);
        assertEquals(0.375f, s.pivotX, 1e-4f);
        assertEquals(0.75f, s.colorR, 1e-4f);
        assertEquals(1f, s.colorG, 1e-4f);
        // a constant flag keeps the channel as it was
        data.layers[0].flagsOpt = EmojiAnimation.AnimationLayer.FLAG_CONSTANT_SCALE;
        // update adds 100 ms, reaching 850 ms, 70% into the frame: alpha becomes 1 - 0.5 * 0.7 =
        // 0.65, while scale X stays at 1.5 under the constant flag instead of reaching 1.7.
        animator.update(100, false);
        assertEquals(1.5f, s.scaleX, 1e-4f);
        assertEquals(0.65f, s.alpha, 1e-4f);
    }

    @Test
    public void weatherLayersFollowTheIcon() throws Exception
    {
        SurfaceThemeManager earth = new SurfaceThemeManager(activity, new SurfacePreview(activity), "earth", null, null);
        WeatherLabelRenderer renderer = new WeatherLabelRenderer(new ThemeElement(activity, earth));
        try
        {
            cacheWeather("500", "10d");
            assertTrue(shows(renderer, "rain"));
            assertTrue(shows(renderer, "cloud_n"));
            assertFalse(shows(renderer, "snow"));
            assertFalse(shows(renderer, "DR[%temperature]"));
            assertTrue(shows(renderer, "R[%temperature]"));
            cacheWeather("800", "01n");
            assertFalse(shows(renderer, "cloud_n"));
            SurfaceThemeManager.setWeatherEnabled(false);
            assertFalse(shows(renderer, "rain"));
            assertTrue(shows(renderer, "cloud_n"));
        }
        finally
        {
            // setWeatherEnabled is static, so the finally block turns it back on for other tests
            // even when an assertion fails.
            SurfaceThemeManager.setWeatherEnabled(true);
        }
    }

    private static boolean shows(WeatherLabelRenderer renderer, String tag) throws Exception
    {
        // Each tag is wrapped in a minimal animation layer with no frames, which is enough for
        // shouldDrawPart to judge it by its tag.
        return renderer.shouldDrawPart(new EmojiAnimation.AnimationLayer(new JSONObject().put("tag", tag).put("frames", new org.json.JSONArray())));
    }

    private void cacheWeather(String id, String icon) throws Exception
    {
        // commit writes synchronously, so the id, the icon and an update time stamped now are in
        // place before the cache is reloaded.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putLong("weather_last_update", System.currentTimeMillis())
                .putString("weather_last_idweather", id).putString("weather_last_icon", icon).commit();
        WeatherManagerTest.reloadWeatherCache();
    }
}
