// Stand-in for the support library's Loader: a framework AsyncTaskLoader, whose getId() is the id
// it was created under.
package android.support.v4.content;

import android.content.AsyncTaskLoader;
import android.content.Context;

public abstract class Loader<D> extends AsyncTaskLoader<D> {
    public Loader(Context context) {
        super(context);
    }
}
