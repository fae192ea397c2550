package wsmr.music.ghanagospel;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Opens store pages. Amazon devices use the Amazon store; Huawei devices, which have no Google
 * Play, use AppGallery; all others use Google Play.
 */
public final class MarketLinks {
    private MarketLinks() {
    }

    public static boolean isAmazonMarket() {
        // Compared ignoring case, so "amazon" matches too.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isAlternateMarket() {
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The Amazon store's app id of a "details?id=..." sublink, "android?p=" and the package, else
     * "".
     */
    public static String extractAppId(String sublink) {
        String packageName = extractPackageName(sublink);
        // "details?id=com.example.app&hl=en" gives "android?p=com.example.app".
        return packageName.length() > 0 ? "android?p=" + packageName : "";
    }

    /**
     * The package of a "details?id=..." sublink, else "".
     */
    private static String extractPackageName(String sublink) {
        if (sublink != null && sublink.startsWith("details?")) {
            // Parameters are split on "&" and the first "id=" wins; its value is taken as is, not
            // URL-decoded.
            for (String parameter : sublink.substring("details?".length()).split("&")) {
                if (parameter.startsWith("id=")) {
                    return parameter.substring("id=".length());
                }
            }
        }
        return "";
    }

    /**
     * The AppGallery link of an app's page, or null for a sublink that names no app.
     */
    public static String resolveAlternateMarketLink(Context context, String sublink) {
        String packageName = extractPackageName(sublink);
        // Same package rule as extractAppId, so an id-less sublink gives null here but "" there.
        return packageName.length() > 0 ? "appmarket://details?id=" + packageName : null;
    }

    /**
     * Views the uri, or the web url when nothing handles the uri.
     */
    public static void openLink(Context context, String uri, String fallbackUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // NEW_TASK lets a context that is not an Activity start the screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // No app handles the uri, as when no store app is installed; the web url is used instead.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent.setData(Uri.parse(fallbackUrl));
        }
        try {
            // The fallback url is not resolved first, so a device with nothing to show it ends in
            // the toast.
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }
}
