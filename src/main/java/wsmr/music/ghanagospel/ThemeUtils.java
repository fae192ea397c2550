package wsmr.music.ghanagospel;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Static helpers only; there are no instances.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource a theme attribute points to, or 0 when the theme does not set it.
     */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Because references are resolved, resourceId is the final resource. It is 0 when the
        // attribute is unset, and also when the attribute holds a literal value such as a colour.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The theme the manifest gives the activity, else the application's.
     */
    public static int getThemeResId(Context context) {
        if (context instanceof Activity) {
            try {
                // getThemeResource is 0 when the activity declares no theme of its own. In that
                // case, or when the lookup fails, the application's theme is used.
                int themeResId = context.getPackageManager()
                        .getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
                if (themeResId != 0) {
                    return themeResId;
                }
            } catch (PackageManager.NameNotFoundException ex) {
                // fall back to the application's theme
            }
        }
        // This can itself be 0 when the application declares no theme.
        return context.getApplicationInfo().theme;
    }

    public static Resources.Theme resolveTheme(Context context, int themeResId) {
        // A new theme holds nothing from the context's theme, only the style applied here and that
        // style's parents.
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeResId, true);
        return theme;
    }

    public static int getTextColor(Resources.Theme theme) {
        TypedArray array = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        // -1, which is opaque white (0xFFFFFFFF) as ARGB, is returned when the theme has no
        // primary text colour.
        int color = array.getColor(0, -1);
        // The array must not be read after it is recycled.
        array.recycle();
        return color;
    }

    /**
     * The theme's control colour, else the given colour.
     */
    public static int getTintColor(Resources.Theme theme, int defaultColor) {
        TypedArray array = theme.obtainStyledAttributes(new int[] { android.R.attr.colorControlNormal });
        int color = array.getColor(0, defaultColor);
        array.recycle();
        return color;
    }
}
