// Stand-in for the support library's LoaderManager: adapts its callbacks to the framework
// LoaderManager, which runs the loaders.
package android.support.v4.app;

import android.content.Loader;
import android.os.Bundle;
import android.support.v4.content.e;

public class LoaderManager {
    public interface LoaderCallbacks<D> {
        e<D> onCreateLoader(int id, Bundle args);

        void onLoadFinished(e<D> loader, D data);

        void onLoaderReset(e<D> loader);
    }

    private final android.app.LoaderManager manager;

    LoaderManager(android.app.LoaderManager manager) {
        this.manager = manager;
    }

    public <D> e<D> initLoader(final int id, Bundle args, final LoaderCallbacks<D> callbacks) {
        return (e<D>) manager.initLoader(id, args, new android.app.LoaderManager.LoaderCallbacks<D>() {
            @Override
            public Loader<D> onCreateLoader(int loaderId, Bundle loaderArgs) {
                e<D> loader = callbacks.onCreateLoader(loaderId, loaderArgs);
                loader.n = loaderId;
                return loader;
            }

            @Override
            public void onLoadFinished(Loader<D> loader, D data) {
                callbacks.onLoadFinished((e<D>) loader, data);
            }

            @Override
            public void onLoaderReset(Loader<D> loader) {
                callbacks.onLoaderReset((e<D>) loader);
            }
        });
    }
}
