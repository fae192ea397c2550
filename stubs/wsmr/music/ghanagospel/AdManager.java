// Stand-in for the ad network's content ads: no ad network is reachable here, so no ad loads and
// the ad layout stays hidden.
package wsmr.music.ghanagospel;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdManager {
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void notifyRestart() {
    }
}
