/*
 * Parses compact JSON descriptions of emoji animations into an object tree and evaluates animated
 * values. Every key is looked up short form first, then long form, through the four static lookup
 * helpers. AnimationData.parse builds the top level, reading graphic slots and, unless the data is
 * marked simple, a list of AnimationLayer objects. Each layer holds AnimationFrame objects whose
 * animatable properties are AnimatedValue instances. EmojiAnimation pairs a name and its numeric
 * hash with optional raw JSON and parsed AnimationData. AnimatedValue.interpolate turns progress
 * into a curve factor by a step, linear or cubic Bezier rule.
 */
package com.zennetro.moodthememanager.Utils;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmojiAnimation {

    /**
     * Derived from the name in setName and kept in step with it.
     */
    public int hash;
    private static boolean initialized = true;
    String name;

    int[] dimensions;
    int mode;
    JSONObject json;
    AnimationData animation;
    public int[] layout;

    private static final CharSequence openBracket = "[";
    private static final CharSequence closeBracket = "]";

    /**
     * Public flag meaning the static_emojis preference has already been read, not the preference
     * value itself.
     */
    public static boolean staticEmojis = false;
    private static boolean staticEmojisValue = false;
    private static int defaultValue = 1;

    /**
     * A character's index here is its digit value in the name hash: 'a' is 0, 'z' is 25, '0' is
     * 26, '9' is 35.
     */
    private static String alphabet = "abcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * The short tag wins when both are present; when neither is, the long-tag lookup throws
     * JSONException.
     */
    public static int getInt(JSONObject obj, String longTag, String tag) throws JSONException {
        return obj.has(tag) ? obj.getInt(tag) : obj.getInt(longTag);
    }

    public static String getString(JSONObject obj, String longTag, String tag) throws JSONException {
        return obj.has(tag) ? obj.getString(tag) : obj.getString(longTag);
    }

    /**
     * Unlike the getters this never throws, so it guards optional keys.
     */
    public static boolean hasKey(JSONObject obj, String longTag, String tag) {
        return obj.has(tag) || obj.has(longTag);
    }

    public static JSONArray getJSONArray(JSONObject obj, String longTag, String tag) throws JSONException {
        return obj.has(tag) ? obj.getJSONArray(tag) : obj.getJSONArray(longTag);
    }

    public EmojiAnimation(String name, int[] dimensions, String jsonString, AnimationData animation, int mode, int[] layout) {
        setName(name);
        this.dimensions = dimensions;
        // Null or malformed JSON leaves json null, so hasJson returns false; the parse error is
        // only printed.
        if (jsonString != null) {
            try {
                this.json = new JSONObject(jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
                this.json = null;
            }
        }
        this.animation = animation;
        this.mode = mode;
        this.layout = layout;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;

        // base-36 hash of the name, skipping underscores and characters outside the alphabet
        int hash = 0;
        int alphaLength = alphabet.length();

        // For example "ab_1": a gives 0, b gives 0×36+1 = 1, the underscore is skipped, and '1'
        // (index 27) gives 1×36+27 = 63. A name with six or more counted characters can exceed int
        // range and wrap silently, and a null name throws here.
        for (char c : name.toCharArray()) {
            if (c != '_') {
                int n = alphabet.indexOf(c);
                if (n >= 0) {
                    hash *= alphaLength;
                    hash += n;
                }
            }
        }
        this.hash = hash;
    }

    public boolean hasJson() {
        return json != null;
    }

    public AnimationData getAnimation() {
        return animation;
    }

    public void setAnimation(AnimationData animation) {
        this.animation = animation;
    }

    public boolean hasAnimation() { return animation != null; }

    public static StickerSpan createEmoji(String stickerPrefix, String name, Drawable drawable, int size) {
        // The emoji has no JSON and no animation, so hasJson and hasAnimation both return false
        // for it.
        EmojiAnimation emoji = new EmojiAnimation(name, null, null, null, 0, null);
        AnimatedStickerSpan entry = new AnimatedStickerSpan(drawable, "", 0, size, emoji);
        entry.stickerPrefix = stickerPrefix;
        return entry;
    }

    // reads the "static_emojis" preference once and caches it
    public static boolean useStaticEmojis(Context context) {
        boolean result;
        // A null context before the first read returns false without marking the preference as
        // read, so a later call with a context still reads it; once read, later preference changes
        // are not seen unless staticEmojis is set back to false.
        if (!staticEmojis && context != null) {
            staticEmojis = true;
            staticEmojisValue = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("static_emojis", false);
            result = staticEmojisValue;
        } else {
            result = staticEmojisValue;
        }
        return result;
    }

    /**
     * A graphic hash with its frame count, as filled by parseGfxSlots.
     */
    public static class GfxSlot {
        public String gfxHash;
        public int frameCount;
    }

    public static class AnimationData {

        public GfxSlot[] gfxSlots;
        public int startTimeMs = 0;
        public boolean simple;
        public boolean loop;
        public int cycleDurationMs;
        public int version;

        public AnimationLayer[] layers;
        public int mode;

        /**
         * "MS"/"a" and "ver"/"v" are required, and a missing one throws. startTimeMs stays 0
         * without "stFrMS"/"f".
         */
        public AnimationData(String txtJSON, int mode) throws JSONException {

            JSONObject root = new JSONObject(txtJSON);

            if (EmojiAnimation.hasKey(root, "stFrMS", "f")) {
                startTimeMs = EmojiAnimation.getInt(root, "stFrMS", "f");
            }

            gfxSlots = parseGfxSlots(root);
            // Both flags depend only on whether the key exists, not on its value: any "s" makes
            // the data simple, and any "nl" turns looping off.
            this.simple = EmojiAnimation.hasKey(root, "simple", "s");
            this.loop = !EmojiAnimation.hasKey(root, "noLoop", "nl");
            this.cycleDurationMs = EmojiAnimation.getInt(root, "MS", "a");
            this.version = EmojiAnimation.getInt(root, "ver", "v");

            if (mode != 1 && this.mode != 0) {
                this.mode = 0;
            } else {
                this.mode = mode;
            }

            // Simple data leaves layers null, so callers must check simple before reading layers.
            if (!this.simple) {
                JSONArray layers = EmojiAnimation.getJSONArray(root, "layers", "l");
                int n = layers.length();

                this.layers = new AnimationLayer[n];

                for (int i = 0; i < n; i++)
                {
                    // Layers are parsed in order; a JSONException from any layer aborts the whole
                    // AnimationData.
                    JSONObject layer = layers.getJSONObject(i);
                    this.layers[i] = new AnimationLayer(layer);
                }
            }
        }

        @Override
        public String toString() {
            return "";
        }

        public static AnimationData parse(String data, int mode) {
            AnimationData animation = null;
            // Returns null for null or empty input, for malformed JSON and for a missing required
            // key, logging the parse error at debug level.
            if (!TextUtils.isEmpty(data)) {
                try {
                    animation = new AnimationData(data, mode);

                } catch (JSONException e) {
                    Log.d("AnimationParsing", "exception:" + e.getMessage());
                }
            }
            return animation;
        }

        public static GfxSlot[] parseGfxSlots(JSONObject root) throws JSONException
        {
            if (root != null) {
                // Counts consecutive h_0, h_1, … keys and stops at the first gap, so h_0, h_1 and
                // h_3 yield two slots.
                int count = 0;
                while (true) {
                    String key = "h_" + count;

                    if (!hasKey(root, key, key)) {
                        break;
                    }
                    count++;
                }
                GfxSlot[] slots = null;

                // Shared frame count for numbered slots without their own c_i key; 1 when "c" is
                // absent.
                int frameCount = hasKey(root, "frameCount", "c") ? EmojiAnimation.getInt(root, "frameCount", "c") : 1;

                // No numbered slots: one slot from "h" or "hashGfx", which is required. Its
                // frameCount stays 0 when "c" is absent, whereas numbered slots fall back to 1.
                if (count == 0) {
                    slots = new GfxSlot[1];
                    slots[0] = new GfxSlot();
                    slots[0].gfxHash = EmojiAnimation.getString(root, "hashGfx", "h");

                    if (hasKey(root, "frameCount", "c")) {
                        slots[0].frameCount = EmojiAnimation.getInt(root, "frameCount", "c");
                    }
                } else {
                    // Example: {"h_0":"x","h_1":"y","c_1":4,"c":2} gives slot x with 2 frames and
                    // slot y with 4.
                    slots = new GfxSlot[count];
                    for (int i = 0; i < slots.length; i++) {
                        slots[i] = new GfxSlot();

                        String key = "h_" + i;

                        slots[i].gfxHash = EmojiAnimation.getString(root, key, key);

                        key = "c_" + i;

                        if (hasKey(root, key, key)) {
                            slots[i].frameCount = EmojiAnimation.getInt(root, key, key);

                        } else {
                            slots[i].frameCount = frameCount;
                        }
                    }
                }
                return slots;
            }
            return null;
        }
    }

    public static class AnimationLayer {
        public AnimationFrame[] frames;
        /**
         * -1 when the layer has no "layerP" key.
         */
        public int parentLayer = -1;
        public String tag = null;
        public int timeMultiplier = -1;
        /**
         * Bit flags combined in flagsOpt; FLAG_ALL is 1|2|4|8|16 = 31.
         */
        public static int FLAG_CONSTANT_COLOR = 1;
        public static int FLAG_CONSTANT_SCALE = 2;
        public static int FLAG_CONSTANT_ALPHA = 4;
        public static int FLAG_CONSTANT_TRANSLATE = 8;
        public static int FLAG_CONSTANT_PIVOT = 16;

        public static int FLAG_ALL = FLAG_CONSTANT_COLOR | FLAG_CONSTANT_SCALE | FLAG_CONSTANT_ALPHA | FLAG_CONSTANT_TRANSLATE | FLAG_CONSTANT_PIVOT;

        public int flagsOpt = 0;

        public AnimationLayer(JSONObject layer) throws JSONException {
            // "frames" has no short form and is required; a layer without it throws and aborts the
            // whole AnimationData.
            JSONArray frames = layer.getJSONArray("frames");
            int frameNb = frames.length();

            this.frames = new AnimationFrame[frameNb];

            if (layer.has("layerP"))
                this.parentLayer = layer.getInt("layerP");

            if (layer.has("tag"))
                this.tag = layer.getString("tag");

            if (layer.has("tm"))
                this.timeMultiplier = layer.getInt("tm");

            if (layer.has("flags_opt"))
                this.flagsOpt = layer.getInt("flags_opt");

            for (int i = 0; i < frameNb; i++) {
                JSONObject frame = frames.getJSONObject(i);
                this.frames[i] = new AnimationFrame(frame);
                // Each frame after the first is linked to the one before it, which is already
                // built because frames are parsed in order.
                if (i > 0)
                    this.frames[i].linkPrevious(this.frames[i - 1]);
            }
        }
    }

    public static class AnimationFrame {

        /**
         * Defaults are public and static, so changing one affects every frame parsed afterwards.
         */
        public static float defaultColor = 1;
        public static float defaultScaleX = 1;

        public static float defaultAlpha = 1;
        public static float defaultRotation = 0;
        public static float defaultTranslateX = 0;
        public static float defaultTranslateY = 0;
        public static float defaultHotSpotX = 0.5f;
        public static float defaultHotSpotY = 0.5f;

        public int imageId = 0;
        public int durationMs;
        public int strip;

        public Boolean blank;
        public Boolean flipH;
        public Boolean flipV;

        public Boolean iUV;
        public RectF uv;
        public Boolean fadeGfx = false;
        public Boolean antiAlias = false;
        public int dispType = 0;

        public int loopDelta = -1;
        public int loopTimes = 1;
        public Boolean loopPingPong = false;

        public AnimatedValue scaleX;
        public AnimatedValue scaleY;
        public AnimatedValue alpha;
        public AnimatedValue rotation;
        public AnimatedValue translateX;
        public AnimatedValue translateY;
        public AnimatedValue hotSpotX;
        public AnimatedValue hotSpotY;

        public AnimatedValue colorR;
        public AnimatedValue colorG;
        public AnimatedValue colorB;

        public void linkPrevious(AnimationFrame previous) {
        }

        public AnimationFrame(JSONObject frame) {

            // Every failure inside this block is caught and logged, so a frame missing "a"/"MS" or
            // "b"/"strip" comes back partly filled: fields after the failing lookup keep their
            // initial values, with blank, flipH, flipV, iUV and the AnimatedValue fields left
            // null.
            try {
                this.durationMs = getInt(frame, "MS", "a");
                this.strip = getInt(frame, "strip", "b");

                if (hasKey(frame, "Img", "A"))
                    this.imageId = getInt(frame, "Img", "A");

                // These flags are true whenever the key exists, whatever its value.
                this.blank = hasKey(frame, "blank", "c");
                this.flipH = hasKey(frame, "flipH", "d");
                this.flipV = hasKey(frame, "flipV", "e");

                this.iUV = hasKey(frame, "iUV", "g");
                this.fadeGfx = hasKey(frame, "fadeGfx", "h");

                // Full texture area by default; the UV array is left, top, width, height, so
                // [0.25, 0, 0.5, 1] gives right 0.75 and bottom 1.
                this.uv = new RectF(0, 0, 1, 1);

                if (hasKey(frame, "UV", "k")) {
                    JSONArray uv = getJSONArray(frame, "UV", "k");
                    this.uv.left = (float) uv.getDouble(0);
                    this.uv.top = (float) uv.getDouble(1);

                    this.uv.right = this.uv.left + (float) uv.getDouble(2);
                    this.uv.bottom = this.uv.top + (float) uv.getDouble(3);
                }

                if (hasKey(frame, "LoopDelta", "i")) {
                    this.loopDelta = getInt(frame, "LoopDelta", "i");
                    // Once LoopDelta is present, LoopNbTimes is required; without it the lookup
                    // throws and the remaining fields are not parsed.
                    this.loopTimes = getInt(frame, "LoopNbTimes", "j");
                    this.loopPingPong = hasKey(frame, "LoopPP", "f");
                }

                if (hasKey(frame, "dispType", "m"))
                    this.dispType = getInt(frame, "dispType", "m");

                if (hasKey(frame, "AA", "l"))
                    this.antiAlias = true;

                // Each property takes the class default unless its key holds an object; a
                // non-object value there throws and ends parsing of this frame.
                this.scaleX = new AnimatedValue(frame, defaultScaleX, "scaleX", "n");
                this.scaleY = new AnimatedValue(frame, defaultScaleX, "scaleY", "o");
                this.alpha = new AnimatedValue(frame, defaultAlpha, "alpha", "p");
                this.rotation = new AnimatedValue(frame, defaultRotation, "rotDeg", "q");
                this.translateX = new AnimatedValue(frame, defaultTranslateX, "TrX", "r");
                this.translateY = new AnimatedValue(frame, defaultTranslateY, "TrY", "s");
                this.hotSpotX = new AnimatedValue(frame, defaultHotSpotX, "HSpotX", "t");
                this.hotSpotY = new AnimatedValue(frame, defaultHotSpotY, "HSpotY", "u");
                this.colorR = new AnimatedValue(frame, defaultColor, "cR", "v");
                this.colorG = new AnimatedValue(frame, defaultColor, "cG", "w");
                this.colorB = new AnimatedValue(frame, defaultColor, "cB", "x");
            } catch (Exception e) {
                Log.e("EmojiParseError",e.getMessage());
            }
        }
    }

    public static class AnimatedValue {

        public enum InterpolationType {eLinearInterpolation, eNoInterpolation, eBezierInterpolation}

        /**
         * Used by reset, so values without an interpolation code read as linear.
         */
        static InterpolationType defaultInterpolation = InterpolationType.eLinearInterpolation;

        private InterpolationType interpolationType;
        private float value;
        private Boolean clamp;
        private float[] controlPoints;
        private int controlCount;

        public void reset()
        {
        interpolationType = defaultInterpolation;
        controlCount = 0;
        clamp = false;
        }

        /**
         * Reads an optional object under the short or long name. Inside it, "b"/"intType" selects
         * the rule (0 linear, 1 none, 2 Bezier; other codes keep linear) and "a"/"val" sets the
         * value; short keys win.
         */
        public AnimatedValue(JSONObject frame, float defaultValue, String longName, String shortName) throws JSONException {
            reset();
            value = defaultValue;
            JSONObject animValue = null;

            if (frame.has(shortName)) animValue = frame.getJSONObject(shortName);
            else {
                if (frame.has(longName))
                    animValue = frame.getJSONObject(longName);
            }

            if (animValue != null) {

                int interpolationType = 0;

                if (animValue.has("b"))
                    interpolationType = animValue.getInt("b");
                else {
                    if (animValue.has("intType"))
                        interpolationType = animValue.getInt("intType");
                }

                if (interpolationType == 0)
                    this.interpolationType = InterpolationType.eLinearInterpolation;
                else if (interpolationType == 1)
                    this.interpolationType = InterpolationType.eNoInterpolation;
                else if (interpolationType == 2)
                    this.interpolationType = InterpolationType.eBezierInterpolation;

                if (animValue.has("a")) this.value = (float) animValue.getDouble("a");
                else {
                    if (animValue.has("val"))
                        this.value = (float) animValue.getDouble("val");
                }
                if (this.interpolationType == InterpolationType.eBezierInterpolation) {

                    // Clamping is on whenever "c" or "clamp" exists, regardless of its value.
                    if (animValue.has("c")) this.clamp = animValue.has("c");
                    else {
                        if (animValue.has("clamp")) this.clamp = animValue.has("clamp");
                    }

                    controlCount = 2;
                    controlPoints = new float[controlCount];
                    JSONArray points;

                    // Without "d" the "CtrplPt" array is required; control points are copied only
                    // when exactly two are given, otherwise both stay 0.
                    if (animValue.has("d")) points = animValue.getJSONArray("d");
                    else {
                        points = animValue.getJSONArray("CtrplPt");
                    }

                    if (points.length() == controlCount) {

                        for (int i = 0; i < controlCount; i++)
                            this.controlPoints[i] = (float) points.getDouble(i);
                    }
                }
            }
        }

        public float getValue() { return this.value; }

        /**
         * Maps progress x to a curve factor: no interpolation always gives 1, linear returns x
         * unchanged, and Bezier evaluates the curve, clamped to [0, 1] when clamp is set.
         */
        public float interpolate(float x) {

            float result;

            switch (interpolationType) {
                default:
                case eNoInterpolation:
                    result = 1;
                    break;
                case eLinearInterpolation:
                    result = x;
                    break;
                case eBezierInterpolation:
                    float y = bezier(x, this.controlPoints);
                    result = clamp ? Math.min(Math.max(y, 0), 1) : y;
                    break;
            }

            return result;
        }

        // cubic Bezier from 0 to 1 with the two inner control points
        public float bezier(float t, float[] points) {
            // With t = 0.5 and points {0, 1}: 0.125 + 0 + 1×3×0.25×0.5 = 0.5. The first point
            // multiplies 3t(1−t)², the second 3t²(1−t).
            float squared = (float) Math.pow(t, 2);
            return squared * t
                    + (points[0] * 3 * t * (squared - 2 * t + 1)
                    + points[1] * 3 * squared * (1 - t));
        }
    }
}
