// Stand-in for the support library's FragmentActivity: hands on to the framework Activity's
// fragment and loader managers.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
    private LoaderManager loaderManager;

    public android.app.FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }

    public LoaderManager getSupportLoaderManager() {
        if (loaderManager == null) {
            loaderManager = new LoaderManager(getLoaderManager());
        }
        return loaderManager;
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        // Hands back the custom object itself, where the support library wraps it with its
        // fragment state.
        return onRetainCustomNonConfigurationInstance();
    }
}
