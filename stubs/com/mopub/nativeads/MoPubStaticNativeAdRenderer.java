// Stand-in for the native-ad network's renderer: keeps the ad row's view binder; no ad is rendered.
package com.mopub.nativeads;

public class MoPubStaticNativeAdRenderer
{
    final ViewBinder viewBinder;

    public MoPubStaticNativeAdRenderer(ViewBinder viewBinder)
    {
        this.viewBinder = viewBinder;
    }
}
