// Stand-in for the support library's AppCompatActivity: the toolbar becomes the framework
// Activity's action bar.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        // Each call builds a new ActionBar object; the support library returns the same one every
        // time.
        return actionBar != null ? new ActionBar(actionBar) : null;
    }
}
