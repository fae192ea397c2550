// Stand-in for the support library's Loader (obfuscated as "e"): a framework AsyncTaskLoader
// whose field n holds the id it was created under.
package android.support.v4.content;

import android.content.AsyncTaskLoader;
import android.content.Context;

public abstract class e<D> extends AsyncTaskLoader<D> {
    public int n;

    public e(Context context) {
        super(context);
    }
}
