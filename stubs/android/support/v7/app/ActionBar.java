// Stand-in for the support library's ActionBar, handing on to the framework ActionBar.
package android.support.v7.app;

/**
 * Only these six calls are offered, while the support library's ActionBar is abstract and has many
 * more.
 */
public class ActionBar {
    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void show() {
        actionBar.show();
    }

    public int getDisplayOptions() {
        return actionBar.getDisplayOptions();
    }

    public void setDisplayShowCustomEnabled(boolean showCustom) {
        actionBar.setDisplayShowCustomEnabled(showCustom);
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setDisplayShowTitleEnabled(boolean showTitle) {
        actionBar.setDisplayShowTitleEnabled(showTitle);
    }

    public void setTitle(int titleResId) {
        actionBar.setTitle(titleResId);
    }
}
