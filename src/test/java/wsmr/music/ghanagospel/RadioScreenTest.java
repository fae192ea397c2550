/*
 * Tests the main radio screen from start to finish. open binds the radio services through Host,
 * sets up the activity and then runs Host's queued work so the playlist manager can build or load
 * the list. The tests cover the rows shown, reloading the saved list on a second open, building
 * the list without the manager service, and the shuffle and repeat controls, which are kept in the
 * AudioActivity preferences and in AudioService. They also cover the refresh spinner, the share
 * intents, the restored list position, and a tap made before the service reconnects.
 */
package wsmr.music.ghanagospel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class RadioScreenTest {

    private ActivityController<Radio87168> open() {
        // Binding comes before the activity is built so its service connection can resolve;
        // Host.run afterwards lets the started services and their broadcasts finish.
        Host.bindRadio();
        ActivityController<Radio87168> controller = Robolectric.buildActivity(Radio87168.class).setup();
        Host.run();
        return controller;
    }

    private static String rowTitle(Radio87168 radio, int row) {
        RecyclerView list = radio.findViewById(R.id.recycler);
        return ((TextView) list.getChildAt(row).findViewById(R.id.track_row_title)).getText().toString();
    }

    @Test
    public void listsTheTracksAndReloadsTheSavedListWithinADay() {
        ActivityController<Radio87168> first = open();
        RecyclerView list = first.get().findViewById(R.id.recycler);
        // One row is laid out for each of the three tracks.
        assertEquals(3, list.getChildCount());
        assertEquals("Praise Medley", rowTitle(first.get(), 1));
        // The first open expands the list and saves it, leaving SAVED as the status.
        assertEquals(PlaylistStatus.SAVED, Radio87168_PlaylistManager.readStatus(first.get()));
        // A full teardown, so the second open starts a new activity against the file just written.
        first.pause().stop().destroy();

        // Clears the first open's service starts, so the next open's starts are its own.
        shadowOf(Host.app()).clearStartedServices();
        Radio87168 second = open().get();
        assertEquals("Worship Chorus", rowTitle(second, 2));
        boolean loaded = false;
        for (Intent broadcast : shadowOf(Host.app()).getBroadcastIntents()) {
            // Any broadcast ending in PLAYLIST_LOADED shows that the saved list was read back.
            loaded |= broadcast.getAction().endsWith("PLAYLIST_LOADED");
        }
        assertTrue(loaded);
    }

    @Test
    public void withoutThePlaylistManagerTheListIsBuiltOnTheSpot() {
        // With the manager's component removed, the service can no longer be resolved, so the
        // screen must build the list itself.
        shadowOf(Host.app().getPackageManager()).removeService(new ComponentName(Host.app(), Radio87168_PlaylistManager.class));
        Host.bindRadio();
        Radio87168 radio = Robolectric.buildActivity(Radio87168.class).setup().get();
        assertEquals("Gospel Radio Live", rowTitle(radio, 0));
        // No service started during that open is the manager.
        for (Intent started : shadowOf(Host.app()).getAllStartedServices()) {
            assertNotEquals(Radio87168_PlaylistManager.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void shuffleTogglesAndRepeatCycles() {
        Radio87168 radio = open().get();
        View shuffle = radio.findViewById(R.id.indicator_shuffle);
        // Each click flips shuffle and shows a toast, so two clicks end where they began, with
        // SEQUENTIAL stored and applied to the service.
        shuffle.performClick();
        assertEquals("Shuffle is on", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        shuffle.performClick();
        assertEquals("Shuffle is off", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", radio.getSharedPreferences("wsmr.music.ghanagospel.AudioActivity", 0).getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, Host.service(AudioService.class).getShuffleMode());
        // The menu item sets SHUFFLE directly rather than toggling it.
        radio.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, Host.service(AudioService.class).getShuffleMode());

        View repeat = radio.findViewById(R.id.indicator_repeat);
        // Starting from OFF, each click moves repeat one step, ONE_TRACK then ALL_TRACKS then back
        // to OFF, and each value is both stored and set on the service's playlist.
        String[] modes = { "ONE_TRACK", "ALL_TRACKS", "OFF" };
        for (String mode : modes) {
            repeat.performClick();
            assertEquals(mode, radio.getSharedPreferences("wsmr.music.ghanagospel.AudioActivity", 0).getString("REPEAT_MODE", null));
            assertEquals(mode, Host.service(AudioService.class).getPlaylist().repeatMode.name());
        }
    }

    @Test
    public void refreshShowsTheSpinnerUntilTheListIsExpandedAgain() {
        Radio87168 radio = open().get();
        Menu menu = ((Toolbar) radio.findViewById(R.id.toolbar)).getMenu();
        android.view.MenuItem refresh = menu.findItem(R.id.refresh);
        // Selecting refresh expands the item's action view as a spinner, and it collapses only
        // after Host.run lets the new expansion finish.
        assertTrue(radio.onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded());
        Host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, ((RecyclerView) radio.findViewById(R.id.recycler)).getChildCount());
    }

    @Test
    public void sharesTheTrackOrTheApp() {
        Radio87168 radio = open().get();
        radio.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent send = shadowOf(radio).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Ghana Gospel Music", send.getStringExtra(Intent.EXTRA_TEXT));

        // Item id 1 in group 4 shares the track in row 1, and the text adds that track's uri.
        RoboMenuItem trackShare = new RoboMenuItem(1);
        trackShare.setGroupId(4);
        radio.onContextItemSelected(trackShare);
        assertEquals("Listening to Praise Medley http://media.example.com/gospel/praise.mp3",
                shadowOf(radio).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w320dp-h340dp")
    public void theListPositionIsRestoredAndKeptAcrossAPause() {
        // Seeds the saved position as row 2 before the screen opens.
        Host.app().getSharedPreferences("Radio87168", 0).edit().putInt("listIndex", 2).commit();
        ActivityController<Radio87168> controller = open();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // Lets the pending scroll to the saved row run before the offset is checked.
        Host.idle();
        assertTrue(list.getScrollY() > 0);
        controller.pause();
        // Pausing writes the current position back under the same key.
        assertEquals(2, Host.app().getSharedPreferences("Radio87168", 0).getInt("listIndex", -1));
    }

    @Test
    public void aTrackTappedBeforeTheServiceConnectsPlaysOnceItDoes() {
        // Every source reports 60000 ms, so the media player shadow can prepare whatever is
        // played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ActivityController<Radio87168> controller = open();
        // Stop and restart drop and then rebind the service, so the tap below lands before the
        // connection is back; Host.run then connects it and plays the track.
        controller.pause().stop().restart();
        ((RecyclerView) controller.get().findViewById(R.id.recycler)).getChildAt(1).performClick();
        Host.run();
        assertEquals("Praise Medley", Host.service(AudioService.class).getNowPlayingText());
        assertEquals("Praise Medley", ((TextView) controller.get().findViewById(R.id.track_title)).getText().toString());
    }
}
