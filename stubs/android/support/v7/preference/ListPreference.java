// Stand-in for the support library's ListPreference: a tap shows the entries as a single-choice
// dialog and the chosen value is stored under the key.
package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ListPreference extends Preference {
    CharSequence[] entries;
    CharSequence[] entryValues;
    String defaultValue;

    ListPreference(Context context) {
        super(context);
    }

    private int valueIndex() {
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
        for (int i = 0; value != null && i < entryValues.length; i++) {
            if (value.contentEquals(entryValues[i])) {
                return i;
            }
        }
        return -1;
    }

    public CharSequence getEntry() {
        int index = valueIndex();
        return index >= 0 ? entries[index] : null;
    }

    @Override
    void onClick() {
        new AlertDialog.Builder(view.getContext())
                .setTitle(title)
                .setSingleChoiceItems(entries, valueIndex(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The value is saved straight to the default preferences here, while the
                        // library first calls the preference change listener, which can reject it.
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, entryValues[which].toString()).commit();
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
