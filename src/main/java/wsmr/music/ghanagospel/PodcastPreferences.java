/*
 * Settings screen that hosts PodcastPreferencesFragment under a toolbar acting as action bar. The
 * static getPlayMode reads the stored DEFAULT_PLAY_MODE choice, which is the same key the fragment
 * edits. Stopping the activity notifies LifecycleHooks.
 */
package wsmr.music.ghanagospel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{
  protected Toolbar toolbar;

  public static PlayMode getPlayMode(Context context)
  {
    // STREAM is returned when there is no preference store or no stored value.
    PlayMode playMode = PlayMode.STREAM;
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

    if (sharedPreferences != null)
    {      
      // The stored text must be the exact name of a PlayMode constant; otherwise valueOf throws
      // IllegalArgumentException.
      playMode = PlayMode.valueOf(sharedPreferences.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
    }

    return playMode;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.podcast_preferences_layout);
    // The fragment fills the podcast_pref_content container, and replace drops any fragment
    // already there.
    getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

    toolbar = (Toolbar) findViewById(R.id.toolbar);

    if (toolbar != null)
    {
      // The toolbar becomes the action bar only if the layout contains it; otherwise the theme's
      // bar, if any, is used.
      setSupportActionBar(toolbar);
    }

    final ActionBar actionBar = getSupportActionBar();

    if (actionBar != null)
    {
      actionBar.show();
      actionBar.setDisplayShowCustomEnabled(false);
      actionBar.getDisplayOptions();
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowTitleEnabled(true);
      actionBar.setTitle(R.string.options_menu_preferences);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      case android.R.id.home:
        // Up/home closes the screen, and the item is still passed to super.
        finish();
        break;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onStart()
  {
    super.onStart();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    LifecycleHooks.onActivityStopped(this);
  }
}
