/*
 * Preference fragment that inflates R.xml.preferences into its PreferenceManager and keeps the
 * DEFAULT_PLAY_MODE list preference. It shows that preference's chosen entry as its summary. It
 * listens for changes to the default shared preferences only between onResume and onPause, so any
 * list preference that changes then shows its new entry as summary.
 */
package wsmr.music.ghanagospel;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
  private ListPreference playModePreference;

  @Override
  public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
  {
    // The manager is set during the superclass's onCreate, so this method cannot run before it.
    if (mPreferenceManager == null)
    {
      throw new RuntimeException("This should be called after super.onCreate.");
    }

    // Inflate and attach the preference screen; binding is posted once the fragment is initialised
    PreferenceScreen preferenceScreen = mPreferenceManager.inflateFromResource(mStyledContext, R.xml.preferences, mPreferenceManager.mPreferenceScreen);
    final PreferenceManager preferenceManager = mPreferenceManager;

    boolean result = false;

    // The screen is swapped only when the inflated one differs from the current one, and the old
    // screen is detached first.
    if (preferenceScreen != preferenceManager.mPreferenceScreen)
    {
      if (preferenceManager.mPreferenceScreen != null)
      {
        preferenceManager.mPreferenceScreen.onDetached();
      }

      preferenceManager.mPreferenceScreen = preferenceScreen;
      result = true;
    }

    if (result && preferenceScreen != null)
    {
      mHavePrefs = true;

      // The hasMessages check keeps at most one bind message queued.
      if (mInitDone && !mHandler.hasMessages(1))
      {
        mHandler.obtainMessage(1).sendToTarget();
      }
    }

    // The lookup runs after the new screen is installed, and the cast expects that key to be a
    // ListPreference.
    playModePreference = (ListPreference) mPreferenceManager.mPreferenceScreen.findPreference("DEFAULT_PLAY_MODE");
  }

  @Override
  public void onPause()
  {
    super.onPause();

    final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

    if (sharedPreferences != null)
    {
      sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();

    // Refreshed on every resume, because changes made while paused were not heard.
    playModePreference.setSummary(playModePreference.getEntry().toString());

    final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

    if (sharedPreferences != null)
    {
      sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
  {
    Preference preference = findPreference(key);

    // Changes of other preference types, or unknown keys, leave summaries unchanged.
    if (preference instanceof ListPreference)
    {
      ListPreference listPreference = (ListPreference) preference;
      preference.setSummary(listPreference.getEntry());
    }
  }
}
