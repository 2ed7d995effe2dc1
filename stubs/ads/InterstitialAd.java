// Stand-in for an ad network's interstitial (full-screen) ad: it loads a blank ad and shows it full screen;
// the ad closes when the user closes it (back), and then reports onAdClosed.
package ads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class InterstitialAd
{
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private boolean loaded = false;

    /** @param context the activity the ad is shown over */
    public InterstitialAd(Context context)
    {
        this.context = context;
    }

    public void setAdListener(AdListener listener)
    {
        this.listener = listener;
    }

    /** Loads a blank ad; the listener hears onAdLoaded on the main thread */
    public void loadAd()
    {
        // In this stub a load takes no request and never fails: onAdLoaded always arrives once the
        // main looper runs this post, while a real ad network's load can fail.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                loaded = true;
                if(listener != null)
                    listener.onAdLoaded();
            }
        });
    }

    public boolean isLoaded()
    {
        return loaded;
    }

    /** Shows the loaded ad full screen; once the user closes it, the listener hears onAdClosed */
    public void show()
    {
        if(!loaded)
            return;
        loaded = false;
        Dialog ad = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        View blank = new View(context);
        blank.setBackgroundColor(Color.BLACK);
        ad.setContentView(blank);
        ad.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                if(listener != null)
                    listener.onAdClosed();
            }
        });
        ad.show();
    }
}
