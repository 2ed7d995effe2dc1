/*
 * Loads a theme from the app's assets under "themes/<folder>/", turning its theme.xml into two
 * ThemeElement trees (portrait and landscape), caching decoded bitmaps, movies, font paths and
 * sticker spans by resource name, and deriving tint colors from the theme's mood color. The
 * constructor builds the canvas roots, clears the caches and calls loadTheme. With a
 * SurfacePreview attached, loadTheme hands the work to ThemeLoadTask on a secondary executor.
 * Without one, it parses and preloads synchronously, then renders the result into a bitmap posted
 * to an ImageView. parseThemeXml drives the recursive parseLayers. loadAllLayers then reads each
 * sticker's animation JSON, and loadLayerResources preloads the stickers. Static fields hold
 * settings shared by every instance.
 */
package com.zennetro.moodthememanager.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.zennetro.moodthememanager.R;
import com.zennetro.moodthememanager.Utils.threading.ThreadPools;
import com.zennetro.moodthememanager.views.ThemeItemView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SurfaceThemeManager
{

    /**
     * Static and shared by all instances; every constructor call resets it to false together with
     * touchX and touchY.
     */
    public static boolean touching = false;
    /**
     * Default used until updateColors runs, which happens only when a theme tag is parsed.
     */
    public int primaryColor = Color.argb(255, 101, 130, 224);
    /**
     * The four tints stay white until updateColors derives them from primaryColor.
     */
    public int tintLight = Color.WHITE;
    public int tintBright = Color.WHITE;
    public int tintDark = Color.WHITE;
    public int tintSaturated = Color.WHITE;

    /**
     * Decoded movies keyed by their resource name, so a movie used by several layers is read from
     * assets once.
     */
    public HashMap<String, Movie> movies = new HashMap<>();
    public List<String> loadedNames = new ArrayList<>();
    /**
     * Decoded bitmaps keyed by resource name, also holding "infos.png" in preview mode;
     * clearCaches recycles every entry before emptying the map.
     */
    public HashMap<String, Bitmap> bitmaps = new HashMap<>();
    /**
     * Maps a font name from theme.xml to the asset path built by getFontPath.
     */
    public HashMap<String, String> fontPaths = new HashMap<>();
    /**
     * Sticker spans created for emoji layers, keyed by resource name so each sticker is created
     * once; loadAllLayers and loadLayerResources walk snapshots of this map.
     */
    public HashMap<String, StickerSpan> layers = new HashMap<>();
    /**
     * The constructor sets this to true, and parseThemeXml then replaces it with what parseLayers
     * found (movie, emoji or anim elements).
     */
    public boolean hasAnimatedLayers = false;

    public static float touchX = 0f;
    public static float touchY = 0f;

    /**
     * Set from the r/g/b or hexa attributes of the theme tag, or from the mood_indigo resource
     * when neither is given; updateColors falls back to the same resource while this is null.
     */
    public Integer moodColor = null; //mood color forced in the theme

    /**
     * Raised by setSlideshowPaths when doReload is true; nothing in this class sets it back to
     * false.
     */
    public static boolean needsReload = false;

    private static boolean enabled = true;

    private static boolean weatherEnabled = true;
    private static boolean useFahrenheit = false;
    private static String birthSign = "";
    private static String nationIso = "";
    /**
     * Null until setSlideshowPaths is called; the getter returns the same list reference that was
     * stored.
     */
    private static List<String> slideshowPaths;

    /**
     * Root elements of the two orientations; parseLayers attaches canvas children to them, so they
     * must exist before loadTheme runs.
     */
    public ThemeElement portraitCanvas = null;
    public ThemeElement landscapeCanvas = null;

    private Context context;
    private String themeFolder = "";
    private SurfacePreview surfacePreview;
    public boolean previewMode = false; // no SurfacePreview: the theme is rendered into a bitmap
    /**
     * Read by loadTheme, which the constructor already calls, so changing this after construction
     * does not affect the first load.
     */
    public boolean skipPreview = false; // skip drawing the preview bitmap
    ImageView targetView;
    /**
     * loadTheme draws the preview only while this view's currentPath still equals this theme
     * folder.
     */
    private ThemeItemView itemView = null;

    private AsyncTask<Void, Void, Void> loadTask;

    /**
     * The order matters: context, the mode, the folder and both canvas roots must be set before
     * loadTheme, because parsing reads every one of them; in preview mode the whole load finishes
     * before the constructor returns.
     */
    public SurfaceThemeManager(Context context, SurfacePreview surfacePreview, String themeFolder, ImageView targetView, ThemeItemView itemView)
    {

        // A null context or an empty folder leaves the instance unloaded, with null canvases,
        // previewMode false and no surfacePreview; parseThemeXml later refuses to run in that
        // state.
        if (context == null || themeFolder == null || themeFolder.equals(""))
            return;
        this.targetView = targetView;

        this.context = context;

        // Having a SurfacePreview chooses asynchronous loading; without one, the theme is rendered
        // into a bitmap instead.
        if (surfacePreview != null)
        {
            previewMode = false;
            this.surfacePreview = surfacePreview;
            surfacePreview.setCurrentThemeManager(this);
        }
        else
        {
            previewMode = true;
        }

        this.themeFolder = themeFolder;
        portraitCanvas = new ThemeElement(this.context, this);
        landscapeCanvas = new ThemeElement(this.context, this);
        touching = false;
        touchX = 0f;
        touchY = 0f;
        this.itemView = itemView;
        clearCaches();
        // Provisional value; parseThemeXml overwrites it with the flag returned by parseLayers.
        hasAnimatedLayers = true;
        loadTheme();
    }

    /**
     * Clear all layers and preload caches
     */
    public void clearCaches()
    {
        for (Map.Entry<String, Movie> pair : movies.entrySet())
        {
            pair.getValue();
        }
        movies.clear();
        for (Map.Entry<String, Bitmap> pair : bitmaps.entrySet())
        {
            // Bitmaps are recycled, not just dropped, so any element still referencing one of them
            // must not draw it after this call.
            pair.getValue().recycle();
        }
        bitmaps.clear();
        fontPaths.clear();

        for (Map.Entry<String, StickerSpan> pair : layers.entrySet())
        {
            StickerSpan span = pair.getValue();

        }
        layers.clear();
        loadedNames.clear();
        // Asks the VM for a collection once the cached bitmaps, movies and spans are no longer
        // referenced from here.
        System.gc();
    }

    public String getThemeFolder()
    {
        return themeFolder;
    }

    /**
     * Stores the list reference as given; doReload only ever raises needsReload and never lowers
     * it.
     */
    public static void setSlideshowPaths(List<String> paths, boolean doReload)
    {
        slideshowPaths = paths;
        if (doReload)
            needsReload = true;
    }

    public static List<String> getSlideshowPaths()
    {
        return slideshowPaths;
    }

    public static void setBirthSign(String sign)
    {
        birthSign = sign;
    }

    public static String getBirthSign()
    {
        return birthSign;
    }

    public static void setNationIso(String iso)
    {
        nationIso = iso;
    }

    public static String getNationIso()
    {
        return nationIso;
    }

    public static void setEnabled(boolean newStatus)
    {
        enabled = newStatus;
    }

    public static boolean getEnabled()
    {
        return enabled;
    }

    public static void setWeatherEnabled(boolean newStatus)
    {
        weatherEnabled = newStatus;
    }

    public static boolean getWeatherEnabled()
    {
        return weatherEnabled;
    }

    public static void setUseFahrenheit(boolean newStatus)
    {
        useFahrenheit = newStatus;
    }

    public static boolean getUseFahrenheit()
    {
        return useFahrenheit;
    }

    /**
     * Resolves fileName relative to "themes/<folder>/" in the APK assets, for example "bg.png"
     * becomes "themes/<folder>/bg.png". It returns null when there is no context, when the folder
     * is empty, or when the asset cannot be opened; the caller must close a returned stream.
     */
    private InputStream openThemeAsset(String fileName)
    {
        InputStream input = null;
        if (context == null || themeFolder.equals(""))
            return input;

        try
        {
            input = context.getAssets().open("themes/" + themeFolder + "/" + fileName);
        }
        catch (IOException e)
        {
            input = null;
            e.printStackTrace();
            return input;
        }
        return input;
    }

    private String getThemeBaseUrl()
    {
        InputStream input = null;
        if (context == null || themeFolder.equals(""))
            return null;
        String itemBaseUrl = null;

        try
        {
            input = context.getAssets().open("themes/" + themeFolder + "/theme.xml");
            input.close();
            itemBaseUrl = "assets://themes/" + themeFolder + "/";
        }
        catch (IOException e)
        {
            itemBaseUrl = null;
            e.printStackTrace();
            return itemBaseUrl;
        }
        return itemBaseUrl;
    }

    /**
     * Update the emoji layers
     *
     * @param deltaTMillis value passed to the animated layers
     */
    public void updateLayers(int deltaTMillis)
    {
        // Only AnimatedStickerSpan instances are advanced by deltaTMillis; other spans are not
        // moved forward.
        for (StickerSpan span : layers.values())
        {
            if (span instanceof AnimatedStickerSpan)
            {
                AnimatedStickerSpan animSpan = (AnimatedStickerSpan) span;
                animSpan.advanceFrame(deltaTMillis);
            }
            else
            {
                span.isActive();
            }
        }
    }

    /**
     * Entry point for both modes. In background mode it returns at once and leaves the work to
     * ThemeLoadTask. In preview mode it parses, preloads and draws on the calling thread.
     */
    public void loadTheme()
    {
        loadTask = new ThemeLoadTask(this);
        if (!previewMode)
        {
            // Load in a background executor
            loadTask.executeOnExecutor(ThreadPools.getSecondaryExecutor());
        }
        else
        {
            // Load synchronously
            loadAllLayers();
            // Must follow loadAllLayers, because the layers map it preloads is filled while
            // theme.xml is parsed.
            loadLayerResources();
            //draw if not in skipping preview mode
            if (!themeFolder.equals("") && targetView != null && !skipPreview && itemView != null && itemView.currentPath.equals(themeFolder))
            {
                // A fixed-size ARGB_8888 bitmap that drawThemeToCanvas paints the whole theme
                // into.
                Bitmap infosBitmap = Bitmap.createBitmap(816, 256, Bitmap.Config.ARGB_8888);
                Canvas cv = new Canvas(infosBitmap);
                SurfacePreview.drawThemeToCanvas(this.context, cv, this);
                // The bitmap is handed over through targetView.post, so the display step runs on
                // the view's UI thread rather than the loading thread.
                targetView.post(new BitmapDisplayRunnable(this, infosBitmap));
            }
        }
    }

    /**
     * Load and parse the theme.xml file and all canvas layers animations
     */
    final void loadAllLayers()
    {
        // Parse the XML file
        parseThemeXml();

        // Load all animations data
        HashMap<String, StickerSpan> layersCopy = new HashMap<>(layers);
        for (Map.Entry<String, StickerSpan> entry : layersCopy.entrySet())
        {
            loadAnimation(entry.getValue());
        }
    }

    /**
     * Preload the resources of all emoji layers
     */
    final void loadLayerResources()
    {
        try
        {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            float density = metrics.density;

            HashMap<String, StickerSpan> layersCopy = new HashMap<>(layers);
            for (Map.Entry<String, StickerSpan> pair : layersCopy.entrySet())
            {
                pair.getValue().attachToView(context, null, density, false);
                pair.getValue().preload(context);
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
            themeFolder = "";
        }
    }

    /**
     * Load the animation json from the theme folder
     *
     * @param animatedSticker the loaded sticker to animate
     */
    private void loadAnimation(StickerSpan animatedSticker)
    {
        String animFileName = "anim_opt.json";
        String animPath = animatedSticker.getStickerInfo().getName();
        InputStream input = openThemeAsset(animPath.substring(1, animPath.length()) + "/" + animFileName);
        if (input != null)
        {
            try
            {
                // construct the stream into string
                String animationXml = readStream(input, "UTF-8");
                // now parse the string to create the object
                EmojiAnimation.AnimationData animationData = EmojiAnimation.AnimationData.parse(animationXml, 0);
                animatedSticker.getStickerInfo().setAnimation(animationData);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    input.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the stream line by line with the platform default charset and ends every line with
     * '\n', whatever line ending the source used; for example, "a\r\nb" becomes "a\nb\n". An
     * IOException mid-read keeps the lines gathered so far. The stream is closed in every case.
     */
    public static String readStream(InputStream inputStream, String encoding)
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();
        String line;
        try
        {
            while ((line = reader.readLine()) != null)
            {
                if (!sb.equals(""))
                    sb.append(line).append('\n');
                else
                    sb.append(line).append('\n');
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                inputStream.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }


    /**
     * Open theme.xml to read theme data and layers
     */
    public void parseThemeXml()
    {
        // Only true for an instance whose constructor returned early, since the constructor
        // otherwise sets previewMode whenever surfacePreview is null.
        if (surfacePreview == null && !previewMode)
            return;

        InputStream activityInput = null;

        try
        {
            activityInput = openThemeAsset("theme.xml");
            if (activityInput != null)
            {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser xmlParser = factory.newPullParser();

                // With namespace processing off, every attribute is looked up below with a null
                // namespace.
                xmlParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser detect the encoding from the document itself.
                xmlParser.setInput(activityInput, null);
                com.loopj.android.http.AsyncHttpClient.log.d("SurfaceThememManager", "Parsing XML !!");
                // The top-level call starts with no parent and the flag false, so the result
                // reflects only what this document contains.
                hasAnimatedLayers = parseLayers(xmlParser, null, false);
                if (previewMode)
                {
                    //add informations image for preview
                    if (!bitmaps.containsKey("infos.png"))
                    {
                        InputStream input = null;
                        if (context != null)
                        {
                            try
                            {
                                input = context.getAssets().open("themes/" + "preview" + "/" + "infos.png");
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }

                        if (input != null)
                        {
                            bitmaps.put("infos.png", BitmapFactory.decodeStream(input));
                            try
                            {
                                input.close();
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Going by the argument order of the layer constructor call below, this places
                    // the infos bitmap at position 0.5,0.5 with size 1 by 1 and XY sizing, at
                    // rotation 0 around pivot 0.5,0.5, with opacity "1". It is appended after all
                    // parsed portrait children.
                    ThemeElement infosElement = new ThemeElement(context, this, "", ThemeElement.ElementType.Bitmap, "infos.png",
                            "0.5", "0.5", "1", "1", ThemeElement.SizeMode.XY, null, null, "0", "0.5", "0.5",
                            "", "", "", "", null, null, "", "", "", null,
                            "", "", "", null, null, "0", "1", null
                    );
                    if (portraitCanvas != null)
                        portraitCanvas.addChild(infosElement);
                }
            }
        }
        catch (XmlPullParserException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (activityInput != null)
            {
                try
                {
                    activityInput.close();
                }
                catch (Exception ignored)
                {

                }
            }
        }
    }


    /**
     * Walks pull-parser events from the parser's current position. deep counts the layer and anim
     * tags opened in this call. When a second tag opens inside a layer, a nested call takes over
     * with that layer as parent. The nested call stops once the enclosing end tag drives its
     * counter to -1. The animated flag travels in as a parameter and out as the result, so
     * findings in nested calls reach the caller; any exception ends this call's walk and returns
     * the flag gathered so far.
     */
    public boolean parseLayers(XmlPullParser xpp, ThemeElement parent, boolean hasAnimatedLayers)
    {
        int deep = 0;
        try
        {
            int eventType = xpp.getEventType();
            ThemeElement parsedElement = null;
            ThemeElement currentCanvas = parent;
            while (eventType != XmlPullParser.END_DOCUMENT && deep >= 0)
            {
                String name = xpp.getName();
                switch (eventType)
                {

                    case XmlPullParser.START_DOCUMENT:
                        break;

                    case XmlPullParser.START_TAG:
                        // The theme tag sets the mood color from r, g and b as fractions scaled by
                        // 255 and truncated, for example r="0.5" gives 127. Otherwise it uses hexa
                        // as six hex digits, for example "FF8800" gives 255, 136, 0. A parse
                        // failure is printed and leaves moodColor unchanged. The tag never changes
                        // deep.
                        if (name.equals("theme"))
                        {
                            //custom main color from the theme
                            String r = xpp.getAttributeValue(null, "r");
                            String g = xpp.getAttributeValue(null, "g");
                            String b = xpp.getAttributeValue(null, "b");
                            String hexa = xpp.getAttributeValue(null, "hexa");
                            if (r != null && !r.equals("") && g != null && !g.equals("") && b != null && !b.equals(""))
                            {
                                try
                                {
                                    float rF = Float.valueOf(r).floatValue() * 255;
                                    float gF = Float.valueOf(g).floatValue() * 255;
                                    float bF = Float.valueOf(b).floatValue() * 255;
                                    moodColor = Color.rgb((int) rF, (int) gF, (int) bF);
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                            else if (hexa != null && !hexa.equals(""))
                            {
                                try
                                {
                                    moodColor = Color.rgb(Integer.valueOf(hexa.substring(0, 2), 16), Integer.valueOf(hexa.substring(2, 4), 16), Integer.valueOf(hexa.substring(4, 6), 16));
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                            else
                            {
                                moodColor = context.getResources().getColor(R.color.mood_indigo);
                            }
                            updateColors();
                            break;
                        }

                        // The orientation attribute picks the root that later layers attach to; a
                        // missing or other value keeps the current target.
                        if (name.equals("canvas"))
                        {
                            String orientationName = xpp.getAttributeValue(null, "orientation");
                            if (orientationName != null && orientationName.equals("portrait"))
                                currentCanvas = portraitCanvas;
                            else if (orientationName != null && orientationName.equals("landscape"))
                                currentCanvas = landscapeCanvas;

                            // In preview mode layers go into a wrapper child instead of the root.
                            // Per the constructor's argument order, it sits at 0,0.22 with size 1
                            // by 0.78, has clipChild "true" and opacity "0".
                            if (previewMode)
                            {
                                //init a simple canvas with infos to display
                                ThemeElement infosCanvas = new ThemeElement(context, this, "", ThemeElement.ElementType.None, "",
                                        "0", "0.22", "1", "0.78", ThemeElement.SizeMode.XY, null, null, "0", "0", "0",
                                        "true", "", "", "", null, null, "", "", "", null,
                                        "0", "0", "0", null, null, "0", "0", null
                                );
                                currentCanvas.addChild(infosCanvas);
                                currentCanvas = infosCanvas;
                            }
                            break;
                        }

                        // Tags other than theme, canvas, layer and anim are ignored and do not
                        // affect depth.
                        if (!name.equals("layer") && !name.equals("anim"))
                            break;

                        // A depth of 1 means a layer or anim directly under the current parent. A
                        // depth of 2 means this tag is nested in the layer just parsed, so the
                        // nested call starts on this same start tag.
                        deep++;
                        if (deep > 1)
                        {
                            // the nested parse consumes the end tag of the parent layer as well
                            // and already stands on the event after it
                            hasAnimatedLayers = parseLayers(xpp, parsedElement, hasAnimatedLayers);
                            parsedElement = null;
                            // The nested call consumed the parent layer's end tag too, which
                            // undoes both increments; for example, depth 2 returns to 0 after
                            // <layer A><layer B/></layer>.
                            deep -= 2;
                            eventType = xpp.getEventType();
                            continue;
                        }

                        // Attributes are read as raw strings and a missing one is null;
                        // ThemeElement receives most of them unparsed.
                        if (name.equals("layer"))
                        {
                            //name
                            String layerName = xpp.getAttributeValue(null, "name");

                            //type
                            String typeName = xpp.getAttributeValue(null, "type");

                            //resource name
                            String ressourceName = xpp.getAttributeValue(null, "ressourceName");

                            //text
                            String text = xpp.getAttributeValue(null, "text");

                            //font name
                            String fontName = xpp.getAttributeValue(null, "fontText");

                            //style text
                            String styleText = xpp.getAttributeValue(null, "styleText");

                            //spacing
                            String spacingText = xpp.getAttributeValue(null, "spacingText");

                            //position
                            String positionX = xpp.getAttributeValue(null, "positionX");
                            String positionY = xpp.getAttributeValue(null, "positionY");

                            //size
                            String sizeX = xpp.getAttributeValue(null, "sizeX");
                            String sizeY = xpp.getAttributeValue(null, "sizeY");
                            // The attribute named "size" holds the scaling keyword, while sizeX
                            // and sizeY hold the dimensions.
                            String scaleMode = xpp.getAttributeValue(null, "size");

                            //tiling
                            String tileX = xpp.getAttributeValue(null, "tileX");
                            String tileY = xpp.getAttributeValue(null, "tileY");

                            //rotation
                            String rotation = xpp.getAttributeValue(null, "rotation");

                            //rotation pivot
                            String rotationPivotX = xpp.getAttributeValue(null, "centerX");
                            String rotationPivotY = xpp.getAttributeValue(null, "centerY");

                            //clip children
                            String clipChild = xpp.getAttributeValue(null, "clipChild");

                            //color
                            String r = xpp.getAttributeValue(null, "r");
                            String g = xpp.getAttributeValue(null, "g");
                            String b = xpp.getAttributeValue(null, "b");
                            String hexa = xpp.getAttributeValue(null, "hexa");
                            // This local shadows the moodColor field; inside the layer branch it
                            // is only the keyword string, and the field is not touched.
                            String moodColor = xpp.getAttributeValue(null, "moodColor");

                            //emoji color
                            String emojiR = xpp.getAttributeValue(null, "emojiTextR");
                            String emojiG = xpp.getAttributeValue(null, "emojiTextG");
                            String emojiB = xpp.getAttributeValue(null, "emojiTextB");
                            String emojiHexa = xpp.getAttributeValue(null, "emojiTextHexa");

                            //text stroke
                            String textStrokeR = xpp.getAttributeValue(null, "textStrokeColorR");
                            String textStrokeG = xpp.getAttributeValue(null, "textStrokeColorG");
                            String textStrokeB = xpp.getAttributeValue(null, "textStrokeColorB");
                            String textStrokeHexa = xpp.getAttributeValue(null, "textStrokeColorHexa");
                            String textStrokeMood = xpp.getAttributeValue(null, "textStrokeColorMood");
                            String textStrokeSize = xpp.getAttributeValue(null, "textStrokeSize");

                            //global opacity
                            String opacity = xpp.getAttributeValue(null, "opacity");

                            //blend mode
                            String blendMode = xpp.getAttributeValue(null, "blendMode");

                            // A missing or unrecognised type leaves None and loads no resource.
                            ThemeElement.ElementType type = ThemeElement.ElementType.None;
                            if (typeName != null && !typeName.equals(""))
                            {
                                switch (typeName.toLowerCase())
                                {

                                    case "bitmap":
                                        type = ThemeElement.ElementType.Bitmap;
                                        // Each bitmap is decoded once per resource name; when the
                                        // asset cannot be opened, nothing is cached, so a later
                                        // layer naming it tries again.
                                        if (ressourceName != null && !ressourceName.equals("") && !bitmaps.containsKey(ressourceName))
                                        {
                                            InputStream input = openThemeAsset(ressourceName);
                                            if (input != null)
                                            {
                                                bitmaps.put(ressourceName, BitmapFactory.decodeStream(input));
                                                try
                                                {
                                                    input.close();
                                                }
                                                catch (IOException e)
                                                {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                        break;
                                    case "movie":
                                        type = ThemeElement.ElementType.Movie;

                                        // Naming any movie marks the theme as animated, even when
                                        // the movie is already cached.
                                        if (ressourceName != null && !ressourceName.equals(""))
                                        {
                                            hasAnimatedLayers = true;
                                            if (!movies.containsKey(ressourceName))
                                            {
                                                InputStream input = openThemeAsset(ressourceName);
                                                if (input != null)
                                                {
                                                    // Movie.decodeByteArray needs the whole file in
                                                    // memory, so the stream is read fully first.
                                                    byte[] movieData = readBytes(input);
                                                    Movie movie = Movie.decodeByteArray(movieData, 0, movieData.length);
                                                    movies.put(ressourceName, movie);
                                                    try
                                                    {
                                                        input.close();
                                                    }
                                                    catch (IOException e)
                                                    {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }
                                        break;
                                    case "emoji":
                                        type = ThemeElement.ElementType.Emoji;
                                        // An emoji resource is turned into one shared sticker
                                        // span, using a placeholder drawable sized 64 dp in
                                        // pixels; at density 2 that is 128 px, and the bounds are
                                        // set to that square.
                                        if (ressourceName != null && !ressourceName.equals("") && context != null)
                                        {
                                            hasAnimatedLayers = true;
                                            if (!layers.containsKey(ressourceName))
                                            {
                                                Drawable defaultDrawable = context.getResources().getDrawable(R.drawable.button_mood_cta);
                                                int size = (int) (context.getResources().getDisplayMetrics().density * 64);
                                                StickerSpan emoji = EmojiAnimation.createEmoji(getThemeBaseUrl(), ressourceName, defaultDrawable, size);
                                                emoji.drawable.setBounds(0, 0, size, size);
                                                layers.put(ressourceName, emoji);
                                                // A font for an emoji layer is registered only when
                                                // its span is first created here.
                                                if (fontName != null && !fontName.equals("") && !fontPaths.containsKey(fontName))
                                                {
                                                    String fontPath = getFontPath(fontName);
                                                    if (fontPath != null)
                                                        fontPaths.put(fontName, fontPath);
                                                }
                                            }
                                        }
                                        break;
                                    case "text":
                                        type = ThemeElement.ElementType.Text;
                                        if (fontName != null && !fontName.equals("") && !fontPaths.containsKey(fontName))
                                        {
                                            String fontPath = getFontPath(fontName);
                                            if (fontPath != null)
                                                fontPaths.put(fontName, fontPath);
                                        }
                                        break;
                                }
                            }
                            // Blend keywords are matched case-insensitively; anything else keeps
                            // None.
                            ThemeElement.BlendMode parsedBlendMode = ThemeElement.BlendMode.None;
                            if (blendMode != null && !blendMode.equals(""))
                            {
                                switch (blendMode.toUpperCase())
                                {
                                    case "ADD":
                                        parsedBlendMode = ThemeElement.BlendMode.ADD;
                                        break;
                                    case "DARKEN":
                                        parsedBlendMode = ThemeElement.BlendMode.DARKEN;
                                        break;
                                    case "LIGHTEN":
                                        parsedBlendMode = ThemeElement.BlendMode.LIGHTEN;
                                        break;
                                    case "MULTIPLY":
                                        parsedBlendMode = ThemeElement.BlendMode.MULTIPLY;
                                        break;
                                    case "OVERLAY":
                                        parsedBlendMode = ThemeElement.BlendMode.OVERLAY;
                                        break;
                                    case "SCREEN":
                                        parsedBlendMode = ThemeElement.BlendMode.SCREEN;
                                        break;
                                }
                            }

                            // Only "contain" and "cover" change the default XY scaling.
                            ThemeElement.SizeMode scalingMode = ThemeElement.SizeMode.XY;
                            if (scaleMode != null && !scaleMode.equals(""))
                            {
                                switch (scaleMode.toLowerCase())
                                {

                                    case "contain":
                                        scalingMode = ThemeElement.SizeMode.Contain;
                                        break;
                                    case "cover":
                                        scalingMode = ThemeElement.SizeMode.Cover;
                                        break;
                                }
                            }

                            // A tile mode stays null when it is absent or unrecognised.
                            Shader.TileMode modeX = null;
                            if (tileX != null && !tileX.equals(""))
                            {
                                switch (tileX.toLowerCase())
                                {

                                    case "repeat":
                                        modeX = Shader.TileMode.REPEAT;
                                        break;
                                    case "mirror":
                                        modeX = Shader.TileMode.MIRROR;
                                        break;
                                    case "clamp":
                                        modeX = Shader.TileMode.CLAMP;
                                        break;
                                }
                            }

                            Shader.TileMode modeY = null;
                            if (tileY != null && !tileY.equals(""))
                            {
                                switch (tileY.toLowerCase())
                                {

                                    case "repeat":
                                        modeY = Shader.TileMode.REPEAT;
                                        break;
                                    case "mirror":
                                        modeY = Shader.TileMode.MIRROR;
                                        break;
                                    case "clamp":
                                        modeY = Shader.TileMode.CLAMP;
                                        break;
                                }
                            }

                            // Mood keywords are matched case-insensitively; an unknown keyword
                            // leaves null.
                            ThemeElement.MoodColor moodColorEnum = null;
                            if (moodColor != null && !moodColor.equals(""))
                            {
                                switch (moodColor.toLowerCase())
                                {

                                    case "mood":
                                        moodColorEnum = ThemeElement.MoodColor.MOOD_COLOR;
                                        break;
                                    case "light":
                                        moodColorEnum = ThemeElement.MoodColor.MOOD_LIGHT;
                                        break;
                                    case "lighter":
                                        moodColorEnum = ThemeElement.MoodColor.MOOD_LIGHTER;
                                        break;
                                    case "dark":
                                        moodColorEnum = ThemeElement.MoodColor.MOOD_DARK;
                                        break;
                                    case "lightsatured":
                                        moodColorEnum = ThemeElement.MoodColor.MOOD_LIGHTSATURED;
                                        break;
                                }
                            }

                            ThemeElement.MoodColor textStrokeMoodEnum = null;
                            if (textStrokeMood != null && !textStrokeMood.equals(""))
                            {
                                switch (textStrokeMood.toLowerCase())
                                {

                                    case "mood":
                                        textStrokeMoodEnum = ThemeElement.MoodColor.MOOD_COLOR;
                                        break;
                                    case "light":
                                        textStrokeMoodEnum = ThemeElement.MoodColor.MOOD_LIGHT;
                                        break;
                                    case "lighter":
                                        textStrokeMoodEnum = ThemeElement.MoodColor.MOOD_LIGHTER;
                                        break;
                                    case "dark":
                                        textStrokeMoodEnum = ThemeElement.MoodColor.MOOD_DARK;
                                        break;
                                    case "lightsatured":
                                        textStrokeMoodEnum = ThemeElement.MoodColor.MOOD_LIGHTSATURED;
                                        break;
                                }
                            }

                            // Elements are only built with a context. Text and emoji elements also
                            // get a font; only text elements get their text.
                            if (context != null)
                            {
                                parsedElement = new ThemeElement(context, this, layerName, type, ressourceName, positionX,
                                        positionY, sizeX, sizeY, scalingMode, modeX, modeY, rotation,
                                        rotationPivotX, rotationPivotY, clipChild, r, g, b, hexa,
                                        moodColorEnum, emojiR, emojiG, emojiB, emojiHexa,
                                        textStrokeR, textStrokeG, textStrokeB, textStrokeHexa,
                                        textStrokeMoodEnum, textStrokeSize, opacity, parsedBlendMode
                                );
                                if (type == ThemeElement.ElementType.Text || type == ThemeElement.ElementType.Emoji)
                                {
                                    if (type == ThemeElement.ElementType.Text)
                                        parsedElement.setText(text);
                                    // An unknown or missing style keeps 0, which equals
                                    // Typeface.NORMAL.
                                    int styleFont = 0;
                                    if (styleText != null && !styleText.equals(""))
                                    {
                                        switch (styleText.toUpperCase())
                                        {

                                            case "NORMAL":
                                                styleFont = Typeface.NORMAL;
                                                break;
                                            case "BOLD":
                                                styleFont = Typeface.BOLD;
                                                break;
                                            case "ITALIC":
                                                styleFont = Typeface.ITALIC;
                                                break;
                                            case "BOLD_ITALIC":
                                                styleFont = Typeface.BOLD_ITALIC;
                                                break;
                                        }
                                    }
                                    parsedElement.setFont(fontName, styleFont, spacingText);
                                }

                                // At top level the target is the canvas root or the preview
                                // wrapper; in a nested call it is the enclosing layer passed as
                                // parent.
                                if (currentCanvas != null)
                                    currentCanvas.addChild(parsedElement);
                            }
                        }
                        else if (name.equals("anim"))
                        {
                            hasAnimatedLayers = true;
                            String time = xpp.getAttributeValue(null, "time");

                            //position
                            String positionX = xpp.getAttributeValue(null, "positionX");
                            String positionY = xpp.getAttributeValue(null, "positionY");

                            //scale
                            String sizeX = xpp.getAttributeValue(null, "localScaleX");
                            String sizeY = xpp.getAttributeValue(null, "localScaleY");

                            //rotation
                            String rotation = xpp.getAttributeValue(null, "rotation");

                            //opacity
                            String opacity = xpp.getAttributeValue(null, "opacity");

                            //Fade In
                            String fadeIn = xpp.getAttributeValue(null, "fadeIn");

                            //Fade Out
                            String fadeOut = xpp.getAttributeValue(null, "fadeOut");

                            if (currentCanvas != null)
                                currentCanvas.addKeyframe(time, positionX, positionY, sizeX, sizeY, rotation, opacity, fadeIn, fadeOut);

                        }
                        break;

                    // Closing a layer or anim lowers deep; in a nested call, the enclosing layer's
                    // end tag takes it to -1, and the loop ends after the next advance.
                    case XmlPullParser.END_TAG:
                        if (!name.equals("layer") && !name.equals("anim"))
                            break;
                        deep--;
                        parsedElement = null;
                        break;

                    case XmlPullParser.TEXT:
                        break;
                }
                // Get the new event type
                eventType = xpp.next();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return hasAnimatedLayers;
    }

    /**
     * Copies the stream into memory in 1024-byte chunks until read returns -1. A null stream gives
     * an empty array. An IOException returns the bytes read so far. The stream is left open for
     * the caller to close.
     */
    private byte[] readBytes(InputStream inputStream)
    {
        // this dynamically extends to take the bytes you read
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream(1024);

        // this is storage overwritten on each iteration with bytes
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        // we need to know how may bytes were read to write them to the byteBuffer
        int len = 0;
        try
        {
            if (inputStream != null)
            {
                while ((len = inputStream.read(buffer)) >= 0)
                {
                    byteBuffer.write(buffer, 0, len);
                }
            }
        }
        catch (IOException e)
        {
        }

        // and then we can return your byte array.
        return byteBuffer.toByteArray();
    }

    /**
     * Always returns a non-null relative path, for example "title.ttf" becomes "fonts/title.ttf",
     * so the null checks at the callers always pass.
     */
    private String getFontPath(String fontName)
    {
        return "fonts/" + fontName;
    }

    /**
     * Works in HSL: each tint keeps the hue and shifts lightness, clamped to 0..0.95. For l = 0.5:
     * tintLight uses 0.65, tintBright 0.95, tintDark 0.45, and tintSaturated uses saturation
     * clamped to 1 with lightness 0.65. Without a context, primaryColor keeps its previous value.
     */
    private void updateColors()
    {
        if (context != null)
        {
            if (moodColor == null)
                primaryColor = context.getResources().getColor(R.color.mood_indigo);
            else
                primaryColor = moodColor;
        }
        List<Double> hsl = ColorUtils.rgbToHsl(primaryColor);
        double h = hsl.get(0);
        double s = hsl.get(1);
        double l = hsl.get(2);

        double factor = 0.15;
        double newL = l + factor;
        if (newL < 0)
            newL = 0;
        if (newL > 0.95)
            newL = 0.95;
        tintLight = ColorUtils.hslToRgb(h, s, newL);

        // Adding 1 pushes any lightness of 0 or more past 0.95, so tintBright always ends at the
        // 0.95 cap.
        factor = 1;
        newL = l + factor;
        if (newL < 0)
            newL = 0;
        if (newL > 0.95)
            newL = 0.95;
        tintBright = ColorUtils.hslToRgb(h, s, newL);

        factor = -0.05;
        newL = l + factor;
        if (newL < 0)
            newL = 0;
        if (newL > 0.95)
            newL = 0.95;
        tintDark = ColorUtils.hslToRgb(h, s, newL);

        // Likewise, saturation of 0 or more plus 1 always clamps to full saturation.
        factor = 1;
        double newS = s + factor;
        if (newS < 0)
            newS = 0;
        if (newS > 1)
            newS = 1;
        factor = 0.15;
        newL = l + factor;
        if (newL < 0)
            newL = 0;
        if (newL > 0.95)
            newL = 0.95;
        tintSaturated = ColorUtils.hslToRgb(h, newS, newL);
    }

}
