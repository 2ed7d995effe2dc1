/*
 * Checks that each theme row in the main list shows a preview: a theme without a bundled image
 * gets one drawn by the theme engine, and a theme with one shows that image. The test installs the
 * companion at the minimum supported version, starts MainActivity and takes the list from the
 * pager's first page. It then polls the rows until each wanted preview has loaded and samples its
 * pixels.
 */
package com.zennetro.moodthememanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ListView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.zennetro.moodthememanager.Utils.AppUtils;
import com.zennetro.moodthememanager.views.ThemeItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemeRowPreviewTest
{
    /**
     * Polls up to 100 rounds and settles 50 ms before each, since previews load after the rows
     * appear. It returns the image of the first visible row of that folder whose image is set,
     * taking the bitmap from either Glide's drawable or a plain BitmapDrawable, and fails the test
     * if none shows up.
     */
    private static Bitmap preview(ListView list, String folder) throws Exception
    {
        for (int i = 0; i < 100; i++)
        {
            AppTestSupport.settle(50);
            for (int c = 0; c < list.getChildCount(); c++)
            {
                ThemeItemView row = (ThemeItemView) list.getChildAt(c);
                Drawable d = row.previewImage.getDrawable();
                if (row.getData().getFolder().equals(folder) && d != null)
                    return d instanceof GlideBitmapDrawable ? ((GlideBitmapDrawable) d).getBitmap() : ((BitmapDrawable) d).getBitmap();
            }
        }
        throw new AssertionError("no preview for " + folder);
    }

    @Test
    public void rowsShowTheBundledOrTheEngineDrawnPreview() throws Exception
    {
        AppTestSupport.installCompanion(AppUtils.minMoodVersion);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) main.pagerAdapter.getItem(0).getView().findViewById(R.id.listview);

        // orbit ships no preview.jpg: the engine draws it, info band on top, theme below
        Bitmap drawn = preview(list, "orbit");
        assertEquals(816, drawn.getWidth());
        assertEquals(256, drawn.getHeight());
        // (408, 20) is the horizontal middle of the 816-wide image near its top, inside the info
        // band; (4, 250) is the lower left corner, inside the theme.
        assertEquals(Color.rgb(20, 24, 48), drawn.getPixel(408, 20));
        assertEquals(Color.rgb(40, 60, 140), drawn.getPixel(4, 250));
        // sunrise shows its preview.jpg: orange with a yellow sun in the middle
        Bitmap bundled = preview(list, "sunrise");
        assertNotNull(bundled);
        int edge = bundled.getPixel(2, bundled.getHeight() / 2);
        // The sun is sampled at the horizontal centre, 19/32 of the way down, and the edge at
        // mid-height two pixels from the left.
        int sun = bundled.getPixel(bundled.getWidth() / 2, bundled.getHeight() * 19 / 32);
        assertTrue(Color.red(edge) > 220 && Math.abs(Color.green(edge) - 150) < 30 && Color.blue(edge) < 100);
        assertTrue(Color.red(sun) > 220 && Color.green(sun) > 190);
    }
}
