/*
 * A list row for one theme, showing a preview image, title, feature icons, a status banner and a
 * 'New' tag. setData stores the ThemeInfo and updates the feature icons, and updateBanner derives
 * the banner and button text from the same data. Previews are drawn into previewImage by Glide or
 * by a background ThemeLoadTask, then faded in by a shared ValueAnimator. fadeIn creates that
 * animator and both preview paths call start on it, so fadeIn must run first. loadTheme cancels
 * any earlier task before starting a new one on the tertiary thread pool.
 */
package com.zennetro.moodthememanager.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zennetro.moodthememanager.FontViews.FontTextView;
import com.zennetro.moodthememanager.R;
import com.zennetro.moodthememanager.Utils.SurfaceThemeManager;
import com.zennetro.moodthememanager.Utils.ViewHelper;
import com.zennetro.moodthememanager.Utils.threading.ThreadPools;
import com.zennetro.moodthememanager.model.ThemeInfo;

public class ThemeItemView extends RelativeLayout
{
    /**
     * loadTheme sets this to the requested path, and setPreviewWithPath resets it to empty.
     */
    public String currentPath = "";
    public ImageView previewImage;
    private FontTextView title;
    private View banner;
    private TextView bannerText;
    private TextView ctaText;
    private AsyncTask<Void,Void,Void> loadTask;

    /**
     * Written by ThemeLoadTask on a background thread and set back to null when the task finishes.
     * loadTheme reads it on the UI thread.
     */
    SurfaceThemeManager loader;

    private ImageView icon1, icon2, icon3, icon4, icon5, icon6, icon7, icon8, purchasedIcon;
    private String previewPath;
    private ThemeInfo data;
    /**
     * Created lazily by fadeIn and then reused for every later preview on this row.
     */
    ValueAnimator fadeAnimator = null;

    public ThemeItemView(Context context)
    {
        super(context);
        initViews(context);
    }

    public void setData(ThemeInfo data)
    {
        this.data = data;
        bindIcons();
    }

    private void initViews(Context context)
    {
        inflate(context, R.layout.item_theme, this);
        previewImage = findViewById(R.id.preview_image);
        title = findViewById(R.id.infos_title);
        previewPath = "";
        icon1 = findViewById(R.id.icon01);
        icon2 = findViewById(R.id.icon02);
        icon3 = findViewById(R.id.icon03);
        icon4 = findViewById(R.id.icon04);
        icon5 = findViewById(R.id.icon05);
        icon6 = findViewById(R.id.icon06);
        icon7 = findViewById(R.id.icon07);
        icon8 = findViewById(R.id.icon08);
        purchasedIcon = findViewById(R.id.purchased);
        banner = findViewById(R.id.banner);
        bannerText = findViewById(R.id.banner_text);
        ctaText = findViewById(R.id.cta);
    }

    /* Reset the fade in animation to its start */
    public void fadeIn()
    {
        if (fadeAnimator == null)
        {
            // Runs from 0 to 1 over 200 ms at a linear rate. ThemeAlphaListener applies each value
            // to previewImage's alpha.
            fadeAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
            fadeAnimator.setDuration(200);
            fadeAnimator.setInterpolator(new LinearInterpolator());
            fadeAnimator.addUpdateListener(new ThemeAlphaListener(this));
        }
        // Cancelling and seeking to time 0 sets the alpha back to 0 at once, so the next start
        // fades in from invisible.
        fadeAnimator.cancel();
        fadeAnimator.setCurrentPlayTime(0);
    }

    public void setPreviewWithPath(String path)
    {
        try
        {
            previewPath = path;
            // The disk cache is disabled and Glide's own animation is off, so the alpha animator
            // is the only fade.
            Glide.with(getContext()).load(previewPath).diskCacheStrategy(DiskCacheStrategy.NONE).dontAnimate().into(previewImage);
            currentPath = "";
            // An empty path starts no fade. A null path fails at equals, and the catch below
            // handles it.
            if(!path.equals(""))
            {
                fadeAnimator.start();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void bindIcons()
    {
        // icon1 shows only for KIND_STANDARD themes; icon5 and icon6 are never changed here.
        ViewHelper.setVisible(icon1, (data.getKind() == ThemeInfo.KIND_STANDARD));
        ViewHelper.setVisible(icon2, data.isTimeFlag());
        ViewHelper.setVisible(icon3, data.isCalendarFlag());
        ViewHelper.setVisible(icon4, data.isWeatherFlag());
        ViewHelper.setVisible(icon7, data.isHoroscopeFlag());
        ViewHelper.setVisible(icon8, data.isGameFlag());
    }

    public ThemeInfo getData()
    {
        return data;
    }

    public void setNameToDisplay(String name)
    {
        title.setText(name);
    }

    public void setAsPurchased(Boolean purchased)
    {
    }

    public void updateBanner()
    {
        // Reset on every call so a reused row does not keep the configure label from an earlier
        // selected theme.
        ctaText.setText(R.string.preview);

        // Banner priority: selected, then coming soon, then purchased, then owned, free or all
        // unlocked. The first match wins, and no match hides the banner.
        if (data.isSelected())
        {
            banner.setVisibility(VISIBLE);
            bannerText.setText(R.string.current);
            bannerText.setBackgroundColor(getResources().getColor(R.color.current_banner));
            // Only the selected theme changes the button to configure.
            ctaText.setText(R.string.configure);
        }
        else if (data.isComingSoon())
        {
            banner.setVisibility(VISIBLE);
            bannerText.setText(R.string.coming_soon);
            bannerText.setBackgroundColor(getResources().getColor(R.color.comingsoon_banner));
        }
        else if (data.purchased)
        {
            banner.setVisibility(VISIBLE);
            bannerText.setText(R.string.purchased);
            bannerText.setBackgroundColor(getResources().getColor(R.color.purchased_banner));
        }
        else if (data.isOwned() || data.isFree() || ThemeInfo.allUnlocked)
        {
            banner.setVisibility(VISIBLE);
            bannerText.setText(R.string.free);
            bannerText.setBackgroundColor(getResources().getColor(R.color.free_banner));
        }
        else
        {
            banner.setVisibility(GONE);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        Log.d("ThemeItem", "onDetachedFromWindow");
        if(previewImage != null)
        {
            // Cancels any pending Glide load into previewImage and releases its image when the row
            // leaves the window.
            Glide.clear(previewImage);
        }
        super.onDetachedFromWindow();
    }

    /* Permits to show the 'New' tag */
    public void setAsNew(Boolean b)
    {
        if(b)
        {
            findViewById(R.id.new_tag).setVisibility(VISIBLE);
        }
        else
        {
            // INVISIBLE keeps the tag's space in the layout, unlike GONE.
            findViewById(R.id.new_tag).setVisibility(INVISIBLE);
        }
    }

    /** Instantiate a SurfaceThemeMangager to load a new mood, but canceling any current loading
     */
    public void loadTheme(Context c, String path)
    {

        // Stops the previous task, then marks any loader still held from it with skipPreview
        // before a new one replaces it.
        cancelLoad();
        if (loader != null) {
            loader.skipPreview = true;
        }
        currentPath = path;
        // This view is passed both as the owner whose fields the task updates and as the item view
        // given to SurfaceThemeManager.
        loadTask = new ThemeLoadTask(this, c, path, this );

        // Runs on the tertiary pool rather than AsyncTask's default executor.
        loadTask.executeOnExecutor(ThreadPools.getTertiaryExecutor());
    }


    /**
     * Cancel a loading operation
     */
    public void cancelLoad()
    {
        if(loadTask != null)
        {
            // cancel(true) can interrupt the running work, and a cancelled task never reaches
            // onPostExecute, so it starts no fade.
            loadTask.cancel(true);
        }
    }
}
