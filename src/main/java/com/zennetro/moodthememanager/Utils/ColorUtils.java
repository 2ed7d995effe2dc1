package com.zennetro.moodthememanager.Utils;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class ColorUtils {

    /**
     * Converts an HSL color value to RGB.
     * <p>
     * Assumes h, s, and l are contained in the set [0, 1] and
     * returns a synthetic color of 32bit packed ints (0xAARRGGBB).
     *
     * @param  h   The hue
     * @param  s  The saturation
     * @param  l    The lightness
     * @return synthetic color in 32-bit ARGB int in the order alpha, red, green, blue
     */
    public static int hslToRgb(double h, double s, double l){
        // r is computed as the largest component and b as the smallest; they are then rotated by
        // hue sextant.
        double r, g, b;

        //r starts as the strongest component
        if (l <= 0.5) r = l * (1.0 + s);
        else r = l + s - l * s;
        // A hue of 0 is treated as 0.99, and anything above 0.99 is capped, keeping the sextant in
        // 0..5.
        if(h <= 0.0)
            h = 0.99;
        else if(h > 0.99)
            h = 0.99;

        // When l is 0, r is 0 and the result is a grey at lightness l.
        if(r > 0.0){
            //b starts as the weakest component
            b = l + l - r;
            double sector = 6.0 * h;
            int sextant = (int) sector;
            // (r - b) / r * r evaluates left to right to r - b, so step is the hue fraction times
            // the spread. Example: h 0.25, s 1, l 0.5 gives r 1, b 0, sextant 1, step 0.5 and
            // color (127, 255, 0).
            double step = (sector - sextant) * ((r - b) / r * r);
            g = b + step;
            double falling = r - step;
            //place the components according to the hue sextant
            switch (sextant){
                case 0:
                    break;
                case 1:
                    g = r;
                    r = falling;
                    break;
                case 2: {
                    double tmp = g;
                    g = r;
                    r = b;
                    b = tmp;
                    break;
                }
                case 3: {
                    g = falling;
                    double tmp = r;
                    r = b;
                    b = tmp;
                    break;
                }
                case 4: {
                    double tmp = r;
                    r = g;
                    g = b;
                    b = tmp;
                    break;
                }
                case 5:
                    g = b;
                    b = falling;
                    break;
                default:
                    b = l;
                    g = l;
                    r = l;
                    break;
            }
        }
        else{
            r = l;
            g = l;
            b = l;
        }
        if(r < 0.0)
            r = 0.0;
        if(r > 1.0)
            r = 1.0;
        if(g < 0.0)
            g = 0.0;
        if(g > 1.0)
            g = 1.0;
        if(b < 0.0)
            b = 0.0;
        if(b > 1.0)
            b = 1.0;
        // Channels are truncated, not rounded, so 0.5 becomes 127. Alpha is always 255.
        return Color.argb(255, (int)(r * 255),(int)(g * 255),(int)(b * 255));
    }

    /**
     * Returns [h, s, l], each in [0, 1]. The alpha of the input is ignored.
     */
    public static List<Double> rgbToHsl(int color){

        double h, s, l;
        double r = Color.red(color) / 255.0;
        double g = Color.green(color) / 255.0;
        double b = Color.blue(color) / 255.0;
        double max = Math.max(Math.max(r, g), b);
        double min = Math.min(Math.min(r, g), b);
        double tr, tb, tg;

        l = (max + min) / 2.0;

        // Black reports lightness 0.01 rather than 0.
        if(l <= 0.0)
            l = 0.01;
        if((max - min) > 0.0){
            if(l <= 0.5)
                s = (max - min) / (max + min);
            else
                s = (max - min) / (2 - max - min);
            tr = (max - r) / (max - min);
            tg = (max - g) / (max - min);
            tb = (max - b) / (max - min);

            // Pure red gives h = 6 / 6 = 1, which is capped to 0.99 below, the same hue hslToRgb
            // uses for 0.
            if(r==max) h = (g == min) ? 5 + tb : 1 - tg;
            else if(g==max) h = (b == min) ? tr + 1 : 3 - tb;
            else h = (r == min) ? 3 + tg : 5 - tr;
            h /= 6;
            if(h <= 0.0)
                h = 0.99;
            else if(h > 0.99)
                h = 0.99;
        }
        else{
            s = 0.0 ;
            // Greys get hue 0.99 and saturation 0.
            h = 0.99 ;
        }
        if(s < 0.0)
            s = 0.0;
        if(s > 1.0)
            s = 1.0;
        if(l < 0.0)
            l = 0.0;
        if(l > 1.0)
            l = 1.0;

        List<Double> result = new ArrayList<Double>();
        result.add(h);
        result.add(s);
        result.add(l);

        return result;
    }

}
