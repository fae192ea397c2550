// Stand-in for the ad network's interstitial event tracking: there is no network to report to.
package wsmr.music.ghanagospel;

public class InterstitialTracker {
    public static void onInterstitialEvent() {
    }
}
