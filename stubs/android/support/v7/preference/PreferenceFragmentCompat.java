// Stand-in for the support library's PreferenceFragmentCompat: makes the preference manager in
// onCreate, calls onCreatePreferences to build the screen, and shows one row per preference;
// message 1 on mHandler binds the screen to the rows.
package android.support.v7.preference;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public abstract class PreferenceFragmentCompat extends Fragment {
    public PreferenceManager mPreferenceManager;
    public Context mStyledContext;
    public boolean mHavePrefs;
    public boolean mInitDone;
    public final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                bindPreferences();
            }
        }
    };
    private LinearLayout list;

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    public Preference findPreference(CharSequence key) {
        PreferenceScreen screen = mPreferenceManager != null ? mPreferenceManager.mPreferenceScreen : null;
        return screen != null ? screen.findPreference(key) : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStyledContext = getActivity();
        mPreferenceManager = new PreferenceManager();
        // The root key is always null here, while the library passes the root key from the
        // fragment's arguments.
        onCreatePreferences(savedInstanceState, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Rows go in a plain vertical LinearLayout that does not scroll, not in the RecyclerView
        // list that the library inflates.
        list = new LinearLayout(mStyledContext);
        list.setOrientation(LinearLayout.VERTICAL);
        return list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mHavePrefs) {
            bindPreferences();
        }
        mInitDone = true;
    }

    private void bindPreferences() {
        PreferenceScreen screen = mPreferenceManager.mPreferenceScreen;
        if (list != null && screen != null) {
            list.removeAllViews();
            for (Preference preference : screen.preferences) {
                list.addView(preference.createView(list));
            }
        }
    }
}
