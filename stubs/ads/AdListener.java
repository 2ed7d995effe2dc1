// Stand-in for an ad network's ad listener: what an interstitial ad reports.
package ads;

public interface AdListener
{
    void onAdLoaded();

    void onAdClosed();
}
