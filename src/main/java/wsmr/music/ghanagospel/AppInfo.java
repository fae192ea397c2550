package wsmr.music.ghanagospel;

import android.content.Context;

public final class AppInfo {
    private AppInfo() {
    }

    /**
     * The app's name; every colour scheme of this app has the same one.
     */
    public static String getAppName(Context context, int colorIndex) {
        // colorIndex does not change the name.
        return context.getString(R.string.app_name);
    }

    /**
     * This app has a single colour scheme.
     */
    public static int getColorIndex(Context context) {
        // Always 0, the one scheme.
        return 0;
    }
}
