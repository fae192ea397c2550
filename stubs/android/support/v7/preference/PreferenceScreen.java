// Stand-in for the support library's PreferenceScreen: finds a preference by key, and detaches the
// screen from its views.
package android.support.v7.preference;

import java.util.ArrayList;
import java.util.List;

public class PreferenceScreen {
    final List<Preference> preferences = new ArrayList<>();

    public Preference findPreference(CharSequence key) {
        for (Preference preference : preferences) {
            if (preference.key != null && preference.key.contentEquals(key)) {
                return preference;
            }
        }
        return null;
    }

    public void onDetached() {
        for (Preference preference : preferences) {
            preference.view = null;
        }
    }
}
