package wsmr.music.ghanagospel;

import android.app.Activity;

public final class LifecycleHooks {
    /**
     * Only static hooks, so it is never instantiated.
     */
    private LifecycleHooks() {
    }

    /**
     * Where app-wide services hear that a screen stopped; this build has none that listen.
     */
    public static void onActivityStopped(Activity activity) {
    }
}
