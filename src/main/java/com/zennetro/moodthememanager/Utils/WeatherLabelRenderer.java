/*
 * Decides which animation layers of a theme element are drawn and draws text layers. For the earth
 * theme, it shows or hides weather layers based on the current weather icon code. Layers tagged
 * DR[ or R[ get the element's formatted text, centred in the layer's rectangle.
 */
package com.zennetro.moodthememanager.Utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

class WeatherLabelRenderer implements AnimatedStickerSpan.SpanRenderListener
{
    final ThemeElement element;

    WeatherLabelRenderer(ThemeElement element)
    {
        this.element = element;
    }


    @Override
    public boolean shouldDrawPart(EmojiAnimation.AnimationLayer info)
    {
        // Layers tagged DR[ are always refused here, before any theme check.
        if (info.tag != null && info.tag.startsWith("DR["))
            return false;
        else if(element.config != null && element.config.getThemeFolder().equals("earth")
                && info.tag != null && element.context != null)
        {
            // Only the earth theme filters by weather. With weather on and a nonzero weather
            // id, each weather layer shows only for matching icon codes. Otherwise rain, thunder,
            // snow, cloud_d and mist are hidden and cloud_n stays.
            if (SurfaceThemeManager.getWeatherEnabled()
                    && WeatherManager.getWeatherId(element.context,
                    element.config.previewMode) != 0)
            {
                // Each branch below lists the tags hidden for one icon prefix. For example, icon
                // "10…" hides thunder, snow, cloud_d and mist, leaving rain and cloud_n. Icon
                // "01…" hides every tagged layer. An empty icon is treated like "02" or "03".
                String iconName = WeatherManager.getIcon(element.context, element.config.previewMode);
                //Hide layers that don't match the current weather icon
                if (iconName.startsWith("01") ||
                        ((info.tag.equals("rain") || info.tag.equals("thunder") || info.tag.equals("snow")
                                || info.tag.equals("cloud_d") || info.tag.equals("mist")) &&
                                (iconName.startsWith("02") || iconName.startsWith("03")
                                        || iconName.equals("")))
                        ||((info.tag.equals("rain") || info.tag.equals("thunder")
                        || info.tag.equals("snow") || info.tag.equals("cloud_n")
                        || info.tag.equals("mist"))
                                && iconName.startsWith("04"))
                        || ((info.tag.equals("thunder")|| info.tag.equals("snow") || info.tag.equals("cloud_n")
                        || info.tag.equals("mist")) && iconName.startsWith("09"))
                        || ((info.tag.equals("thunder") || info.tag.equals("snow") || info.tag.equals("cloud_d")
                        || info.tag.equals("mist")) && iconName.startsWith("10"))
                        || ((info.tag.equals("rain") || info.tag.equals("snow")|| info.tag.equals("cloud_n")
                        || info.tag.equals("mist")) && iconName.startsWith("11"))
                        || ((info.tag.equals("rain") || info.tag.equals("thunder") || info.tag.equals("cloud_n")
                        || info.tag.equals("mist")) && iconName.startsWith("13"))
                        || ((info.tag.equals("rain")|| info.tag.equals("thunder") || info.tag.equals("snow")
                        || info.tag.equals("cloud_d") || info.tag.equals("cloud_n")) && iconName.startsWith("50")))
                    return false;
            }
            else if(info.tag.equals("rain") || info.tag.equals("thunder") || info.tag.equals("snow")
                                || info.tag.equals("cloud_d") || info.tag.equals("mist"))
                return false;
        }
        // Untagged layers and layers in any theme other than earth are always drawn.
        return true;

    }

    @Override
    public void onDrawPart(Canvas canvas, EmojiAnimation.AnimationLayer info, Rect destinationRect, Paint paint)
    {
        String tag;
        if (info.tag != null && (info.tag.startsWith("DR[") || info.tag.startsWith("R[")))
        {
            // The key is the text between the first "[" and the first "]", so "R[temp]" gives
            // "temp".
            tag = info.tag.substring(info.tag.indexOf("[") + 1, info.tag.indexOf("]"));
            String text = element.formatText(tag);
            element.emojiPaint.setColor(element.getTextColor());
            // Text height follows the layer rectangle, so the label scales with the layer.
            element.emojiPaint.setTextSize(destinationRect.height());
            element.emojiPaint.setAntiAlias(true);
            Rect bound = new Rect();
            element.emojiPaint.getTextBounds(text, 0, text.length(), bound);
            // Horizontal centring subtracts half the text width from the rectangle's midpoint.
            // bound.top is negative above the baseline, so subtracting half of it moves the
            // baseline down. For example, top 100, height 40 and bound.top -28 give a baseline of
            // 100 + 20 + 14 = 134.
            canvas.drawText(text, destinationRect.left + (destinationRect.width() / 2.0f) - (bound.width() / 2.0f),
                    destinationRect.top + destinationRect.height() / 2f - bound.top / 2f, element.emojiPaint);
        }

    }
}
