// Stand-in for the support library's MenuItemCompat (obfuscated as "g"): b(MenuItem) expands the
// item's action view, a(MenuItem) collapses it.
package android.support.v4.view;

import android.view.MenuItem;

public class g {
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
