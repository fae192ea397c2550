// Stand-in for the support library's ActionBar under its obfuscated member names, handing on to
// the framework ActionBar: a() show, b() display options, c(boolean) custom view shown,
// a(boolean) Up shown, b(boolean) title shown, a(int) title.
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void a() {
        actionBar.show();
    }

    public int b() {
        return actionBar.getDisplayOptions();
    }

    public void c(boolean showCustom) {
        actionBar.setDisplayShowCustomEnabled(showCustom);
    }

    public void a(boolean showHomeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void b(boolean showTitle) {
        actionBar.setDisplayShowTitleEnabled(showTitle);
    }

    public void a(int titleResId) {
        actionBar.setTitle(titleResId);
    }
}
