// Stand-in for an ad network's interstitial: no network is reachable, so nothing loads and
// nothing shows, and showAd runs its action at once.
package wsmr.music.ghanagospel;

import android.app.Activity;

public class StandInInterstitial extends InterstitialHelperBase {
    @Override
    protected boolean preload(Activity ctx) {
        return false;
    }

    @Override
    protected boolean isLoaded() {
        return false;
    }

    @Override
    protected boolean show(Activity ctx) {
        return false;
    }

    @Override
    protected ShowTiming getShowTiming() {
        return ShowTiming.RUN_AFTER_SHOWING;
    }
}
