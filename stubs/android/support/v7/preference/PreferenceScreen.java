// Stand-in for the support library's PreferenceScreen under its obfuscated names: b(String) finds
// a preference by key, l() detaches the screen from its views.
package android.support.v7.preference;

import java.util.ArrayList;
import java.util.List;

public class PreferenceScreen {
    final List<Preference> preferences = new ArrayList<>();

    public Preference b(String key) {
        for (Preference preference : preferences) {
            if (preference.key != null && preference.key.equals(key)) {
                return preference;
            }
        }
        return null;
    }

    public void l() {
        for (Preference preference : preferences) {
            preference.view = null;
        }
    }
}
