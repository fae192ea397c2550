package wsmr.music.ghanagospel;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the layout through the setContentView() hook, makes the toolbar
 * the action bar and tells the screen the toolbar's colours.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private Toolbar toolbar;

    /**
     * Sets the screen's layout; called from onCreate before the toolbar is looked up.
     */
    protected abstract void setContentView();

    /**
     * Off by default; a screen whose layout holds a toolbar with id toolbar opts in by overriding
     * this.
     */
    protected boolean isToolbarEnabled() {
        return false;
    }

    /**
     * When true, onCreate paints the status bar with the theme's colorPrimaryDark.
     */
    protected boolean getHandleCustomWindowColor() {
        return true;
    }

    /**
     * Also shows the Up arrow; pressing it finishes this screen, returning to whatever lies
     * beneath it.
     */
    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Class names that ParentHelper looks up in this app's package; none by default, so it finds
     * no parent.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * Called once the toolbar's colour is known; -1 for a text colour the screen resolves itself.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Before the toolbar lookup: findViewById finds nothing until the layout is set.
        setContentView();

        if (getHandleCustomWindowColor()) {
            int primaryDark = themeColor(android.R.attr.colorPrimaryDark);
            // -1 is themeColor's value for no colour. An opaque white theme colour reads as the
            // same int, so it is skipped as well.
            if (primaryDark != -1) {
                getWindow().setStatusBarColor(primaryDark);
            }
        }

        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            // Without a toolbar view the field stays null, so onPostCreate skips
            // onToolbarSwatchReady.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    /**
     * The toolbar takes the theme's primary colour; the screen hears of it once its own onCreate
     * has built its views.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            onToolbarSwatchReady(themeColor(android.R.attr.colorPrimary), -1);
        }
    }

    /**
     * Reads one colour attribute of the theme, -1 when the theme does not set it. The TypedArray
     * is recycled so the platform can reuse it.
     */
    private int themeColor(int attr) {
        TypedArray colors = obtainStyledAttributes(new int[] { attr });
        int color = colors.getColor(0, -1);
        colors.recycle();
        return color;
    }

    /**
     * The screen has inflated its own menu; the last argument is true when it wants none of the
     * base's items, of which there are none in this app.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean menuOnly) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home only counts when the screen has a parent; otherwise it goes on to the default
        // handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Decides whether a screen can offer Up: one of its parent screens must be in this app.
     */
    public static class ParentHelper {
        /**
         * Only an AndromoActivity can name parents. getActivityInfo throws for a class missing
         * from the manifest, so the first declared parent gives true.
         */
        public boolean isReachable(Activity activity, String style) {
            if (activity instanceof AndromoActivity) {
                for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    try {
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                        return true;
                    } catch (PackageManager.NameNotFoundException ex) {
                        // not a screen of this app
                    }
                }
            }
            return false;
        }
    }
}
