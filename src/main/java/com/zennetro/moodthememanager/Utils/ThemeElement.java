/*
 * Models one node of a theme's drawing tree: a bitmap, an animated movie, an emoji sticker layer,
 * a formatted text, or an empty group that only sizes and places its children. Each frame, draw
 * runs updateElementState, which changes alpha, rotation, scale, position or colors from sensors,
 * the clock, weather data and the theme folder name, then applyKeyframes, which interpolates any
 * keyframed tracks. draw then builds this node's matrix from pivot, size scale, scale, rotation
 * and position, composes it with the parent's, and recurses into children with its own drawing
 * size as their parent size. drawOnCanvas only reads the matrix, paint alpha, displayText and
 * clipPath that draw leaves behind, so draw has to run first in each frame. Shared state comes
 * from the SurfaceThemeManager config (bitmaps, movies, layers, fonts, tint colors) and from the
 * static photoIndex and newYearElapsed, which link sibling elements.
 */
package com.zennetro.moodthememanager.Utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Vibrator;
import android.view.Surface;
import android.view.WindowManager;

import com.zennetro.moodthememanager.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

/*
 * ThemeElement class represent every image, sprite or text which compose the theme
 */
public class ThemeElement
{
    /**
     * Used for system services (display rotation, vibrator), assets, string resources, and cast to
     * Activity when the slideshow or polaroid themes post image loads to the UI thread.
     */
    Context context;
    /**
     * draw, formatText and the mood color lookups read it without a null check, so an element is
     * expected to be built with a config before it is drawn.
     */
    SurfaceThemeManager config = null; // access to parent config
    /**
     * updateElementState picks special behaviors by matching this name with equals, startsWith,
     * endsWith or contains; the empty default matches none of the exact names.
     */
    String elementName = ""; // name/id
    /**
     * Key into config.bitmaps, config.movies or config.layers, picked by type; the slideshow and
     * polaroid branches overwrite it with elementName after queuing a photo load, and an empty
     * value means nothing is looked up.
     */
    private String imageName = ""; // element image name
    public enum ElementType
    {
        None, Movie, Bitmap, Text, Emoji
    }
    /**
     * With the default None the element draws nothing itself and is sized from its parent box, so
     * it acts as a group.
     */
    private ElementType type = ElementType.None;
    /**
     * Fractions of the parent drawing size; draw translates by position.x * parentWidth and
     * position.y * parentHeight, so (0.5, 0.5) lands at the parent's centre.
     */
    private FloatPair position = new FloatPair(0f, 0f); // position 0~1
    /**
     * Null on an axis means the theme left that axis unset; computeSizeScale reads these to decide
     * which axis to derive from the image ratio.
     */
    FloatPair baseSize = new FloatPair(null, null); // size defined in theme config
    /**
     * Stays null on an axis until draw calls computeSizeScale; draw treats a null axis as the
     * signal that sizing has not been computed yet.
     */
    FloatPair sizeScale = new FloatPair(null, null); // size scale base on baseSize
    public enum SizeMode
    {
        XY, Contain, Cover // use desired size+XY mode or Contain image in maintained ratio or Cover view with image without black area
    }
    /**
     * Only consulted by computeSizeScale; Contain and Cover ignore baseSize and size purely from
     * the two aspect ratios.
     */
    private SizeMode sizeMode = SizeMode.XY; // define how the sizeScale and bitmap ratio are managed
    /**
     * Multiplied into the scale matrix after sizeScale, so keyframes and behaviors can zoom the
     * element without rerunning computeSizeScale.
     */
    private FloatPair scale = new FloatPair(1f, 1f); // scale to modify runtime draw size without recompute it
    /**
     * When either axis is set, the bitmap is drawn through a BitmapShader over a clip-wide
     * rectangle instead of once; an axis left null is passed to the shader as CLAMP.
     */
    private Shader.TileMode tileX = null; // TileMode MIRROR REPEAT CLAMP
    private Shader.TileMode tileY = null;
    /**
     * Reused across frames for the single-axis tiling rectangle; the two-axis case replaces it
     * with the canvas clip bounds.
     */
    private Rect clipRect = new Rect(0, 0, 0, 0); // use for tileMode
    /**
     * Gates creation of the BitmapShader so it is built once; the slideshow and polaroid branches
     * set it back to true when the image changes so the shader picks up the new bitmap.
     */
    private boolean shaderPending = true;
    /**
     * Degrees, applied after scaling and before the final translation, so the element turns about
     * its pivot point.
     */
    private Float rotation = 0f;
    /**
     * Fractions of the element's own drawing size; the point at (pivot.x * width, pivot.y *
     * height) is the one placed at position and used as the rotation centre.
     */
    private FloatPair pivot = new FloatPair(0f ,0f); // rotation and display pivot
    /**
     * Set only by the constructor when the attribute is exactly "true", which also allocates
     * clipPath; draw refills that path every frame and drawOnCanvas hands it to the children.
     */
    private Boolean hasPath = false; // children draw operations will be clipped
    // color
    private Float red = null; // color mask
    private Float green = null;
    private Float blue = null;
    /**
     * Passed to Color.parseColor with a "#" prefix, so it holds hex digits only.
     */
    private String colorHex = null; // hexa color value (AARRGGBB)
    /**
     * A mood constant is used only when none of red, green, blue or colorHex is set; updateColor
     * and updateStrokeColor map each constant to a tint field of the config.
     */
    public enum MoodColor {MOOD_COLOR, MOOD_LIGHT, MOOD_LIGHTER, MOOD_DARK, MOOD_LIGHTSATURED}; // constant color load from mood
    private MoodColor moodColor = null;
    /**
     * Previous inputs of updateColor; it recomputes fillColor only when one of the current values
     * differs from these.
     */
    private Float lastRed = null; // color mask
    private Float lastGreen = null;
    private Float lastBlue = null;
    private String lastHex = null;
    // text color
    private Float textRed = null; // text color mask
    private Float textGreen = null;
    private Float textBlue = null;
    private String textHex = null; // hexa text color value (AARRGGBB)
    /**
     * Previous inputs of getTextColor, compared against the current text color values to skip
     * recomputation.
     */
    private Float lastTextRed = null; // color mask
    private Float lastTextGreen = null;
    private Float lastTextBlue = null;
    private String lastTextHex = null;
    // computed color values
    private int fillColor = Color.WHITE;
    private int lastFillColor = Color.BLACK;
    /**
     * Starts null, is set to white by the layer constructor and is refreshed by getTextColor.
     */
    private Integer textColor = null;
    /**
     * Opacity from 0 to 1; lastAlpha starts at 0 so the first draw of an opaque element pushes its
     * alpha into the paint, while an element starting at 0 skips that step.
     */
    private float alpha = 1f;
    private float lastAlpha = 0f;
    // blending
    public enum BlendMode {None, ADD, DARKEN, LIGHTEN, MULTIPLY, OVERLAY, SCREEN}
    /**
     * Any value other than None makes draw compute fillColor and apply it as a color filter (or as
     * the paint color for emoji).
     */
    private BlendMode blendMode = BlendMode.None;
    // keyframe animation
    private float duration = 0f;
    /**
     * Each track keeps keyframes in the order addKeyframe received them; applyKeyframes looks for
     * the segment between consecutive entries, so times are expected to ascend.
     */
    private List<Keyframe> positionKeys;
    private List<Keyframe> scaleKeys;
    private List<Keyframe> rotationKeys;
    private List<Keyframe> alphaKeys;
    // internal
    private Matrix matrix = new Matrix();
    private Matrix scaleMatrix = new Matrix();
    private Paint paint = new Paint();
    /**
     * 4x5 color matrix; draw writes the R, G, B and A diagonal at indices 0, 6, 12 and 18 from
     * fillColor, so each channel is multiplied by the fill color's matching channel.
     */
    float[] colorMatrix = new float[]{1,0,0,0,0,0,1,0,0,0,0,0,1,0,0,0,0,0,1,0};
    /**
     * Null until the first addChild; children are drawn in insertion order, so later ones paint
     * over earlier ones.
     */
    private List<ThemeElement> children;
    Paint emojiPaint = new Paint(); // typeface and letter spacing holder for emoji elements
    /**
     * Element rectangle mapped to screen coordinates, rebuilt by draw each frame; drawOnCanvas may
     * intersect it in place with the parent clip before passing it to the children.
     */
    private Path clipPath = null;
    /**
     * displayText used for the last size computation; a change in the formatted text forces
     * computeSizeScale again because its width changes.
     */
    private String lastText = null;
    private String text = null;
    /**
     * Output of formatText for the current frame, possibly split into two lines with a single "\n"
     * by the fortune-cookie branch of draw.
     */
    private String displayText = null;
    private int fontStyle = Typeface.NORMAL;
    private String fontName = null;
    private float strokeWidth = 0f;
    private int strokeColor = Color.BLACK;
    // color
    private Float strokeRed = null; // color mask
    private Float strokeGreen = null;
    private Float strokeBlue = null;
    private String strokeHex = null; // hexa color value (AARRGGBB)
    // constant color load from mood
    private MoodColor strokeMood = null;
    private Float lastStrokeRed = null; // color mask
    private Float lastStrokeGreen = null;
    private Float lastStrokeBlue = null;
    private String lastStrokeHex = null;
    // dynamics data
    private Date now = new Date(System.currentTimeMillis());
    /**
     * textX cancels the left bearing from getTextBounds so glyphs start at x 0; textY puts the
     * baseline at baseValue.
     */
    private float textX = 0f;
    private float textY = 0f;
    // constant value
    private final int baseValue = 100; // text size and text baseline

    // Compass animation data
    private float rotationVelocity = 0f;
    /**
     * Target heading the compass eases toward; only replaced when the sensor reading moves more
     * than 2.5 degrees away.
     */
    private float compassHeading = 0f;
    // Slideshow animation data
    private long slideTime = -1;
    /**
     * Picks the zoom direction (counter % 3) and pan direction (counter % 4) for the current
     * photo.
     */
    private int slideCounter = 0;
    /**
     * Built lazily by parseDate for the "yyyyMMddHHmmss" pattern in the default time zone.
     */
    private DateFormat dateParser = null;
    // Cookie animation data
    private float cookieTimer = 0f;
    /**
     * Touch flag of the previous frame, used to detect the release that starts the cookie effect.
     */
    private boolean wasTouched = false;
    /**
     * Starts at -1 so the first call to nextCookieLine returns the first line of the file.
     */
    private int cookieIndex = -1;
    private List<String> cookieLines = null;
    /**
     * Locale string the cookie lines were loaded for; a different current locale triggers a
     * reload.
     */
    private String cookieLocale = "";

    // Star animation data
    private float starLastValue = -1f;
    private float starLevel = 0f;
    private float starTimer = 0f;

    // Lights animation data
    private float lightsVelocity = 0f;

    // Apply gravity animation data
    private float gravityVelocity = 0f;
    private float gravityAngle = 0f;
    private float tiltDrift = 0f; // downward drift while tilted steeply

    // Photo index shared between elements
    private static int photoIndex = 0;
    /**
     * Created on first use and reseeded on every randomForStar call.
     */
    private Random random = null; // local random

    /**
     * Static timeline in seconds written by the happy-new-year syncUpdateTimer element and read by
     * the syncPlay keyframes and the text elements, which see the value from the last time
     * syncUpdateTimer was drawn.
     */
    private static float newYearElapsed = 0f;
    /*******************************
     * constructor, constants
     *******************************/
    // root canvas
    public ThemeElement(Context context, SurfaceThemeManager config)
    {
        if(config != null)
            this.config = config;
        if(context != null)
            this.context = context;
        sizeScale.x = 1f;
        sizeScale.y = 1f;
    }
    // layer element
    public ThemeElement(Context context, SurfaceThemeManager config, String name, ElementType type, String imageName, String posX, String posY, String sizeX, String sizeY, SizeMode sizeMode, Shader.TileMode tileX, Shader.TileMode tileY, String rotation, String pivotX, String pivotY, String hasPath, String colorRed, String colorGreen, String colorBlue, String colorHex, MoodColor moodColor, String textColorRed, String textColorGreen, String textColorBlue, String textHex, String strokeRed, String strokeGreen, String strokeBlue, String strokeHex, MoodColor strokeMood, String strokeWidth, String alpha, BlendMode blendMode)
    {
        if(config != null)
            this.config = config;
        if(context != null)
            this.context = context;
        if(name != null && !name.equals(""))
            elementName = name;
        if(imageName != null && !imageName.equals(""))
            this.imageName = imageName;
        if(type != null)
            this.type = type;
        // position, size, pivot
        parsePair(posX, posY, position);
        // size is optional, we can set it to XY scale
        parsePair(sizeX, sizeY, sizeScale);
        // Copies the size as parsed, nulls included, before any computeSizeScale call fills in
        // sizeScale, so later recomputations still know which axes the theme set.
        baseSize.x = sizeScale.x;
        baseSize.y = sizeScale.y;
        if(sizeMode != null)
            this.sizeMode = sizeMode;
        this.tileX = tileX;
        this.tileY = tileY;
        this.rotation = parseFloatOr(rotation, this.rotation);
        // color
        this.red = parseFloatOr(colorRed, this.red);
        this.green = parseFloatOr(colorGreen, this.green);
        this.blue = parseFloatOr(colorBlue, this.blue);
        if(colorHex != null) this.colorHex = colorHex;
        if(moodColor != null) this.moodColor = moodColor;
        // text color
        this.textRed = parseFloatOr(textColorRed, this.textRed);
        this.textGreen = parseFloatOr(textColorGreen, this.textGreen);
        this.textBlue = parseFloatOr(textColorBlue, this.textBlue);
        if(textHex != null) this.textHex = textHex;
        // stroke color
        this.strokeRed = parseFloatOr(strokeRed, this.strokeRed);
        this.strokeGreen = parseFloatOr(strokeGreen, this.strokeGreen);
        this.strokeBlue = parseFloatOr(strokeBlue, this.strokeBlue);
        if(strokeHex != null) this.strokeHex = strokeHex;
        if(strokeMood != null) this.strokeMood = strokeMood;
        if(strokeWidth != null && !strokeWidth.equals(""))
            this.strokeWidth = parseFloatOr(strokeWidth, this.strokeWidth);
        // Alpha
        this.alpha = parseFloatOr(alpha, this.alpha);
        // pivot
        parsePair(pivotX, pivotY, pivot);
        // Special
        if(hasPath != null && hasPath.equals("true"))
        {
            this.hasPath = true;
            clipPath = new Path();
        }
        if(blendMode != null)
            this.blendMode = blendMode;
        // default white entry color
        if(red == null && green == null && blue == null && colorHex == null)
            paint.setColor(Color.WHITE);
        // compute fill color
        fillColor = Color.WHITE;
        updateColor();
        // stroke color
        strokeColor = Color.BLACK;
        updateStrokeColor();
        textColor = Color.WHITE;
    }

    /**
     * Parse two Strings into a pair of float in the value object
     * @param x attribute
     * @param y attribute
     * @param value result
     */
    private void parsePair(String x, String y, FloatPair value)
    {
        if(x != null && !x.equals(""))
        {
            try
            {
                value.x = Float.valueOf(x);
            }
            catch(Exception e)
            {}
        }
        if(y != null && !y.equals(""))
        {
            try
            {
                value.y = Float.valueOf(y);
            }
            catch(Exception e)
            {}
        }
    }

    /**
     * Parse a float with attribute, if invalid return current value
     * @param attribute text to parse
     * @param value current value
     * @return parsed value or current value
     */
    private Float parseFloatOr(String attribute, Float value)
    {
        if(attribute != null && !attribute.equals(""))
        {
            try
            {
                return Float.valueOf(attribute);
            }
            catch(Exception e)
            {}
        }
        return value;
    }

    /**
     * Return the number of children in this element
     * @return number of children
     */
    public int getChildCount()
    {
        return ((children != null) ? children.size() : 0);
    }

    /*
     * Compute fillColor int from red/green/blue or colorHex (only if changed)
     */
    private void updateColor()
    {
        // reset
        if(red == null && green == null && blue == null && colorHex == null && moodColor != null)
        {
            switch(moodColor)
            {
                case MOOD_LIGHT:
                    fillColor = config.tintLight;
                    break;
                case MOOD_LIGHTER:
                    fillColor = config.tintBright;
                    break;
                case MOOD_DARK:
                    fillColor = config.tintDark;
                    break;
                case MOOD_LIGHTSATURED:
                    fillColor = config.tintSaturated;
                    break;
                default:
                    fillColor = config.primaryColor;
            }
        }
        else if(red != lastRed || green != lastGreen || blue != lastBlue || colorHex != lastHex)
        {
            // rgb value
            if(red != null && green != null && blue != null)
            {
                // Channels are truncated after scaling, so red 1, green 0.5, blue 0 and alpha 1
                // give argb(255, 255, 127, 0); the current alpha is baked in at compute time.
                fillColor = Color.argb((int)(alpha * 255), (int)(red * 255), (int)(green * 255), (int)(blue * 255));
            }
            else if(colorHex != null)
            {
                // Color.parseColor accepts six or eight hex digits after "#" and throws
                // IllegalArgumentException for anything else.
                fillColor = Color.parseColor("#" + colorHex);
            }
            // update
            lastRed = red;
            lastGreen = green;
            lastBlue = blue;
            lastHex = colorHex;
        }

    }
    /*
     * Compute strokeColor int from strokeRed/strokeGreen/strokeBlue or strokeHex (only if changed)
     */
    private void updateStrokeColor()
    {
        // reset
        if(strokeRed == null && strokeGreen == null && strokeBlue == null && strokeHex == null && strokeMood != null)
        {
            switch(strokeMood)
            {
                case MOOD_LIGHT:
                    strokeColor = config.tintLight;
                    break;
                case MOOD_LIGHTER:
                    strokeColor = config.tintBright;
                    break;
                case MOOD_DARK:
                    strokeColor = config.tintDark;
                    break;
                case MOOD_LIGHTSATURED:
                    strokeColor = config.tintSaturated;
                    break;
                default:
                    strokeColor = config.primaryColor;
                    break;
            }
        }
        else if(strokeRed != lastStrokeRed || strokeGreen != lastStrokeGreen || strokeBlue != lastStrokeBlue || strokeHex != lastStrokeHex)
        {
            if(strokeRed != null && strokeGreen != null && strokeBlue != null)
            {
                strokeColor = Color.argb((int)(alpha * 255), (int)(strokeRed * 255), (int)(strokeGreen * 255), (int)(strokeBlue * 255));
            }
            else if(strokeHex != null)
            {
                strokeColor = Color.parseColor("#" + strokeHex);
            }
            // update
            lastStrokeRed = strokeRed;
            lastStrokeGreen = strokeGreen;
            lastStrokeBlue = strokeBlue;
            lastStrokeHex = strokeHex;
        }
    }
    /*
     * Compute textColor int from textRed/textGreen/textBlue or textHex (only if changed)
     */
    final int getTextColor()
    {
        if(textRed != lastTextRed || textGreen != lastTextGreen || textBlue != lastTextBlue || textHex != lastTextHex)
        {
            // rgb value
            if(textRed != null && textGreen != null && textBlue != null)
            {
                textColor = Color.argb((int)(alpha * 255), (int)(textRed * 255), (int)(textGreen * 255), (int)(textBlue * 255));
            }
            else if(textHex != null)
            {
                textColor = Color.parseColor("#" + textHex);
            }
            else
            {
                textColor = Color.WHITE;
            }
            // update
            lastTextRed = textRed;
            lastTextGreen = textGreen;
            lastTextBlue = textBlue;
            lastTextHex = textHex;
        }
        return textColor;
    }

    /**
     * Maps a 0 to 1 segment ratio to an eased ratio with the same end points: both flags give 0.5
     * - cos(ratio * pi) / 2 (0.5 stays 0.5), easeOut alone gives 1 - cos(ratio * pi / 2) (0.5 maps
     * to about 0.29, a slow start), easeIn alone gives sin(ratio * pi / 2) (0.5 maps to about
     * 0.71, a fast start).
     */
    private float easeValue(boolean easeIn, boolean easeOut, float ratio)
    {
        if(easeIn && easeOut)
        {
            return 1f - (float)(0.5f + Math.cos(ratio * Math.PI) / 2.0);
        }
        else if(easeOut)
        {
            return 1f - (float)Math.cos(ratio * Math.PI / 2.0);
        }
        else if(easeIn)
        {
            return (float)Math.sin(ratio * Math.PI / 2.0);
        }
        else
        {
            return ratio;
        }
    }

    /*
     * Update Element with special behavior (only change config, theme element to manage it)
     */
    private void updateElementState()
    {
        // Generic behavior
        if(config != null)
        {
            // Weather info alpha setup
            if(elementName.equals("weatherInfoDefaut"))
            {
                // With weather off the element keeps its configured alpha. With it on, both
                // status icons are hidden unless their failure applies.
                if(SurfaceThemeManager.getWeatherEnabled())
                {
                    // Hides the icon first, then shows it only if it is the image for the current
                    // failure; the location check is tested first, so with both failures only the
                    // GPS icon shows.
                    alpha = 0f;
                    // icon settings
                    if(WeatherManager.isLocationMissing(context, config.previewMode) && imageName.equals("GPSdisabled.png"))
                    {
                        alpha = 1f;
                    }
                    else if(WeatherManager.isRefreshFailed(context, config.previewMode) && imageName.equals("Networkdisabled.png"))
                    {
                        alpha = 1f;
                    }
                }
            }
            // Analog clock animation
            else if(elementName.startsWith("analogClock"))
            {
                if(elementName.equals("analogClockSecond"))
                {
                    // second
                    rotation = Integer.valueOf(formatText("%s")) / 60f * 360f;
                }
                else if(elementName.equals("analogClockMinute"))
                {
                    // minute
                    rotation = Integer.valueOf(formatText("%i")) / 60f * 360f;
                }
                else if(elementName.equals("analogClockHour"))
                {
                    // hour
                    rotation = (Integer.valueOf(formatText("%g")) + Integer.valueOf(formatText("%i")) / 60f) / 12f * 360f;
                }
            }
            // Compass animation
            else if(elementName.startsWith("compassDefault"))
            {
                if(context != null)
                {
                    // The azimuth is negated so the dial turns against the heading, then shifted
                    // by the display rotation so the dial still points the same way when the
                    // screen is rotated.
                    float azimuth = -DeviceSensors.getAzimuthDegrees();
                    switch (((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation())
                    {
                        case Surface.ROTATION_90:
                            azimuth = azimuth - 90;
                            break;
                        case Surface.ROTATION_180:
                            azimuth = azimuth + 180;
                            break;
                        case Surface.ROTATION_270:
                            azimuth = azimuth + 90;
                            break;
                    }
                    // Dead band of 2.5 degrees: small sensor jitter leaves the target unchanged.
                    if (Math.abs(compassHeading - azimuth) > 2.5f) {
                        compassHeading = azimuth;
                    }
                    // avoid spinning the compass on long distance, also limit acceleration
                    if (compassHeading - rotation >= 180)
                    {
                        compassHeading = -360f + compassHeading;
                    }
                    else if (rotation - compassHeading >= 180)
                    {
                        compassHeading = 360f + compassHeading;
                    }

                    // Capping the error at 1 limits the velocity change to 0.4 degrees per frame,
                    // so large errors accelerate at the same rate as a 1 degree error.
                    float offset = Math.abs(rotation - compassHeading);
                    if(offset > 1.0f)
                    {
                        offset = 1.0f;
                    }
                    // compute velocity
                    if(compassHeading < rotation)
                    {
                        rotationVelocity = rotationVelocity - 0.4f * offset;
                    }
                    else if(compassHeading > rotation)
                    {
                        rotationVelocity = rotationVelocity + 0.4f * offset;
                    }

                    // Damping of 0.95 per frame stops oscillation; the modulo keeps both angles
                    // inside (-360, 360).
                    rotationVelocity *= 0.95f;
                    rotation = rotation + rotationVelocity;
                    rotation = rotation % 360;
                    compassHeading = compassHeading % 360;

                }
            }
            // battery level scale
            else if(elementName.startsWith("batteryDefault"))
            {
                if(context != null)
                {
                    // The minimum threshold below is a percentage divided by 100 and compared with
                    // this value, so the level is treated as a 0 to 1 fraction.
                    float level = DeviceSensors.getBatteryLevel(context);
                    // disabled if battery is below minimum setting
                    if(elementName.equals("batteryDefaultSizeX"))
                    {
                        scale.x = level;
                    }
                    else if(elementName.equals("batteryDefaultSizeY"))
                    {
                        scale.y = level;
                    }
                    else if(elementName.startsWith("batteryDefaultMin"))
                    {
                        // "batteryDefaultMin" has 17 characters, so "batteryDefaultMin20" yields
                        // "20" and a minimum of 0.2; a non-numeric suffix parses to 0, which shows
                        // the element at any level.
                        String levelString = elementName.substring(17, elementName.length());
                        float minimum = parseFloatOr(levelString, 0f) / 100f;
                        alpha = 0f;
                        if(minimum <= level)
                        {
                            alpha = 1f;
                        }
                    }
                }
            }
            // gravity apply (on container type group)
            else if(elementName.contains("gravityApply"))
            {
                // The tilt comes from roll in the natural orientation and switches to pitch, with
                // sign changes, when the display is rotated by 90 or 270 degrees.
                float tilt = DeviceSensors.getRollAngle();
                switch (((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation())
                {
                    case Surface.ROTATION_90:
                        tilt = - DeviceSensors.getPitchAngle();
                        break;
                    case Surface.ROTATION_180:
                        tilt = -tilt;
                        break;
                    case Surface.ROTATION_270:
                        tilt = DeviceSensors.getPitchAngle();
                        break;
                }
                if(elementName.equals("gravityApply2"))
                {
                    // Same spring with gravityAngle in place of rotation, leaving rotation
                    // untouched. A tilt of 30 settles it at 12, which gives x = 12 / 180 * 1.5 =
                    // 0.1.
                    gravityVelocity += tilt - gravityAngle;
                    gravityAngle = gravityAngle + gravityVelocity * 0.1f;
                    gravityAngle /= 2.5f;

                    gravityVelocity *= 0.9f;
                    position.x = gravityAngle / 180f * 1.5f;
                }
                else
                {
                    // With a constant tilt, rotation settles at tilt / 2.5 (for example 30
                    // gives 12), because the division by 2.5 below pulls it back every frame.
                    gravityVelocity = tilt - rotation + gravityVelocity;
                    rotation = rotation + gravityVelocity * 0.1f;
                    rotation /= 2.5f;

                    gravityVelocity *= 0.9f;
                    // apply transform
                    position.x = 0.5f - rotation / 180f;
                    // drift down when tilted steeply (> 16°)
                    if (Math.abs(rotation) > 16f) {
                        tiltDrift += (Math.abs(rotation) - 16f) * 0.002f;
                        if (tiltDrift >= 1.5f) tiltDrift = 1.5f;
                    }
                    position.y = 0.2f + tiltDrift;
                    tiltDrift *= 0.99f; // interpolate back to 0.20 when flat
                }
            }
            // theme specific behavior
            if(!config.getThemeFolder().equals("flat-weather") && !config.getThemeFolder().equals("city-night"))
            {
                if(config.getThemeFolder().equals("earth"))
                {
                    // && binds tighter than ||, so this matches a None element whose configured
                    // rotation is at or below -360, any of the listed images, or any emoji
                    // element.
                    if(type == ElementType.None && rotation <= -360f || imageName.equals("sun.png") || imageName.equals("moon.png") || imageName.equals("earth.png") || type == ElementType.Emoji || imageName.equals("GPSdisabled.png") || imageName.equals("Networkdisabled.png") || imageName.equals("GPSupdating.png"))
                    {
                        if(imageName.equals("GPSdisabled.png") || imageName.equals("Networkdisabled.png") || imageName.equals("GPSupdating.png"))
                            alpha = 0f;
                        // earth rotation
                        int GMT = TimeZone.getDefault().getRawOffset();
                        long sunrise = 22130 + GMT / 1000; // 6:08 + GMT
                        long sunset = 63984 + GMT / 1000; // 17:46 + GMT
                        if(context != null && SurfaceThemeManager.getWeatherEnabled() && WeatherManager.getWeatherId(context, config.previewMode) != 0)
                        {
                            // API sunrise
                            sunrise = (WeatherManager.getSunrise(context, config.previewMode) + GMT / 1000) % (24 * 3600);
                            // Used only with weather on and a non-zero weather id. % (24 * 3600)
                            // reduces the shifted value to seconds into the day.
                            sunset = (WeatherManager.getSunset(context, config.previewMode) + GMT / 1000) % (24 * 3600);
                        }
                        // icon settings
                        if(WeatherManager.isLocationMissing(context, config.previewMode))
                        {
                            if (imageName.equals("GPSdisabled.png"))
                            {
                                alpha = 1f;
                            }
                        }
                        else if(WeatherManager.isRefreshFailed(context, config.previewMode))
                        {
                            if (imageName.equals("Networkdisabled.png"))
                            {
                                alpha = 1f;
                            }
                        }
                        // Seconds since local midnight, in the range 0 to 86399.
                        long currentTime = (System.currentTimeMillis() + GMT) / 1000  % (24 * 3600);
                        if(currentTime >= sunrise && currentTime <= sunset)
                        {
                            if(imageName.equals("moon.png"))
                            {
                                alpha = 0f;
                            }
                            else if(imageName.equals("sun.png"))
                            {
                                alpha = 1f;
                            }
                            else
                            {
                                // day
                                float dayRatio = 1 - Math.abs(sunrise + (sunset - sunrise) / 2f - currentTime) / ((sunset - sunrise) / 2f);
                                if (type == ElementType.None && rotation <= -360f) {
                                    scale.x = 0.6f + 0.4f * dayRatio;
                                    scale.y = dayRatio * 0.4f + 0.6f;
                                } else {
                                    if (type == ElementType.Emoji) {
                                        paint.setColor(Color.WHITE);
                                    } else {
                                        red = 1f;
                                        green = 1f;
                                        blue = 1f;
                                    }
                                }
                            }
                        }
                        else
                        {
                            if(imageName.equals("moon.png"))
                            {
                                alpha = 1f;
                            }
                            else if(imageName.equals("sun.png"))
                            {
                                alpha = 0f;
                            }
                            else
                            {
                                // night
                                int nightLength = (int)(24 * 3600L - sunset + sunrise);
                                float dayRatio = 1 - Math.abs(nightLength / 2f - ((currentTime < sunrise) ? (int)(24 * 3600L - sunset + currentTime) : (int)(currentTime - sunset))) / (nightLength / 2f);
                                if (type == ElementType.None && rotation <= -360f)
                                {
                                    scale.x = 0.6f + 0.4f * dayRatio;
                                    scale.y = dayRatio * 0.4f + 0.6f;
                                }
                                else
                                {
                                    // Grey level 255 * (0.5 + 0.5 * (1 - r)^2): full white (255)
                                    // at sunset and sunrise, 159 at r 0.5, and 127 at the middle
                                    // of the night.
                                    int colorValue = (int) (255 * (0.5f + 0.5f * (1f - dayRatio) * (1f - dayRatio)));
                                    if (type == ElementType.Emoji)
                                    {
                                        paint.setColor(Color.rgb(colorValue, colorValue, colorValue));
                                    }
                                    else
                                    {
                                        red = colorValue / 255f;
                                        green = colorValue / 255f;
                                        blue = colorValue / 255f;
                                    }
                                }
                            }
                        }
                    }
                }
                // Advanced compass behavior
                else if(config.getThemeFolder().equals("compass"))
                {
                    if(context != null)
                    {
                        // Same spring as the generic compass behavior, restricted to the
                        // compass.png image of this theme.
                        if(imageName.equals("compass.png"))
                        {
                            float azimuth = -DeviceSensors.getAzimuthDegrees();
                            switch (((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation())
                            {
                                case Surface.ROTATION_90:
                                    azimuth = azimuth - 90;
                                    break;
                                case Surface.ROTATION_180:
                                    azimuth = azimuth + 180;
                                    break;
                                case Surface.ROTATION_270:
                                    azimuth = azimuth + 90;
                                    break;
                            }

                            if (Math.abs(compassHeading - azimuth) > 2.5f) {
                                compassHeading = azimuth;
                            }
                            // avoid spinning the compass on long distance, also limit acceleration
                            if (compassHeading - rotation >= 180)
                            {
                                compassHeading = -360f + compassHeading;
                            }
                            else if (rotation - compassHeading >= 180)
                            {
                                compassHeading = 360f + compassHeading;
                            }

                            float offset = Math.abs(rotation - compassHeading);

                            if (offset > 1.0f) {
                                offset = 1.0f;
                            }

                            // compute velocity
                            if (compassHeading < rotation)
                            {
                                rotationVelocity = rotationVelocity - 0.4f * offset;
                            } else if (compassHeading > rotation)
                            {
                                rotationVelocity = rotationVelocity + 0.4f * offset;
                            }

                            rotationVelocity *= 0.95f;
                            rotation = rotation + rotationVelocity;
                            rotation = rotation % 360;
                            compassHeading = compassHeading % 360;
                        }
                    }
                }
                // Slideshow animation
                else if(config.getThemeFolder().equals("photo-slideshow"))
                {
                    if(elementName.equals("slideshow1") || elementName.equals("slideshow2"))
                    {
                        // A 26 second loop shared by both elements; slideshow1 swaps photo when
                        // the loop passes 2 seconds and slideshow2 when it passes 15, and a
                        // slideTime of -1 forces an immediate load.
                        float currentLoopTime = (System.currentTimeMillis() % (13000 + 13000)) / 1000f;
                        // synchronise
                        if((elementName.equals("slideshow1") && slideTime < 2 && currentLoopTime >= 2) || (elementName.equals("slideshow2") && slideTime < 2 + 13 && currentLoopTime >= 2 + 13) || slideTime == -1)
                        {
                            // init
                            List<String> list = SurfaceThemeManager.getSlideshowPaths();
                            if(list != null && list.size() > 0)
                            {
                                // An empty imageName marks the first load after construction or
                                // resetSlideshow; slideshow2 starts its counter at 1 so the two
                                // elements use different motion variants.
                                if(imageName.equals(""))
                                {
                                    // first draw
                                    slideCounter = 0;
                                    if(elementName.equals("slideshow2"))
                                    {
                                        slideCounter = 1;
                                    }
                                    imageName = elementName; // we have to trigger imageView change
                                    shaderPending = true;
                                }
                                // next
                                if(list.size() == 2)
                                {
                                    photoIndex = 0;
                                    if(elementName.equals("slideshow2"))
                                    {
                                        photoIndex = 1;
                                    }
                                }
                                else
                                {
                                    photoIndex = (photoIndex + 1) % list.size();
                                }
                                // animation counter
                                if(elementName.equals("slideshow1"))
                                {
                                    slideCounter = (slideCounter + 1) % 6;
                                }
                                else
                                {
                                    slideCounter = (slideCounter + 1) % 5;
                                }
                                // Read it back
                                File imageFile = new File(list.get(photoIndex));
                                if (imageFile.exists())
                                {
                                    // The load is posted to the UI thread through ImageLoadTask,
                                    // so the context has to be an Activity here; slideTime leaves
                                    // -1 only once a load has been queued.
                                    Activity activity = (Activity) context;
                                    activity.runOnUiThread(new ImageLoadTask(this, imageFile));
                                    if(slideTime == -1)
                                    {
                                        slideTime = 0;
                                    }
                                }
                                else
                                {
                                    // invalid image, remove it from slideshow
                                    list.remove(photoIndex);
                                    SurfaceThemeManager.setSlideshowPaths(list, false);
                                    slideTime = -1;
                                }
                            }
                        }
                        if(slideTime != -1)
                        {
                            // transition alpha
                            if(elementName.equals("slideshow2"))
                            {
                                // slideshow2 fades in over the first 2 seconds, stays opaque until
                                // 13, then fades out over 2 seconds: at 1 second alpha is 0.5, at
                                // 14 seconds it is 1 - 0.5 = 0.5.
                                if(currentLoopTime <= 13)
                                {
                                    alpha = (currentLoopTime) / 2;
                                    alpha = alpha > 1 ? 1 : alpha;
                                }
                                else
                                {
                                    alpha = (currentLoopTime - 13) / 2;
                                    alpha = alpha > 1 ? 1 : alpha;
                                    alpha = 1 - alpha;
                                }
                            }
                            // Pan and zoom
                            float ratio = -1;
                            if(elementName.equals("slideshow1") && currentLoopTime >= 13 )
                            {
                                ratio = (currentLoopTime - 13) / 15;
                            }
                            else if(elementName.equals("slideshow1") && currentLoopTime >= 0 && currentLoopTime <= 2)
                            {
                                ratio = (13 + currentLoopTime) / 15;
                            }
                            else if(elementName.equals("slideshow2") && currentLoopTime <= 15)
                            {
                                ratio = (currentLoopTime) / 15;
                            }
                            if(ratio != -1)
                            {
                                // Zooms from 1.6 down to 1.0 across the window, or from 1.0 up to
                                // 1.6 when slideCounter % 3 is 0.
                                scale.x = 1f * ratio + (1f - ratio) * 1.6f;
                                scale.y = 1f * ratio + (1f - ratio) * 1.6f;
                                if(slideCounter % 3 == 0)
                                {
                                    scale.x = 1f * (1f - ratio) + ratio * 1.6f;
                                    scale.y = 1f * (1f - ratio) + ratio * 1.6f;
                                }
                                // Pivot and position move together so the pivot point stays fixed
                                // on screen while the image pans; by default both go from 0.8 to
                                // 0.2 on each axis, and counter % 4 values 0 to 2 pick the other
                                // diagonals.
                                pivot.x = 0.2f * ratio + 0.8f * (1f - ratio);
                                pivot.y = 0.2f * ratio + 0.8f * (1f - ratio);
                                position.x = pivot.x;
                                position.y = pivot.y;
                                // pan
                                if(slideCounter % 4 == 0)
                                {
                                    pivot.x = 0.8f * ratio + 0.2f * (1f - ratio);
                                    pivot.y = 0.8f * (1f - ratio) + 0.2f * ratio;
                                    position.x = pivot.x;
                                    position.y = pivot.y;
                                }
                                else if(slideCounter % 4 == 1)
                                {
                                    pivot.x = 0.2f * ratio + 0.8f * (1f - ratio);
                                    pivot.y = 0.2f * (1f - ratio) + 0.8f * ratio;
                                    position.x = pivot.x;
                                    position.y = pivot.y;
                                }
                                else if(slideCounter % 4 == 2)
                                {
                                    pivot.x = 0.8f * ratio + 0.2f * (1f - ratio);
                                    pivot.y = 0.2f * (1f - ratio) + 0.8f * ratio;
                                    position.x = pivot.x;
                                    position.y = pivot.y;
                                }
                            }
                            // Truncated to whole seconds, which is the precision the swap test
                            // above compares against.
                            slideTime =(long) currentLoopTime;
                        }
                    }
                }
                // Cookie animation handling
                else if(config.getThemeFolder().equals("fortune-cookie"))
                {
                    // Scale targets for this frame; they default to 1 and the eased approach below
                    // moves scale toward them.
                    float targetX = 1.0f;
                    float targetY = 1.0f;

                    // While pressed and idle the cookie target shrinks to 0.8; the effect itself
                    // starts on release.
                    if(SurfaceThemeManager.touching && cookieTimer == 0)
                    {
                        // press effect
                        if(elementName.equals("cookie"))
                        {
                            targetX = 0.8f;
                            targetY = 0.8f;
                        }
                    }
                    else if(SurfaceThemeManager.touching && cookieTimer > 3 && cookieTimer < 9)
                    {
                        // unshake effect
                        cookieTimer = 9;
                    }
                    else if(wasTouched && cookieTimer == 0)
                    {
                        // start effect
                        if(elementName.equals("cookie"))
                        {
                            // short vibration
                            Vibrator v = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
                            v.vibrate(75);
                        }
                        // change text, start effect
                        if(type == ElementType.Text)
                        {
                            // Only text elements take the next saying; the cookie element itself
                            // only vibrates.
                            text = nextCookieLine();
                        }
                        cookieTimer = 0.01f;
                    }
                    else if(cookieTimer == 0)
                    {
                        if(elementName.equals("cookie"))
                        {
                            // attract user attention by an idling effect on the cookie
                            float currentLoopTime = (System.currentTimeMillis() % 3000) / 1000f;
                            // limit to 0 if no updates
                            if (config.previewMode) currentLoopTime = 0f;
                            // The shrink ratio -cos(4 * pi * t) / 2 + 0.5 goes from 0 to 1 over
                            // the first 0.25 seconds, so the target drops from 1 to 0.7.
                            if(currentLoopTime <= 0.25f)
                            {
                                // shrink then grow back
                                float ratio = (float)(-Math.cos(currentLoopTime * Math.PI * 4) * 0.5 + 0.5);
                                targetX = 1.0f - ratio * 0.3f;
                                targetY = 1.0f - ratio * 0.3f;
                            }
                            else if(currentLoopTime > 0.25f && currentLoopTime <= 1.25f)
                            {
                                // wobble effect
                                float ratio = (float) (0.5 + Math.cos(Math.PI * (currentLoopTime - 0.25f)) * 0.5);
                                // The wobble amplitude 0.2 is scaled by a ratio going from 1 at
                                // 0.25 seconds to 0 at 1.25 seconds; cos on X and sin on Y keep
                                // the two axes out of phase.
                                targetX = 1.0f + (1.0f - (float)(1.0 + Math.cos(System.currentTimeMillis() / 40.0) * 0.2f)) * ratio;
                                targetY = 1.0f + (1.0f - (float)(1.0 + Math.sin(System.currentTimeMillis() / 40.0) * 0.2f)) * ratio;
                            }
                        }
                    }

                    // process timer
                    if(cookieTimer >= 0.01f)
                    {
                        // Advances by one frame time; a step that would leave the 3 to 9 range
                        // from inside it is undone, so the timer stalls just under 9 until a touch
                        // moves it, then runs to 13 and resets to 0.
                        float lastCookieTimer = cookieTimer;
                        cookieTimer += 1f / PreviewRenderThread.fps;
                        if(lastCookieTimer > 3 && lastCookieTimer < 9 && cookieTimer >= 9)
                        {
                            cookieTimer = lastCookieTimer;
                        }
                        else if(cookieTimer >= 9 + 4)
                        {
                            cookieTimer = 0;
                        }
                    }

                    // apply velocity
                    if(elementName.equals("cookie"))
                    {
                        // Closes 18 / fps of the remaining gap each frame, for example 60 percent
                        // per frame at 30 fps.
                        if(scale.x != targetX)
                        {
                            scale.x += (targetX - scale.x) * (1f / PreviewRenderThread.fps) * 18f;
                        }
                        if(scale.y != targetY)
                        {
                            scale.y += (targetY - scale.y) * (1f / PreviewRenderThread.fps) * 18f;
                        }
                    }
                    else if(imageName.equals("light.png"))
                    {
                        // Turns at 18 degrees per second regardless of frame rate.
                        rotation += 3f * 6f * (1f / PreviewRenderThread.fps);
                    }

                    // wasTouched keeps this frame's touching flag. The start effect therefore fires
                    // on the first frame after the press ends, while the press itself only shrinks
                    // the cookie.
                    wasTouched = SurfaceThemeManager.touching;
                }
                // Horoscope theme handling
                else if(config.getThemeFolder().equals("horoscope"))
                {
                    if(elementName.equals("zodiacSign"))
                    {
                        alpha = 0f;
                        // Only the image named after the birth sign plus .png is shown.
                        if(imageName.equals(SurfaceThemeManager.getBirthSign() + ".png"))
                        {
                            alpha = 1f;
                        }
                    }
                    else if(elementName.startsWith("star"))
                    {
                        // Finds the group and star digits in names such as "star23"; setting both
                        // counters to 4 after the first match ends both loops.
                        for (int group = 1; group <= 4; group++)
                        {
                            for (int star = 1; star <= 3; star++)
                            {
                                if (elementName.startsWith("star" + group + star))
                                {
                                    // The value is stable for the day, so the level is too:
                                    // floor(3 * value) + 1 capped at 3, for example 0.5 gives 2.
                                    float value = randomForStar(group);
                                    int desiredLevel = (int)(3f * value) + 1;
                                    if(desiredLevel > 3) desiredLevel = 3;
                                    // restart animation when the value changes
                                    if(starLastValue != value)
                                    {
                                        starLastValue = value;
                                        starLevel = 0;
                                        starTimer = 0;
                                    }
                                    starTimer += 1f / PreviewRenderThread.fps;
                                    // start animation after group delay
                                    if(starTimer > 2.0f + group * 0.45f && starLevel < desiredLevel)
                                    {
                                        starLevel += 1f / PreviewRenderThread.fps * 6f;
                                        if(starLevel > desiredLevel)
                                        {
                                            starLevel = desiredLevel;
                                        }
                                    }

                                    float targetX = 0f;
                                    float targetY = 0f;

                                    // animate only when active
                                    alpha = 0f;
                                    // A star shows once the level passes its index: within 0.9 of
                                    // it the target is 1.4 (a burst), then 1; for star 2 at level
                                    // 1.5 the difference is 0.5, so it bursts.
                                    if (starLevel - (star - 1) > 0 && starLevel - (star - 1) < 0.90f)
                                    {
                                        alpha = 1.0f;
                                        targetX = 1.4f;
                                        targetY = 1.4f;
                                    } else if (starLevel - (star - 1) >= 0.90f)
                                    {
                                        alpha = 1.0f;
                                        targetX = 1f;
                                        targetY = 1f;
                                    } else
                                    {
                                        scale.x = 0f;
                                        scale.y = 0f;
                                    }
                                    // bursting effect
                                    if (elementName.endsWith("2"))
                                    {
                                        targetX = -targetX;
                                        // check level
                                        if(elementName.startsWith("star" + group + desiredLevel) && (3f * value + 1) < desiredLevel + 0.5f)
                                        {
                                            alpha = 0;
                                            scale.x = 0f;
                                            scale.y = 0f;
                                            targetX = 0;
                                            targetY = 0;
                                        }

                                    }
                                    // apply velocity
                                    if(scale.x != targetX)
                                    {
                                        // Eases toward the target by 14 / fps of the gap each
                                        // frame.
                                        scale.x += (targetX - scale.x) * (1f / PreviewRenderThread.fps) * 14f;
                                    }
                                    if(scale.y != targetY)
                                    {
                                        scale.y += (targetY - scale.y) * (1f / PreviewRenderThread.fps) * 14f;
                                    }

                                    group = 4;
                                    star = 4;
                                }
                            }
                        }

                    }
                }
                // digital clock theme handling
                else if(config.getThemeFolder().equals("digital-clock"))
                {
                    if(elementName.startsWith("batteryLevel"))
                    {
                        if(context != null)
                        {
                            // Maps the level to 0 to 5 bars: 0.5 gives 3 and a full 1.0 gives 6,
                            // which is capped to 5.
                            int level = (int) (DeviceSensors.getBatteryLevel(context) * 6f);
                            if(level >= 6) level = 5;
                            for (int battery = 1; battery <= 5; battery++)
                            {
                                // Matches the trailing digit of the element name; the bar is shown
                                // when its number is at or below the level, and setting battery to
                                // 5 ends the loop.
                                if (elementName.endsWith("" + battery))
                                {
                                    alpha = 0f;
                                    if(battery <= level)
                                    {
                                        alpha = 1f;
                                    }
                                    battery = 5;
                                }
                            }
                        }
                    }
                    else if(elementName.equals("weather"))
                    {
                        if(context != null)
                        {
                            // icon settings
                            alpha = 0f;
                            // Failure icons take precedence; otherwise exactly the image matching
                            // the first two characters of the icon code is shown, and
                            // brokenclouds.png also shows when the code is empty.
                            if(SurfaceThemeManager.getWeatherEnabled() || config.previewMode)
                            {
                                if (WeatherManager.isLocationMissing(context, config.previewMode))
                                {
                                    if (imageName.equals("GPSdisabled.png"))
                                    {
                                        alpha = 1f;
                                    }
                                }
                                else if (WeatherManager.isRefreshFailed(context, config.previewMode))
                                {
                                    if (imageName.equals("Networkdisabled.png"))
                                    {
                                        alpha = 1f;
                                    }
                                }
                                else
                                {
                                    // check weather api code
                                    String weatherCode = WeatherManager.getIcon(context, config.previewMode);
                                    if (imageName.equals("brokenclouds.png") && (weatherCode.startsWith("04") || weatherCode.equals(""))) {
                                        alpha = 1f;
                                    } else if (imageName.equals("fewclouds.png") && weatherCode.startsWith("02")) {
                                        alpha = 1f;
                                    } else if (imageName.equals("scateredclouds.png") && weatherCode.startsWith("03")) {
                                        alpha = 1f;
                                    } else if (imageName.equals("clearsky.png") && weatherCode.startsWith("01")) {
                                        alpha = 1f;
                                    } else if (imageName.equals("mist.png") && weatherCode.startsWith("50")) {
                                        alpha = 1f;
                                    } else if (imageName.equals("rain.png") && weatherCode.startsWith("10")) {
                                        alpha = 1f;
                                    } else if (imageName.equals("showerrain.png") && weatherCode.startsWith("09")) {
                                        alpha = 1f;
                                    } else if (imageName.equals("snow.png") && weatherCode.startsWith("13")) {
                                        alpha = 1f;
                                    } else if (imageName.equals("thunderstorm.png") && weatherCode.startsWith("11")) {
                                        alpha = 1f;
                                    }
                                }
                            }
                        }
                    }
                }
                // Flat-landscape theme handling
                else if(config.getThemeFolder().equals("flat-landscape"))
                {
                    // weatherElement elements are backgrounds and scenery picked by day or night;
                    // weather elements are the overlays picked by the icon code.
                    if(elementName.equals("weather") || elementName.equals("weatherElement"))
                    {
                        if(context != null)
                        {
                            if (SurfaceThemeManager.getWeatherEnabled() || config.previewMode)
                            {
                                alpha = 0f;
                                if (WeatherManager.isLocationMissing(context, config.previewMode) && imageName.equals("GPSdisabled.png"))
                                {
                                    alpha = 1f;
                                }
                                else if (WeatherManager.isRefreshFailed(context, config.previewMode) && imageName.equals("Networkdisabled.png"))
                                {
                                    alpha = 1f;
                                }
                                else
                                {
                                    // earth rotation
                                    int GMT = TimeZone.getDefault().getRawOffset();
                                    long sunrise = 22130 + GMT / 1000; // 6:08 + GMT
                                    long sunset = 63984 + GMT / 1000; // 17:46 + GMT
                                    if(WeatherManager.getWeatherId(context, config.previewMode) != 0)
                                    {
                                        // API sunrise
                                        sunrise = (WeatherManager.getSunrise(context, config.previewMode) + GMT / 1000) % (24 * 3600);
                                        sunset = (WeatherManager.getSunset(context, config.previewMode) + GMT / 1000) % (24 * 3600);
                                    }
                                    long currentTime = (GMT + System.currentTimeMillis()) / 1000 % (24 * 3600);
                                    int dayNight = (currentTime >= sunrise && currentTime <= sunset) ? 1 : 0; // 1 - day, 0 - night

                                    String weatherCode = WeatherManager.getIcon(context, config.previewMode);
                                    if(elementName.equals("weatherElement"))
                                    {
                                        if (dayNight == 1)
                                        {
                                            // Codes starting with 01, 02 or 10 select the "C"
                                            // background (with the sun or moon image), other codes
                                            // select the "B" background; the listed scenery images
                                            // show whenever the time of day matches.
                                            if ((imageName.equals("background-JC.jpg") || imageName.equals("soleil.png")) && (weatherCode.startsWith("01") || weatherCode.startsWith("02") || weatherCode.startsWith("10")))
                                            {
                                                alpha = 1f;
                                            }
                                            else if (imageName.equals("background-JB.jpg") && !(weatherCode.startsWith("01") || weatherCode.startsWith("02") || weatherCode.startsWith("10")))
                                            {
                                                alpha = 1f;
                                            }
                                            else if(imageName.equals("montagnes1-J.png") || imageName.equals("montagnes2-J.png") || imageName.equals("montagnes3-J.png") || imageName.equals("arbres1-J.png") || imageName.equals("arbres2-J.png") || imageName.equals("arbres3-J.png") || imageName.equals("sol-J.png"))
                                            {
                                                alpha = 1f;
                                            }
                                        }
                                        else
                                        {
                                            if ((imageName.equals("background-NC.jpg") || imageName.equals("lune.png")) && (weatherCode.startsWith("01") || weatherCode.startsWith("02") || weatherCode.startsWith("10")))
                                            {
                                                alpha = 1f;
                                            }
                                            else if (imageName.equals("background-NB.jpg") && !(weatherCode.startsWith("01") || weatherCode.startsWith("02") || weatherCode.startsWith("10")))
                                            {
                                                alpha = 1f;
                                            }
                                            else if(imageName.equals("montagnes1-N.png") || imageName.equals("montagnes2-N.png") || imageName.equals("montagnes3-N.png") || imageName.equals("arbres1-N.png") || imageName.equals("arbres2-N.png") || imageName.equals("arbres3-N.png") || imageName.equals("sol-N.png"))
                                            {
                                                alpha = 1f;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // The first matching code prefix decides which overlays
                                        // show; several overlays can be visible together, such as
                                        // shower-rain.png with the day or night broken-clouds
                                        // image for codes starting with 09.
                                        if (weatherCode.startsWith("04") || weatherCode.equals(""))
                                        {
                                            if (imageName.equals("broken-clouds-J.png") && dayNight == 1)
                                            {
                                                alpha = 1f;
                                            }
                                            else if (imageName.equals("broken-clouds-N.png") && dayNight == 0)
                                            {
                                                alpha = 1f;
                                            }
                                        }
                                        else if (imageName.equals("clouds.png") && weatherCode.startsWith("02"))
                                        {
                                            alpha = 1f;
                                        }
                                        else if (weatherCode.startsWith("50"))
                                        {
                                            if (imageName.equals("mist-J.png") && dayNight == 1)
                                            {
                                                alpha = 1f;
                                            }
                                            else if (imageName.equals("mist-N.png") && dayNight == 0)
                                            {
                                                alpha = 1f;
                                            }
                                        }
                                        else if ((imageName.equals("clouds.png") || imageName.equals("rain.png")) && weatherCode.startsWith("10"))
                                        {
                                            alpha = 1f;
                                        }
                                        else if (weatherCode.startsWith("09"))
                                        {
                                            if (imageName.equals("shower-rain.png"))
                                            {
                                                alpha = 1f;
                                            }
                                            else if (imageName.equals("broken-clouds-J.png") && dayNight == 1)
                                            {
                                                alpha = 1f;
                                            }
                                            else if (imageName.equals("broken-clouds-N.png") && dayNight == 0)
                                            {
                                                alpha = 1f;
                                            }
                                        }
                                        else if (weatherCode.startsWith("13"))
                                        {
                                            if (imageName.equals("snow.png"))
                                            {
                                                alpha = 1f;
                                            }
                                            else if (imageName.equals("mist-J.png") && dayNight == 1)
                                            {
                                                alpha = 1f;
                                            }
                                            else if (imageName.equals("mist-N.png") && dayNight == 0)
                                            {
                                                alpha = 1f;
                                            }
                                        }
                                        else if (weatherCode.startsWith("11"))
                                        {
                                            if (imageName.equals("shower-rain.png") || imageName.equals("thunder.png"))
                                            {
                                                alpha = 1f;
                                            }
                                            else if (imageName.equals("broken-clouds-J.png") && dayNight == 1)
                                            {
                                                alpha = 1f;
                                            }
                                            else if (imageName.equals("broken-clouds-N.png") && dayNight == 0)
                                            {
                                                alpha = 1f;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // foot theme handling
                else if(config.getThemeFolder().equals("foot"))
                {
                    if(elementName.equals("nation"))
                    {
                        alpha = 0f;
                        // In preview with no nation, the flag comes from the first two
                        // characters of the locale string, upper-cased (fr_FR gives FR); English
                        // maps to GBENG. Otherwise imageName must equal the nation ISO code plus .jpg.
                        if(config.previewMode && SurfaceThemeManager.getNationIso().equals(""))
                        {
                            // Uses the first two characters of the default locale string
                            // upper-cased, and shows any image whose name contains them.
                            String uLocale = Locale.getDefault().toString().substring(0, 2).toUpperCase();
                            if(uLocale.equals("EN"))
                            {
                                uLocale = "GBENG";
                            }
                            if(imageName.contains(uLocale))
                            {
                                alpha = 1f;
                            }
                        }
                        else if((SurfaceThemeManager.getNationIso() + ".jpg").equals(imageName))
                        {
                            alpha = 1f;
                        }
                    }
                }
                // lights theme handling
                else if(config.getThemeFolder().equals("lights"))
                {
                    if(imageName.contains("light"))
                    {
                        // Same tilt source as the gravity behavior, adjusted for display rotation.
                        float tilt = DeviceSensors.getRollAngle();
                        switch (((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation())
                        {
                            case Surface.ROTATION_90:
                                tilt = - DeviceSensors.getPitchAngle();
                                break;
                            case Surface.ROTATION_180:
                                tilt = -tilt;
                                break;
                            case Surface.ROTATION_270:
                                tilt = DeviceSensors.getPitchAngle();
                                break;
                        }
                        // Spring toward the tilt angle; the damping factor 0.9 * (1 + position.y /
                        // 2) depends on height, for example 0.9 at y 0 and 0.99 at y 0.2.
                        lightsVelocity = tilt - rotation + lightsVelocity;
                        rotation = rotation + lightsVelocity * 0.15f;
                        lightsVelocity = lightsVelocity * 0.9f * (position.y * 0.5f + 1f);
                    }
                }
                // beach theme handling
                else if(config.getThemeFolder().equals("beach"))
                {
                    // Same pattern as the digital clock: failure icons first, then one of the nine
                    // listed image names per icon code prefix; unlike that theme, an empty code
                    // shows none of them here.
                    if(type == ElementType.Emoji || imageName.equals("GPSdisabled.png") || imageName.equals("Networkdisabled.png"))
                    {
                        alpha = 0f;
                        // icon settings
                        if(WeatherManager.isLocationMissing(context, config.previewMode))
                        {
                            if (imageName.equals("GPSdisabled.png"))
                            {
                                alpha = 1f;
                            }
                        }
                        else if(WeatherManager.isRefreshFailed(context, config.previewMode))
                        {
                            if (imageName.equals("Networkdisabled.png"))
                            {
                                alpha = 1f;
                            }
                        }
                        if(imageName.equals("_djs") || imageName.equals("_djz") || imageName.equals("_dju") || imageName.equals("_djv") || imageName.equals("_djw") || imageName.equals("_djt") || imageName.equals("_djx") || imageName.equals("_djy") || imageName.equals("_dj0"))
                        {
                            // check weather api code
                            String weatherCode = WeatherManager.getIcon(context, config.previewMode);
                            if(imageName.equals("_djs") && weatherCode.startsWith("04"))
                            {
                                alpha = 1f;
                            }
                            else if(imageName.equals("_dju") && weatherCode.startsWith("02"))
                            {
                                alpha = 1f;
                            }
                            else if(imageName.equals("_djt") && weatherCode.startsWith("03"))
                            {
                                alpha = 1f;
                            }
                            else if(imageName.equals("_djz") && weatherCode.startsWith("01"))
                            {
                                alpha = 1f;
                            }
                            else if(imageName.equals("_djv") && weatherCode.startsWith("50"))
                            {
                                alpha = 1f;
                            }
                            else if(imageName.equals("_djw") && weatherCode.startsWith("10"))
                            {
                                alpha = 1f;
                            }
                            else if(imageName.equals("_djx") && weatherCode.startsWith("09"))
                            {
                                alpha = 1f;
                            }
                            else if(imageName.equals("_djy") && weatherCode.startsWith("13"))
                            {
                                alpha = 1f;
                            }
                            else if(imageName.equals("_dj0") && weatherCode.startsWith("11"))
                            {
                                alpha = 1f;
                            }
                        }
                    }
                }
                // polaroid theme
                else if(config.getThemeFolder().equals("polaroid"))
                {
                    // Runs once per element because slideTime is set to 0 at the end;
                    // resetSlideshow puts photo elements back to -1 to load again.
                    if((elementName.startsWith("photo") || elementName.startsWith("warningText")) && slideTime == -1)
                    {
                        if(elementName.equals("warningText"))
                        {
                            position.y = -0.45f;
                        }
                        List<String> list = SurfaceThemeManager.getSlideshowPaths();
                        if(list != null && list.size() > 0)
                        {
                            // change image layout
                            if(elementName.equals("photo3"))
                            {
                                photoIndex = 0;
                            }
                            else if(elementName.equals("photo1"))
                            {
                                photoIndex = 1 % list.size();
                            }
                            else if(elementName.equals("photo5"))
                            {
                                photoIndex = 2 % list.size();
                            }
                            else if(elementName.equals("photo2"))
                            {
                                photoIndex = 3 % list.size();
                            }
                            else if(elementName.equals("photo4"))
                            {
                                photoIndex = 4 % list.size();
                            }
                            imageName = elementName; // we have to trigger imageView change
                            shaderPending = true;
                            // Read it back
                            File imageFile = new File(list.get(photoIndex));
                            if (imageFile.exists())
                            {
                                Activity activity = (Activity) context;
                                activity.runOnUiThread(new PolaroidImageLoadTask(this, imageFile));
                            }
                            else
                            {
                                // invalid image, remove it from theme
                                list.remove(photoIndex);
                                SurfaceThemeManager.setSlideshowPaths(list, false);
                            }
                        }
                        else if(elementName.equals("warningText"))
                        {
                            position.y = 0.45f;
                        }
                        slideTime = 0;
                    }
                }
                // happy new year handling
                else if(config.getThemeFolder().equals("happy-new-year"))
                {
                    if(elementName.equals("syncUpdateTimer"))
                    {
                        // Reset first so a failed date parse leaves the timeline at 0.
                        newYearElapsed = 0f;
                        double nextYearStart = parseDate((Calendar.getInstance().get(Calendar.YEAR) + 1) + "0101000000");
                        // start of the current year
                        double yearStart = parseDate(Calendar.getInstance().get(Calendar.YEAR) + "0101000000");
                        // parseDate returns 0 on failure, hence the positive check on the next
                        // year start.
                        if (nextYearStart > 0 && yearStart >= 0)
                        {
                            double remainingTimeSeconds = (nextYearStart - now.getTime()) / 1000.0;
                            double elapsedTimeSeconds = (now.getTime() - yearStart) / 1000.0;
                            double timeline;

                            // Timeline in seconds: a 0 to 6 loop most of the year, 6 to 12 over
                            // the last 6 seconds, 12 to 19 over the first 7 seconds of the year, a
                            // 19 to 25 loop for the first 31 days, then 25 to 31; for example 3
                            // seconds before midnight gives 9 and 2 seconds after gives 14.
                            if (remainingTimeSeconds >= 6 && elapsedTimeSeconds > 6 + 2678400)
                            {
                                timeline = 6 - remainingTimeSeconds % 6.0;
                            } else if (remainingTimeSeconds < 6 && remainingTimeSeconds >= 0)
                            {
                                timeline = 6 - remainingTimeSeconds + 6.0;
                            } else if (elapsedTimeSeconds > 0 && elapsedTimeSeconds <= 7)
                            {
                                timeline = 12 + elapsedTimeSeconds;
                            } else if (elapsedTimeSeconds > 7 && elapsedTimeSeconds <= 2678400) // 2678400 = 31 * 24 * 3600
                            {
                                timeline = 19 + ((elapsedTimeSeconds - 7) % 6.0);
                            } else if (elapsedTimeSeconds > 2678400 && elapsedTimeSeconds <= 6 + 2678400)
                            {
                                timeline = 19 + 6 + (elapsedTimeSeconds - 2678400);
                            } else
                            {
                                timeline = 0;
                            }
                            newYearElapsed = (float)timeline;
                        }
                    }
                    else if(type == ElementType.Text)
                    {
                        // Shows "0" from the turn of the year until the end of the 31 day loop,
                        // otherwise the countdown token, which formatText replaces with seconds
                        // left.
                        if(newYearElapsed >= 12 && newYearElapsed < 25)
                        {
                            text = "0";
                        }
                        else
                        {
                            text = "%timeRemainingBeforeNewYear";
                        }
                    }
                }
                // nouvel-an-chinois theme handling
                else if(config.getThemeFolder().equals("nouvel-an-chinois"))
                {
                    if(elementName.equals("syncUpdateTimer"))
                    {
                        // Outside the window parsed from these two strings the element sits 10
                        // parent heights down, out of view; inside it is centred vertically.
                        double windowStart = parseDate("20170211000000");
                        double windowEnd = parseDate("20170212000000");
                        position.y = 10f;
                        // limit to new year time
                        if (now.getTime() >= windowStart && now.getTime() < windowEnd)
                        {
                            position.y = 0.5f;
                        }
                    }
                }
            }
            else
            {
                // Everything starts hidden and each rule below turns on only the images it wants.
                alpha = 0f;
                // special for city-night
                if(config.getThemeFolder().equals("city-night"))
                {
                    if (imageName.equals("background.jpg") || imageName.equals("cadre.png") || type == ElementType.Text)
                    {
                        alpha = 1f;
                    }
                }
                if(context != null && SurfaceThemeManager.getWeatherEnabled())
                {
                    // A weather id of 0 is treated as no data: only the night background and the
                    // Contain-sized failure icon can show.
                    if (WeatherManager.getWeatherId(context, config.previewMode) == 0) {
                        // no data
                        if (imageName.equals("backgroundNight.jpg")) {
                            alpha = 1f;
                        }
                        // icon settings
                        if (WeatherManager.isLocationMissing(context, config.previewMode)) {
                            if (imageName.equals("GPSdisabled.png") && sizeMode == SizeMode.Contain) {
                                alpha = 1f;
                            }
                        }
                        else if (WeatherManager.isRefreshFailed(context, config.previewMode)) {
                            if (imageName.equals("Networkdisabled.png") && sizeMode == SizeMode.Contain) {
                                alpha = 1f;
                            }
                        }
                    }
                    else
                    {
                        // compute day/night cycle with api sunrise & sunset
                        int GMT = TimeZone.getDefault().getRawOffset();
                        long sunrise = (WeatherManager.getSunrise(context, config.previewMode) + GMT / 1000) % (24 * 3600);
                        long sunset = (WeatherManager.getSunset(context, config.previewMode) + GMT / 1000) % (24 * 3600);
                        long currentTime = (GMT + System.currentTimeMillis()) / 1000 % (24 * 3600);
                        int dayNight = (currentTime >= sunrise && currentTime <= sunset) ? 1 : 0; // 1 - day, 0 - night
                        // icon settings
                        if (WeatherManager.isLocationMissing(context, config.previewMode)) {
                            // With data present, the XY-sized copy of the failure icon is the one
                            // shown; flat-weather tints it white by night and dark grey by day.
                            if (imageName.equals("GPSdisabled.png") && sizeMode == SizeMode.XY) {
                                alpha = 1f;
                                if (config.getThemeFolder().equals("flat-weather")) {
                                    red = 1f;
                                    green = 1f;
                                    blue = 1f;
                                    if (dayNight == 1) {
                                        red = 0.3f;
                                        green = 0.3f;
                                        blue = 0.3f;
                                    }
                                }
                            }
                        }
                        else if (WeatherManager.isRefreshFailed(context, config.previewMode)) {
                            if (imageName.equals("Networkdisabled.png") && sizeMode == SizeMode.XY) {
                                alpha = 1f;
                                if (config.getThemeFolder().equals("flat-weather")) {
                                    red = 1f;
                                    green = 1f;
                                    blue = 1f;
                                    if (dayNight == 1) {
                                        red = 0.3f;
                                        green = 0.3f;
                                        blue = 0.3f;
                                    }
                                }
                            }
                        }
                        if (imageName.equals("_djs") || imageName.equals("_djz") || imageName.equals("_dju") || imageName.equals("_djv") || imageName.equals("_djw") || imageName.equals("_djt") || imageName.equals("_djx") || imageName.equals("_djy") || imageName.equals("_dj0")) {
                            // check weather api code
                            String weatherCode = WeatherManager.getIcon(context, config.previewMode);
                            if (imageName.equals("_djs") && (weatherCode.startsWith("04") || weatherCode.equals(""))) {
                                alpha = 1f;
                            } else if (imageName.equals("_dju") && weatherCode.startsWith("02")) {
                                alpha = 1f;
                            } else if (imageName.equals("_djt") && weatherCode.startsWith("03")) {
                                alpha = 1f;
                            } else if (imageName.equals("_djz") && weatherCode.startsWith("01")) {
                                alpha = 1f;
                            } else if (imageName.equals("_djv") && weatherCode.startsWith("50")) {
                                alpha = 1f;
                            } else if (imageName.equals("_djw") && weatherCode.startsWith("10")) {
                                alpha = 1f;
                            } else if (imageName.equals("_djx") && weatherCode.startsWith("09")) {
                                alpha = 1f;
                            } else if (imageName.equals("_djy") && weatherCode.startsWith("13")) {
                                alpha = 1f;
                            } else if (imageName.equals("_dj0") && weatherCode.startsWith("11")) {
                                alpha = 1f;
                            }
                            // if theme use paint coloration (ie: flat-weather)
                            if (config.getThemeFolder().equals("flat-weather")) {
                                // set paint color against blendmode
                                paint.setColor(Color.WHITE);
                                // day color
                                if (dayNight == 1) {
                                    paint.setColor(Color.rgb(45, 45, 45));
                                }
                            }
                        }
                        else if (imageName.equals("backgroundDay.jpg"))
                        {
                            if(dayNight == 1)
                            {
                                alpha = 1f;
                            }
                        }
                        else if (imageName.equals("backgroundNight.jpg"))
                        {
                            if(dayNight == 0)
                            {
                                alpha = 1f;
                            }
                        }
                        else if(type == ElementType.Text)
                        {
                            // for display time, weather... color depend on the day and night color
                            alpha = 1f;
                            if (config.getThemeFolder().equals("flat-weather")) {
                                red = 1f;
                                green = 1f;
                                blue = 1f;
                                if(dayNight == 1)
                                {
                                    red = 0.3f;
                                    green = 0.3f;
                                    blue = 0.3f;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without weather only backgroundDay.jpg shows, plus, for city-night, the
                    // background, frame and text.
                    if (imageName.equals("backgroundDay.jpg"))
                    {
                        alpha = 1f;
                    }
                }
            }
        }
    }

    /*
     * Compute current position / size XY / clip / rotation / pivot / ...
     */
    private void applyKeyframes()
    {
        if(duration != 0)
        {
            float currentLoopTime = (System.currentTimeMillis() % (long) (duration * 1000)) / 1000f;
            if(config.getThemeFolder().equals("fortune-cookie"))
            {
                currentLoopTime = cookieTimer;
            }
            else if(config.getThemeFolder().equals("happy-new-year") && elementName.equals("syncPlay"))
            {
                currentLoopTime = newYearElapsed;
            }
            // limit to 0 if no updates
            if (config.previewMode) currentLoopTime = 0f;
            // process active keyframes (floor keyframe)
            if(positionKeys != null)
            {
                int count = positionKeys.size();
                for (int i = 0; i < count - 1; i++)
                {
                    // Finds the segment whose start is at or before the time and whose end is
                    // after it; setting i to count - 1 stops the search after the first match.
                    if (currentLoopTime >= positionKeys.get(i).time && currentLoopTime < positionKeys.get(i+1).time)
                    {
                        float ratio = (currentLoopTime - positionKeys.get(i).time) / (positionKeys.get(i+1).time - positionKeys.get(i).time);
                        // easing
                        if (positionKeys.get(i).easeOut || positionKeys.get(i+1).easeIn)
                        {
                            // The next key's easeIn and the current key's easeOut are passed
                            // together, so either flag shapes the whole segment.
                            ratio = easeValue(positionKeys.get(i+1).easeIn, positionKeys.get(i).easeOut, ratio);
                        }
                        position.x = positionKeys.get(i).value.x + ((positionKeys.get(i + 1).value.x - positionKeys.get(i).value.x) * ratio);
                        position.y = positionKeys.get(i).value.y + ((positionKeys.get(i + 1).value.y - positionKeys.get(i).value.y) * ratio);
                        i = count - 1; // stop
                    }
                }
            }
            if(scaleKeys != null)
            {
                int count = scaleKeys.size();
                for (int i = 0; i < count - 1; i++)
                {
                    if (currentLoopTime >= scaleKeys.get(i).time && currentLoopTime < scaleKeys.get(i+1).time)
                    {
                        float ratio = (currentLoopTime - scaleKeys.get(i).time) / (scaleKeys.get(i+1).time - scaleKeys.get(i).time);
                        // easing
                        if (scaleKeys.get(i).easeOut || scaleKeys.get(i+1).easeIn)
                        {
                            ratio = easeValue(scaleKeys.get(i+1).easeIn, scaleKeys.get(i).easeOut, ratio);
                        }
                        scale.x = scaleKeys.get(i).value.x + ((scaleKeys.get(i+1).value.x - scaleKeys.get(i).value.x) * ratio);
                        scale.y = scaleKeys.get(i).value.y + ((scaleKeys.get(i+1).value.y - scaleKeys.get(i).value.y) * ratio);
                        i = count - 1; // stop
                    }
                }
            }
            if(rotationKeys != null)
            {
                int count = rotationKeys.size();
                for (int i = 0; i < count - 1; i++)
                {
                    if (currentLoopTime >= rotationKeys.get(i).time && currentLoopTime < rotationKeys.get(i+1).time)
                    {
                        float ratio = (currentLoopTime - rotationKeys.get(i).time) / (rotationKeys.get(i+1).time - rotationKeys.get(i).time);
                        // easing
                        if (rotationKeys.get(i).easeOut || rotationKeys.get(i+1).easeIn)
                        {
                            ratio = easeValue(rotationKeys.get(i+1).easeIn, rotationKeys.get(i).easeOut, ratio);
                        }
                        // Rotation and alpha keys keep their scalar in value.x; value.y is unused
                        // for them.
                        rotation = rotationKeys.get(i).value.x + ((rotationKeys.get(i+1).value.x - rotationKeys.get(i).value.x) * ratio);
                        i = count - 1; // stop
                    }
                }
            }
            if(alphaKeys != null)
            {
                int count = alphaKeys.size();
                for (int i = 0; i < count - 1; i++)
                {
                    if (currentLoopTime >= alphaKeys.get(i).time && currentLoopTime < alphaKeys.get(i+1).time)
                    {
                        float ratio = (currentLoopTime - alphaKeys.get(i).time) / (alphaKeys.get(i+1).time - alphaKeys.get(i).time);
                        // easing
                        if (alphaKeys.get(i).easeOut || alphaKeys.get(i+1).easeIn)
                        {
                            ratio = easeValue(alphaKeys.get(i+1).easeIn, alphaKeys.get(i).easeOut, ratio);
                        }
                        alpha = alphaKeys.get(i).value.x + ((alphaKeys.get(i+1).value.x - alphaKeys.get(i).value.x) * ratio);
                        i = count - 1; // stop
                    }
                }
            }
        }
    }

    /**
     * Reset slideshow element
     */
    public void resetSlideshow()
    {
        if(config != null)
        {
            if(config.getThemeFolder().equals("photo-slideshow"))
            {
                if(elementName.equals("slideshow1") || elementName.equals("slideshow2"))
                {
                    imageName = "";
                    slideTime = -1;
                    photoIndex = 0;
                    slideCounter = 0;
                }
                if (children != null)
                {
                    for (ThemeElement element : children)
                    {
                        element.resetSlideshow();
                    }
                }
            }
            else if(config.getThemeFolder().equals("polaroid"))
            {
                if(elementName.startsWith("photo"))
                {
                    imageName = "";
                    slideTime = -1;
                    photoIndex = 0;
                    slideCounter = 0;
                }
                if (children != null)
                {
                    for (ThemeElement element : children)
                    {
                        element.resetSlideshow();
                    }
                }
            }
        }
    }

    /*******************************
     * Preview rendering
     *******************************/
    /**
     * Draw the current element and his children in a matrix preview
     * @param parentMatrix parent matrix to compose
     * @param parentWidth translate pivot use it (parent drawing size)
     * @param parentHeight translate pivot use it (parent drawing size)
     */
    public void draw(Matrix parentMatrix, Float parentWidth, Float parentHeight)
    {
        float drawingWidth = 1f;
        float drawingHeight = 1f;
        Bitmap bitmap = null;
        Movie movie = null;
        StickerSpan emojiLayer = null;

        updateElementState();
        applyKeyframes();

        // Find bitmap / text size or compute scale
        if (type == ElementType.Bitmap && !imageName.equals(""))
        {
            // A missing key leaves the local null, so a Bitmap, Movie or Emoji element whose
            // resource is not loaded falls through to the group branch and is sized from its
            // parent.
            bitmap = config.bitmaps.get(imageName);
        }
        else if (type == ElementType.Movie && !imageName.equals(""))
        {
            movie = config.movies.get(imageName);
        }
        else if (type == ElementType.Emoji && !imageName.equals(""))
        {
            emojiLayer = config.layers.get(imageName);
        }

        if (bitmap != null)
        {
            drawingWidth = bitmap.getWidth();
            drawingHeight = bitmap.getHeight();
            // first draw
            if (sizeScale.x == null || sizeScale.y == null)
            {
                // Only the first draw with a resource computes the size scale, since afterwards
                // both axes are non-null.
                computeSizeScale(drawingWidth, drawingHeight, parentWidth, parentHeight);
            }
        }
        else if (movie != null)
        {
            drawingWidth = movie.width();
            drawingHeight = movie.height();
            // first draw
            if (sizeScale.x == null || sizeScale.y == null)
            {
                computeSizeScale(drawingWidth, drawingHeight, parentWidth, parentHeight);
            }
        }
        else if (emojiLayer != null)
        {
            drawingWidth = emojiLayer.drawable.getBounds().width();
            drawingHeight = emojiLayer.drawable.getBounds().height();
            // first draw
            if (sizeScale.x == null || sizeScale.y == null)
            {
                computeSizeScale(drawingWidth, drawingHeight, parentWidth, parentHeight);
            }
        }
        else if(type == ElementType.Text && text != null)
        {
            // format the text and measure it
            displayText = formatText(text);
            Rect size = new Rect();
            paint.getTextBounds(displayText, 0, displayText.length(), size);
            // split long text on two lines for fortune-cookie theme
            if(config.getThemeFolder().equals("fortune-cookie") && size.width() > 1500)
            {
                int offset = (int)((1500f / size.width()) * displayText.length());
                // get first space after position
                if(offset < displayText.length() / 2) offset = displayText.length() / 2;
                displayText = text.substring(offset, text.length());
                int spaceIndex = displayText.indexOf(" ");
                // Force line break
                if(spaceIndex >= 0 && spaceIndex != (displayText.length() - 1))
                {
                    displayText = text.substring(0, offset + spaceIndex) + "\n" + text.substring(offset + spaceIndex + 1, text.length());
                    String splitted1 = displayText.substring(0, displayText.indexOf("\n"));
                    String splitted2 = displayText.substring(displayText.indexOf("\n") + 1, displayText.length());
                    Rect size1 = new Rect();
                    size = new Rect();
                    paint.getTextBounds(splitted1, 0, splitted1.length(), size1);
                    paint.getTextBounds(splitted2, 0, splitted2.length(), size);
                    // The wider of the two lines becomes the measured width.
                    if(size.width() <= size1.width())
                    {
                        // keep the largest
                        size = size1;
                    }
                }
                else
                {
                    displayText = text;
                }
            }

            // Height is fixed at 100 whether there are one or two lines; only the width follows
            // the text.
            drawingWidth = size.width();
            drawingHeight = 100f;
            textX = -size.left;
            textY = baseValue;
            // Text is resized whenever its formatted value changes, so the element keeps its
            // sizing rule as the text changes width.
            if (sizeScale.x == null || sizeScale.y == null || lastText == null || !lastText.equals(displayText))
            {
                computeSizeScale(drawingWidth, drawingHeight, parentWidth, parentHeight);
                lastText = displayText;
            }
        }
        else if(type == ElementType.Text)
        {
            // no text yet, keep unit size
            drawingWidth = 1f;
        }
        else
        {
            // Group branch: the drawing size becomes the parent box times sizeScale, so the scale
            // factor below reduces to scale alone; parent 1000 by 2000 with sizeScale 0.5 gives a
            // 500 by 1000 box and a factor of (1000 / 500) * 0.5 = 1.
            if (sizeScale.x == null || sizeScale.y == null)
            {
                computeSizeScale(1f, 1f, parentWidth, parentHeight);
            }
            drawingWidth = parentWidth * sizeScale.x;
            drawingHeight = parentHeight * sizeScale.y;
        }


        // Recompute size every turn
        matrix.setTranslate(-pivot.x * drawingWidth, -pivot.y * drawingHeight);
        scaleMatrix.setScale((parentWidth / drawingWidth) * sizeScale.x * scale.x, (parentHeight / drawingHeight) * sizeScale.y * scale.y);
        scaleMatrix.postRotate(rotation);
        scaleMatrix.postTranslate(position.x * parentWidth, position.y * parentHeight);
        // Children receive scaleMatrix, which has no pivot offset, so a child at position (0, 0)
        // lands on this element's pivot point.
        if(parentMatrix != null)
            scaleMatrix.postConcat(parentMatrix);
        matrix.postConcat(scaleMatrix);

        // Setup clipPath
        if(hasPath)
        {
            clipPath.rewind();
            clipPath.addRect(0, 0, drawingWidth, drawingHeight, Path.Direction.CW);
            clipPath.transform(matrix);
        }

        // Setup color
        if(blendMode != BlendMode.None)
        {
            updateColor();
            if(fillColor != lastFillColor)
            {
                colorMatrix[0] = (Color.red(fillColor) / 255f);
                colorMatrix[6] = (Color.green(fillColor) / 255f);
                colorMatrix[12] = (Color.blue(fillColor) / 255f);
                colorMatrix[18] = (Color.alpha(fillColor) / 255f);
                // change color for Emoji Text paint
                if(type == ElementType.Emoji)
                {
                    paint.setColor(fillColor);
                }
                else
                {
                    paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
                }
                lastFillColor = fillColor;
            }
        }
        // setup alpha
        if(alpha != lastAlpha)
        {
            lastAlpha = alpha;
            paint.setAlpha((int)(alpha * 255));
        }

        if(children != null)
        {
            for(ThemeElement child : children)
            {
                child.draw(scaleMatrix, drawingWidth, drawingHeight);
            }
        }
    }

    /*******************************
     * Canvas render
     *******************************/
    /**
     * Draw the current element in the canvas
     * @param canvas to draw in
     * @param parentClip clip path inherited from parent, may be null
     */
    public void drawOnCanvas(Canvas canvas, Path parentClip)
    {
        // optimization, alpha is always modified before paint draw
        if(alpha != 0)
        {
            Bitmap bitmap = null;
            Movie movie = null;
            StickerSpan emojiLayer = null;

            if (type == ElementType.Bitmap && !imageName.equals("") && config != null)
            {
                bitmap = config.bitmaps.get(imageName);
            }
            else if (type == ElementType.Movie && !imageName.equals("") && config != null)
            {
                movie = config.movies.get(imageName);
            }
            else if (type == ElementType.Emoji && !imageName.equals("") && config != null)
            {
                emojiLayer = config.layers.get(imageName);
            }

            // save and restore keep this element's matrix and clip from leaking into siblings and
            // children.
            canvas.save();
            if(parentClip != null)
            // apply parent clipping
            {
                canvas.clipPath(parentClip);
            }

            // draw bitmap
            if (bitmap != null)
            {
                // Untiled bitmaps draw once at the origin; tiled ones fill a rectangle with the
                // shader, spanning the clip bounds along each tiled axis and the bitmap size along
                // an untiled one, in local coordinates after setMatrix.
                if (tileX == null && tileY == null) {
                    canvas.setMatrix(matrix);
                    canvas.drawBitmap(bitmap, 0, 0, paint);
                } else if (tileX != null && tileY == null) {
                    if (shaderPending) {
                        BitmapShader shader = new BitmapShader(bitmap, tileX, Shader.TileMode.CLAMP);
                        paint.setShader(shader);
                        shaderPending = false;
                    }
                    canvas.setMatrix(matrix);
                    clipRect.set(canvas.getClipBounds().left, 0, canvas.getClipBounds().right, bitmap.getHeight());
                    canvas.drawRect(clipRect, paint);
                } else if (tileX == null) {
                    if (shaderPending) {
                        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, tileY);
                        paint.setShader(shader);
                        shaderPending = false;
                    }
                    canvas.setMatrix(matrix);
                    clipRect.set(0, canvas.getClipBounds().top, bitmap.getWidth(), canvas.getClipBounds().bottom);
                    canvas.drawRect(clipRect, paint);
                } else {
                    if (shaderPending) {
                        BitmapShader shader = new BitmapShader(bitmap, tileX, tileY);
                        paint.setShader(shader);
                        shaderPending = false;
                    }
                    canvas.setMatrix(matrix);
                    // With both axes tiled the whole visible clip is filled.
                    clipRect = canvas.getClipBounds();
                    canvas.drawRect(clipRect, paint);
                }
            }
            // draw movie
            else if (movie != null)
            {
                canvas.setMatrix(matrix);
                // Movie time is the wall clock modulo the clip length in milliseconds; a clip of
                // zero length stays on its only frame.
                movie.setTime(movie.duration() > 0 ? (int)(System.currentTimeMillis() % movie.duration()) : 0);
                movie.draw(canvas, 0, 0, paint);
            }
            // draw emoji layer
            else if (emojiLayer != null)
            {
                canvas.setMatrix(matrix);
                // Animated stickers draw through drawAnimated with a WeatherLabelRenderer bound to
                // this element; an exception is printed and the frame goes on.
                if(emojiLayer instanceof AnimatedStickerSpan)
                {
                    try
                    {
                        ((AnimatedStickerSpan)emojiLayer).drawAnimated(canvas, 0, emojiLayer.drawable.getBounds().height(), paint, new WeatherLabelRenderer(this), true);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    emojiLayer.isActive();
                    emojiLayer.draw(canvas, "", 0, 5, 0, 0, 128, 128, paint);
                }
            }
            // draw text
            else if (type == ElementType.Text && !(displayText == null || displayText.equals("")))
            {
                canvas.setMatrix(matrix);

                // Two passes when a stroke width is set: the fill first, then the outline over it.
                int count = 0;
                // draw before stroke when active
                if(strokeWidth > 0)
                {
                    count = 1;
                }
                for(int pass = 0; pass <= count; pass++)
                {
                    if(pass == 0)
                    {
                        // text
                        updateColor();
                        // setColor also replaces the alpha, so the alpha set in draw is saved and
                        // put back.
                        int oldAlpha = paint.getAlpha();
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(fillColor);
                        paint.setAlpha(oldAlpha);
                    }
                    else
                    {
                        // stroke
                        updateStrokeColor();
                        int oldAlpha = paint.getAlpha();
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(strokeWidth);
                        paint.setColor(strokeColor);
                        paint.setAlpha(oldAlpha);
                    }
                    if(displayText.contains("\n"))
                    {
                        canvas.drawText(displayText.substring(0, displayText.indexOf("\n")), textX, textY - 50f, paint);
                        canvas.drawText(displayText.substring(displayText.indexOf("\n") + 1, displayText.length()), textX, textY + 70f, paint);
                    }
                    else
                    {
                        canvas.drawText(displayText, textX, textY, paint);
                    }
                }
            }
            canvas.restore();
        }
        // children inherit of parentClip + current clip
        if (children != null)
        {
            // Children get this element's clip when it has one, intersected with the parent clip
            // on API 19 and later where Path.op exists; without its own clip they inherit the
            // parent's, and with neither they get null.
            if(parentClip == null || clipPath != null)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && parentClip != null)
                {
                    clipPath.op(parentClip, Path.Op.INTERSECT); // compute intersection
                }
                for (ThemeElement element : children)
                {
                    element.drawOnCanvas(canvas, clipPath);
                }
            }
            else
            {
                for (ThemeElement element : children)
                {
                    element.drawOnCanvas(canvas, parentClip);
                }
            }
        }
    }

    /**
     * Compute scale with size scaling mode (XY, Contain, Cover)
     * @param drawingWidth (bitmap or text) original width
     * @param drawingHeight (bitmap or text) original height
     * @param parentWidth parent final width
     * @param parentHeight parent final height
     */
    private void computeSizeScale(float drawingWidth, float drawingHeight, float parentWidth, float parentHeight)
    {
        if(sizeMode == SizeMode.XY)
        {
            // With no size given, sizeScale 1 on both axes stretches the content to the parent
            // box.
            if(baseSize.x == null && baseSize.y == null)
            {
                // maintain bitmap size in the context of parent XY scaling
                sizeScale.x = 1f;
                sizeScale.y = 1f;
            }
            // XY with Width auto computing
            else if(baseSize.x == null)
            {
                // maintain bitmap ratio
                float customRatio = parentHeight / parentWidth;
                float bitmapRatio = drawingHeight / drawingWidth;
                // Derives the width from the height: parent 1000 by 2000 and a 200 by 100 bitmap
                // with height 0.125 gives 0.125 * (2 / 0.5) = 1, drawn 1000 wide and 250 tall,
                // keeping 2:1.
                sizeScale.x = baseSize.y * (customRatio / bitmapRatio);
            }
            // XY with Height auto computing
            else if(baseSize.y == null)
            {
                // maintain bitmap ratio
                float customRatio = parentWidth / parentHeight;
                float bitmapRatio = drawingWidth / drawingHeight;
                // Derives the height from the width: same parent and bitmap with width 0.5 gives
                // 0.5 * (0.5 / 2) = 0.125, that is 500 by 250 pixels.
                sizeScale.y = baseSize.x * (customRatio / bitmapRatio);
            }
            // else Width and Height are defined
        }
        else if(sizeMode == SizeMode.Contain)
        {
            // keep bitmap ratio and fit in XY box
            float customRatio = parentWidth / parentHeight;
            float bitmapRatio = drawingWidth / drawingHeight;
            // if the bitmap ratio is lower than custom ratio, the bitmap will be contained vertically
            if(bitmapRatio < customRatio)
            {
                // apply Height scale only
                sizeScale.y = 1f;
                sizeScale.x = (1f) * ((parentHeight / parentWidth) / (drawingHeight / drawingWidth));
            }
            else
            {
                sizeScale.x = 1f;
                sizeScale.y = (1f) * ((parentWidth / parentHeight) / (drawingWidth / drawingHeight));
            }
        }
        else if(sizeMode == SizeMode.Cover)
        {
            // keep bitmap ratio and fill XY box
            float customRatio = parentWidth / parentHeight;
            float bitmapRatio = drawingWidth / drawingHeight;
            // Same inputs: the bitmap is wider, so y stays 1 and x becomes 2 / 0.5 = 4, drawing it
            // 4000 by 2000 and overflowing sideways.
            if(bitmapRatio > customRatio)
            {
                // apply Height scale only
                sizeScale.y = 1f;
                sizeScale.x = (1f) * ((parentHeight / parentWidth) / (drawingHeight / drawingWidth));
            }
            else
            {
                sizeScale.x = 1f;
                sizeScale.y = (1f) * ((parentWidth / parentHeight) / (drawingWidth / drawingHeight));
            }
        }
    }

    /*******************************
     * Setters
     *******************************/
    /**
     * Call this to add a child
     * @param child element to add
     */
    public void addChild(ThemeElement child)
    {
        if(children == null)
            children = new ArrayList<ThemeElement>();
        children.add(child);
    }

    /**
     * Call this to add a keyframe
     * @param time time in seconds
     * @param x position x
     * @param y position y
     * @param sizeX scale x
     * @param sizeY scale y
     * @param rotation rotation
     * @param alpha alpha
     * @param easeIn easeIn effect
     * @param easeOut easeOut effect
     */
    public void addKeyframe(String time, String x, String y, String sizeX, String sizeY, String rotation, String alpha, String easeIn, String easeOut)
    {
        Float timeValue = parseFloatOr(time, null);
        if(timeValue != null)
        {
            // duration
            if(timeValue > duration)
            {
                duration = timeValue;
            }
            boolean hasEaseIn = false;
            boolean hasEaseOut = false;
            if(easeIn != null && easeIn.equals("true"))
            {
                hasEaseIn = true;
            }
            if(easeOut != null && easeOut.equals("true"))
            {
                hasEaseOut = true;
            }
            if(x != null || y != null)
            {
                FloatPair keyPos = new FloatPair(position);
                parsePair(x, y, keyPos);
                if(positionKeys == null)
                    positionKeys = new ArrayList<Keyframe>();
                positionKeys.add(new Keyframe(timeValue, keyPos, hasEaseIn, hasEaseOut));
            }
            if(sizeX != null || sizeY != null)
            {
                FloatPair keySize = new FloatPair(scale);
                parsePair(sizeX, sizeY, keySize);
                if(scaleKeys == null)
                    scaleKeys = new ArrayList<Keyframe>();
                scaleKeys.add(new Keyframe(timeValue, keySize, hasEaseIn, hasEaseOut));
            }
            if(rotation != null)
            {
                Float keyRotation = parseFloatOr(rotation, null);
                if(rotationKeys == null)
                    rotationKeys = new ArrayList<Keyframe>();
                rotationKeys.add(new Keyframe(timeValue, keyRotation, hasEaseIn, hasEaseOut));
            }
            if(alpha != null)
            {
                Float keyAlpha = parseFloatOr(alpha, null);
                if(alphaKeys == null)
                    alphaKeys = new ArrayList<Keyframe>();
                alphaKeys.add(new Keyframe(timeValue, keyAlpha, hasEaseIn, hasEaseOut));
            }
        }
    }

    /**
     * Set the text to display
     * @param value text or format
     */
    public void setText(String value)
    {
        if(type == ElementType.Text && value != null && !value.equals(""))
        {
            text = value;
            paint.setTextSize(baseValue);
        }
    }

    /**
     * Set text font
     * @param fontName replace typeface
     * @param fontStyle Typeface.NORMAL/BOLD ITALIC
     * @param letterSpacing letter spacing value
     */
    public void setFont(String fontName, Integer fontStyle, String letterSpacing)
    {
        if(type == ElementType.Text || type == ElementType.Emoji)
        {
            paint.setAntiAlias(true);
            if(fontStyle == null)
            {
                this.fontStyle = Typeface.NORMAL;
            }
            else
            {
                this.fontStyle = fontStyle;
            }

            if(fontName != null && config != null)
            {
                this.fontName = fontName;
                try
                {
                    String pathAsset = config.fontPaths.get(this.fontName); // typeFaces
                    if(context != null)
                    {
                        if (type == ElementType.Emoji) {
                            emojiPaint.setTypeface(Typeface.createFromAsset(context.getAssets(), pathAsset));
                        }
                        else {
                            paint.setTypeface(Typeface.createFromAsset(context.getAssets(), pathAsset));
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                if(type == ElementType.Emoji)
                {
                    emojiPaint.setTypeface(Typeface.create(Typeface.DEFAULT, this.fontStyle));
                }
                else {
                    paint.setTypeface(Typeface.create(Typeface.DEFAULT, this.fontStyle));
                }
            }
            // set letterSpacing (api21+)
            if(letterSpacing != null && !letterSpacing.equals(""))
            {
                float letterValue = parseFloatOr(letterSpacing, 0f);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    if(type == ElementType.Emoji)
                    {
                        emojiPaint.setLetterSpacing(letterValue);
                    }
                    else
                    {
                        paint.setLetterSpacing(letterValue);
                    }
                }
            }
        }

    }

    /**
     * Format message with device specific values
     * @param format text containing % tokens
     * @return formatted text
     */
    final String formatText(String format)
    {
        String formatted = format;

        Calendar cal = Calendar.getInstance();
        now.setTime(System.currentTimeMillis());

        // dateShort
        if(formatted.contains("%dateShort"))
        {
            DateFormat sdf = SimpleDateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
            sdf.setTimeZone(TimeZone.getDefault());
            formatted = formatted.replace("%dateShort", sdf.format(now));
        }
        // dateMedium
        if(formatted.contains("%dateMedium"))
        {
            DateFormat sdf = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
            sdf.setTimeZone(TimeZone.getDefault());
            formatted = formatted.replace("%dateMedium", sdf.format(now));
        }
        // dateLong
        if(formatted.contains("%dateLong"))
        {
            DateFormat sdf = SimpleDateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
            sdf.setTimeZone(TimeZone.getDefault());
            formatted = formatted.replace("%dateLong", sdf.format(now));
        }
        // dateFull
        if(formatted.contains("%dateFull"))
        {
            DateFormat sdf = SimpleDateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault());
            sdf.setTimeZone(TimeZone.getDefault());
            formatted = formatted.replace("%dateFull", sdf.format(now));
        }

        // timeShort
        if(formatted.contains("%timeShort"))
        {
            if(config.previewMode)
            {
                // The preview shows a fixed time string instead of the clock.
                formatted = "10:52";
            }
            else
            {
                // timer enabled?
                if(SurfaceThemeManager.getEnabled())
                {
                    String currentTimeFormat;
                    // 24h or 12h format
                    if (context != null)
                    {
                        // android.text.format.DateFormat follows the device 12 or 24 hour setting;
                        // without a context the locale's short time format is used.
                        currentTimeFormat = android.text.format.DateFormat.getTimeFormat(context).format(now);
                    }
                    else
                    {
                        DateFormat sdf = SimpleDateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
                        sdf.setTimeZone(TimeZone.getDefault());
                        currentTimeFormat = sdf.format(now);
                    }
                    formatted = formatted.replace("%timeShort", currentTimeFormat);
                } else
                {
                    formatted = "";
                }
            }
        }

        // 1 January timestamps remaining
        if(formatted.contains("%timeRemainingBeforeNewYear"))
        {
            // Replaces the whole string with the seconds left until the next year in the default
            // time zone, for example 86400 one day before; if the parse fails, 330 days in seconds
            // is used.
            long stampNewYear = parseDate((cal.get(Calendar.YEAR) + 1) + "0101000000");
            if(stampNewYear > 0)
            {
                formatted = String.valueOf(stampNewYear / 1000 - now.getTime() / 1000);
            }
            else
            {
                formatted = String.valueOf(330 * 24 * 3600);
            }
        }
        
        // Tokens that need resources or weather data are left as they are when there is no
        // context.
        if(context != null)
        {
            // slideSelectPhotos
            if(formatted.contains("%slideSelectPhotos"))
            {
                formatted = formatted.replace("%slideSelectPhotos", context.getString(R.string.slideSelectPhotos));
            }
            // temperature
            if(formatted.contains("%temperature"))
            {
                // Without weather and outside preview, the whole string is blanked, not just the
                // token.
                if (config != null && (SurfaceThemeManager.getWeatherEnabled() || config.previewMode))
                {
                    formatted = formatted.replace("%temperature", WeatherManager.getTemperatureText(context, config.previewMode));
                } else {
                    formatted = "";
                }
            }
            // city
            if(formatted.contains("%currentCity"))
            {
                if (config != null && (SurfaceThemeManager.getWeatherEnabled() || config.previewMode)) {
                    formatted = formatted.replace("%currentCity", WeatherManager.getCity(context, config.previewMode));
                } else {
                    formatted = "";
                }
            }
            // mainWeather
            if(formatted.contains("%mainWeather"))
            {
                if (config != null && (SurfaceThemeManager.getWeatherEnabled() || config.previewMode)) {
                    formatted = formatted.replace("%mainWeather", WeatherManager.getMainWeather(context, config.previewMode));
                } else {
                    formatted = "";
                }
            }
            // detailsWeather
            if(formatted.contains("%detailsWeather"))
            {
                if (config != null && (SurfaceThemeManager.getWeatherEnabled() || config.previewMode)) {
                    formatted = formatted.replace("%detailsWeather", WeatherManager.getDetailsWeather(context, config.previewMode));
                } else {
                    formatted = "";
                }
            }
        }
        // %s
        if(formatted.contains("%s"))
        {
            int second;
            if(config.previewMode)
            {
                second = 10;
            }
            else
            {
                second = cal.get(Calendar.SECOND);
            }
            // Seconds, minutes and hours from %s, %i, %h and %H are padded to two digits, so 7
            // becomes "07".
            if(second < 10)
            {
                formatted = formatted.replace("%s", "0" + String.valueOf(second));
            }
            else
            {
                formatted = formatted.replace("%s", String.valueOf(second));
            }
        }
        // %i
        if(formatted.contains("%i"))
        {
            int minute;
            if(config.previewMode)
            {
                minute = 52;
            }
            else
            {
                minute = cal.get(Calendar.MINUTE);
            }
            if(minute < 10)
            {
                formatted = formatted.replace("%i", "0" + String.valueOf(minute));
            }
            else
            {
                formatted = formatted.replace("%i", String.valueOf(minute));
            }
        }
        // %h
        if(formatted.contains("%h"))
        {
            int hour;
            if(config.previewMode)
            {
                hour = 10;
            }
            else
            {
                // Calendar.HOUR runs from 0 to 11, so noon and midnight give 0 for %h and %g.
                hour = cal.get(Calendar.HOUR);
            }
            if(hour < 10)
            {
                formatted = formatted.replace("%h", "0" + String.valueOf(hour));
            }
            else
            {
                formatted = formatted.replace("%h", String.valueOf(hour));
            }
        }
        // %H
        if(formatted.contains("%H"))
        {
            int hour;
            if(config.previewMode)
            {
                hour = 10;
            }
            else
            {
                hour = cal.get(Calendar.HOUR_OF_DAY);
            }
            if(hour < 10)
            {
                formatted = formatted.replace("%H", "0" + String.valueOf(hour));
            }
            else
            {
                formatted = formatted.replace("%H", String.valueOf(hour));
            }
        }
        // %g
        if(formatted.contains("%g"))
        {
            if(config.previewMode)
            {
                formatted = "10";
            }
            else
            {
                formatted = formatted.replace("%g", String.valueOf(cal.get(Calendar.HOUR)));
            }
        }
        // %G
        if(formatted.contains("%G"))
        {
            if(config.previewMode)
            {
                formatted = "10";
            }
            else
            {

                formatted = formatted.replace("%G", String.valueOf(cal.get(Calendar.HOUR_OF_DAY)));
            }
        }
        // %d
        if(formatted.contains("%d"))
        {
            // %d and %n both give the unpadded day of the month, while %j pads it to two digits.
            formatted = formatted.replace("%d", String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
        }
        // %j
        if(formatted.contains("%j"))
        {
            int day = cal.get(Calendar.DAY_OF_MONTH);
            if(day < 10)
            {
                formatted = formatted.replace("%j", "0" + String.valueOf(day));
            }
            else
            {
                formatted = formatted.replace("%j", String.valueOf(day));
            }
        }
        // %l
        if(formatted.contains("%l"))
        {
            formatted = formatted.replace("%l", cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()));
        }
        // %m
        if(formatted.contains("%m"))
        {
            int month = cal.get(Calendar.MONTH) + 1;
            if(month < 10)
            {
                formatted = formatted.replace("%m", "0" + String.valueOf(month));
            }
            else
            {
                formatted = formatted.replace("%m", String.valueOf(month));
            }
        }
        // %n
        if(formatted.contains("%n"))
        {
            formatted = formatted.replace("%n", String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
        }
        // %M
        if(formatted.contains("%M"))
        {
            formatted = formatted.replace("%M", cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()));
        }
        // %Y
        if(formatted.contains("%Y"))
        {
            formatted = formatted.replace("%Y", String.valueOf(cal.get(Calendar.YEAR)));
        }
        // %y
        if(formatted.contains("%y"))
        {
            // The year modulo 100 without padding, so a year ending in 05 gives "5".
            formatted = formatted.replace("%y", String.valueOf(cal.get(Calendar.YEAR) % 100));
        }

        return formatted;
    }

    /**
     * Parse string to timestamp according of the "yyyyMMddHHmmss" pattern
     * @param date in string notation with yyyyMMddHHmmss pattern
     * @return timestamp or 0 if fails
     */
    private long parseDate(String date)
    {
        long timestamp = 0;
        try
        {
            if(dateParser == null)
            {
                dateParser = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                dateParser.setTimeZone(TimeZone.getDefault());
            }
            now = dateParser.parse(date);
            timestamp = now.getTime();
            // restore current time
            now.setTime(System.currentTimeMillis());
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        return timestamp;
    }

    /**
     * Get the next line of the Fortune cookie
     * @return string saying
     */
    private String nextCookieLine()
    {
        // reload lines when missing or locale changed
        String currentLocale = Locale.getDefault().toString();
        if(cookieLines == null || !cookieLocale.equals(currentLocale))
        {
            // open the file for the current language (french or english)
            cookieLines = new ArrayList<String>();
            InputStream raw = null;
            BufferedReader reader;
            try
            {
                // parse lines in ArrayList
                String header = currentLocale.contains("fr") ? "fr" : "en";
                // Set before opening the asset, so a failed load leaves an empty list for this
                // locale and is not retried until the locale changes.
                cookieLocale = currentLocale;
                raw = context.getAssets().open("themes/fortune-cookie/list_cookieTheme_" + header + ".txt");
                reader = new BufferedReader(new InputStreamReader(raw));
                reader.mark(1);

                String line;
                while ((line = reader.readLine()) != null)
                {
                    cookieLines.add(line);
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                if(raw != null)
                {
                    try
                    {
                        raw.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }

            }
        }
        // check exists
        if(cookieLines != null && cookieLines.size() > 0)
        {
            // next phrase
            cookieIndex++;
            if(cookieIndex >= cookieLines.size())
            {
                cookieIndex = cookieLines.size() - 1;
            }
            // get phrase
            return cookieLines.get(cookieIndex);
        }
        // return default quote
        return "Yes you can!";
    }

    /**
     * Return random value for star group base on the date and birth sign
     * @param group random group (star group)
     */
    private float randomForStar(int group)
    {
        String birthSign = "defaut";
        if(config != null)
        {
            birthSign = SurfaceThemeManager.getBirthSign();
            if(birthSign.equals("") || birthSign.length() < 3)
            {
                birthSign = "defaut";
            }
        }
        // init random with seed
        if(random == null)
        {
            random = new Random();
        }
        // The generator is reseeded on every call, so the value depends only on day, month, year,
        // group and the first three characters of the birth sign. It stays stable across frames
        // and redraws. getNumericValue gives 0 to 9 for digits, 10 to 35 for letters and -1 for
        // other characters.
        Calendar cal = Calendar.getInstance();
        // seed from date, group and the first three birth sign characters
        random.setSeed((cal.get(Calendar.DAY_OF_MONTH) * (cal.get(Calendar.MONTH) + 1)) * (cal.get(Calendar.YEAR)) * (group * 777) * Character.getNumericValue(birthSign.charAt(0)) * Character.getNumericValue(birthSign.charAt(1)) * Character.getNumericValue(birthSign.charAt(2)) );
        return random.nextFloat();
    }
    // pair of floats
    class FloatPair
    {
        public Float x;
        public Float y;
        FloatPair(Float x, Float y)
        {
            this.x = x;
            this.y = y;
        }
        FloatPair(FloatPair copy)
        {
            this.x = copy.x;
            this.y = copy.y;
        }
    }

    /**
     * One key of a track: a time in seconds, a value pair and the two easing flags read by
     * applyKeyframes.
     */
    private class Keyframe
    {
        public Float time = null;
        public FloatPair value = new FloatPair(0f, 0f);
        public boolean easeIn = false;
        public boolean easeOut = false;

        Keyframe(Float time, FloatPair value, boolean easeIn, boolean easeOut)
        {
            this.time = time;
            this.value = value;
            this.easeIn = easeIn;
            this.easeOut = easeOut;
        }

        /**
         * Scalar form for rotation and alpha tracks: the value goes into x and y is set to 0.
         */
        Keyframe(Float time, Float value, boolean easeIn, boolean easeOut)
        {
            this.time = time;
            this.value = new FloatPair(value, 0f);
            this.easeIn = easeIn;
            this.easeOut = easeOut;
        }
    }
}
