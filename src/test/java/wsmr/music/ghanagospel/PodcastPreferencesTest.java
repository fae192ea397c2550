/*
 * Tests the podcast preferences screen: its action bar title and up arrow, the play-mode entry
 * whose summary follows the choice made in its dialog, the stored value read back through
 * getPlayMode, and the summary refreshing from outside preference changes only while the screen is
 * resumed. The summary helper reaches the first preference row's second text line.
 */
package wsmr.music.ghanagospel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
    private static TextView summary(PodcastPreferences activity) {
        // The content view holds the preference list as child 0, and row 0 of that list is the
        // play-mode preference; text2 is its summary.
        ViewGroup list = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.podcast_pref_content)).getChildAt(0);
        return list.getChildAt(0).findViewById(android.R.id.text2);
    }

    @Test
    public void choosesPlayModeAndGoesUp() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        // Runs the work posted to the main looper so the action bar and list are in place before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();
        ActionBar bar = activity.getActionBar();
        assertEquals("Preferences", bar.getTitle());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals("Stream", summary(activity).getText().toString());

        ((View) summary(activity).getParent()).performClick();
        // Item 1 of the choice dialog is the download option, shown as "Download, then play".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Download, then play", summary(activity).getText().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(activity));

        // The home item, which is the up arrow, finishes the activity.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void defaultsToStreamAndStopsListeningWhenPaused() {
        ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class);
        // getPlayMode can be read before setup and gives STREAM when nothing is stored.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getPlayMode(controller.get()));
        PodcastPreferences activity = controller.setup().pause().get();
        // A value written while paused leaves the summary as it was; resuming picks the change up.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        assertEquals("Stream", summary(activity).getText().toString());
        controller.resume();
        assertEquals("Download, then play", summary(activity).getText().toString());
    }
}
