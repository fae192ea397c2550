/*
 * Tests the playlist manager service, which is driven by LOAD, EXPAND, SAVE and CANCEL intents,
 * and the navigation of a Playlist under its repeat and shuffle modes. The helpers build intents
 * that carry the playlist file name and hand them to Host. They then fold the manager's stored
 * status and the action names and STATUS extras of the newest broadcasts into one string, so each
 * assertion compares a short trace. The loaded playlist is static state on
 * Radio87168_PlaylistManager, and the tests set or clear it directly before expanding, saving or
 * loading. The navigation tests build a three-track list and step it with next and previous.
 */
package wsmr.music.ghanagospel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import wsmr.music.ghanagospel.Playlist.AdvanceType;
import wsmr.music.ghanagospel.Playlist.RepeatMode;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The one file name used by every intent here and by writePlaylist; failedSaveIsReported
     * blocks this same name with a directory.
     */
    private static final String FILE = "Radio87168_playlist.json";
    /**
     * Prefix shared by every extra key the manager reads or broadcasts, such as FILENAME and
     * STATUS.
     */
    private static final String X = "wsmr.music.ghanagospel.PlaylistManager.extra.";

    /**
     * Writes the saved-file shape directly, with unquoted keys, a caller-chosen savedAt and raw
     * item text; TrackInfoTest also uses it to seed a fresh list, and a savedAt two days back
     * makes the file stale.
     */
    static void writePlaylist(long savedAt, String items) throws IOException {
        // Mode 0 is private mode, so any earlier file under this name is replaced rather than
        // appended to.
        try (OutputStream out = Host.app().openFileOutput(FILE, 0)) {
            out.write(("{savedAt:" + savedAt + ",playlist:{timestamp:0,items:[" + items + "]}}").getBytes("UTF-8"));
        }
    }

    private static Intent intent(String action) {
        // The explicit component sends the intent to the manager, and the FILENAME extra tells it
        // which file to read or write.
        return new Intent("wsmr.music.ghanagospel.Radio87168.PlaylistManager.action." + action, null,
                Host.app(), Radio87168_PlaylistManager.class).putExtra(X + "FILENAME", FILE);
    }

    private static Intent expand(int titles) {
        // Installs an empty playlist with id "id" so EXPAND has one to fill; the titles array is a
        // parameter so a test can pass one whose length does not match the others.
        Radio87168_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistExpander("id", "T").build());
        return intent("EXPAND").putExtra(X + "FILES_RES_ID", R.array.Radio87168_track_files)
                .putExtra(X + "TITLES_RES_ID", titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Radio87168_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Radio87168_track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    /** Delivers the intent; gives the status then the last broadcasts' names and statuses. */
    private static String send(Intent intent, int broadcasts) {
        Host.deliver(intent);
        List<Intent> sent = shadowOf(Host.app()).getBroadcastIntents();
        StringBuilder result = new StringBuilder(Radio87168_PlaylistManager.readStatus(Host.app()).name());
        // Takes only the last `broadcasts` intents; asking for more than were sent makes subList
        // throw.
        for (Intent b : sent.subList(sent.size() - broadcasts, sent.size())) {
            // The greedy pattern drops everything up to the final dot, so an action ending in
            // ".PLAYLIST_SAVED" shows as PLAYLIST_SAVED.
            result.append(' ').append(b.getAction().replaceAll(".*\\.", ""));
            if (b.hasExtra(X + "STATUS")) {
                result.append('/').append(b.getStringExtra(X + "STATUS"));
            }
        }
        return result.toString();
    }

    @Test
    public void managerLoadsExpandsSavesAndCancels() {
        // No file exists yet, so the load fails with NOT_FOUND both in the stored status and in
        // the broadcast.
        assertEquals("NOT_FOUND PLAYLIST_NOT_LOADED/NOT_FOUND", send(intent("LOAD"), 1));
        // SAVE_AFTER_EXPANDING makes one EXPAND produce two broadcasts, expanded and then saved,
        // and leaves the status at SAVED.
        assertEquals("SAVED PLAYLIST_EXPANDED PLAYLIST_SAVED", send(expand(R.array.Radio87168_track_titles), 2));
        // Clearing the in-memory list means the playlist checked next is the one this LOAD
        // produced.
        Radio87168_PlaylistManager.setLoadedPlaylist(null);
        assertEquals("FRESH PLAYLIST_LOADED", send(intent("LOAD"), 1));
        Playlist loaded = Radio87168_PlaylistManager.getLoadedPlaylist();
        assertEquals("id", loaded.playlistId);
        // The three tracks come from the track resource arrays; item 0 is a live stream and item 2
        // is an asset.
        assertEquals(3, loaded.size());
        assertEquals("Worship Chorus", loaded.getItem(2).title);
        assertTrue(loaded.getItem(2).isAsset());
        assertTrue(loaded.getItem(0).type.isLiveStream());
        assertEquals("SAVED PLAYLIST_SAVED", send(intent("SAVE"), 1));

        // CANCEL is handed straight to onStartCommand with start id 1; the LOAD after it reports
        // CANCELLED_LOADING, so the cancel carries over to the next load.
        Host.service(Radio87168_PlaylistManager.class).onStartCommand(intent("CANCEL"), 0, 1);
        assertEquals("CANCELLED_LOADING ERROR/CANCELLED_LOADING", send(intent("LOAD"), 1));
    }

    @Test
    public void oldFileIsStale() throws IOException {
        // 2 * 86400000 ms is two days before now, old enough to be reported as STALE.
        writePlaylist(System.currentTimeMillis() - 2 * 86400000L, "");
        assertEquals("STALE PLAYLIST_NOT_LOADED/STALE", send(intent("LOAD"), 1));
    }

    @Test
    public void unequalArraysGiveNoItemsAndCancelStopsExpanding() {
        // play_mode_values is used as the titles array so its length differs from the others;
        // expanding still succeeds and saves, but adds no items.
        assertEquals("SAVED PLAYLIST_EXPANDED PLAYLIST_SAVED", send(expand(R.array.play_mode_values), 2));
        assertEquals(0, Radio87168_PlaylistManager.getLoadedPlaylist().size());

        // An expander cancelled before it starts adds nothing.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "T");
        expander.cancel();
        String[] one = {"ASSET"};
        // addTracks returns the expander, so its cancelled flag can be checked in the same
        // expression.
        assertTrue(expander.addTracks(one, one, one, one).isCancelled());
        assertEquals(0, expander.build().size());

        // Cancelling before EXPAND makes the next expansion end as CANCELLED_EXPANDING, with only
        // one broadcast.
        Host.service(Radio87168_PlaylistManager.class).onStartCommand(intent("CANCEL"), 0, 1);
        assertEquals("CANCELLED_EXPANDING ERROR/CANCELLED_EXPANDING",
                send(expand(R.array.Radio87168_track_titles), 1));
    }

    @Test
    public void failedSaveIsReported() {
        // A directory where the file should go cannot be written.
        assertTrue(new File(Host.app().getFilesDir(), FILE).mkdirs());
        // Gives SAVE a playlist to write, so the failure can only come from the directory in the
        // file's place.
        Radio87168_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistExpander("id", "T").build());
        assertEquals("ERROR_SAVING ERROR/ERROR_SAVING", send(intent("SAVE"), 1));
    }

    /**
     * Builds three asset tracks whose uri, title and description are all "a", "b" or "c"; the
     * callers pass a null shuffle mode.
     */
    private static Playlist three(Playlist.ShuffleMode shuffle, RepeatMode repeat) {
        String[] names = {"a", "b", "c"};
        String[] types = {"ASSET", "ASSET", "ASSET"};
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "T").addTracks(names, names, names, types);
        expander.shuffleMode = shuffle;
        expander.repeatMode = repeat;
        return expander.build();
    }

    @Test
    public void nextAndPreviousFollowRepeatModes() {
        Playlist list = three(null, RepeatMode.OFF);
        // On a new list the first manual next gives track 0, and previous at track 0 stays on 0
        // when repeat is off.
        assertEquals(0, list.next(AdvanceType.MANUAL));
        assertEquals(0, list.previous());
        list.setCurrentIndex(2);
        // With repeat OFF an automatic advance past the last track returns -1 and leaves the
        // current index at 2.
        assertEquals(-1, list.next(AdvanceType.AUTOMATIC));
        assertEquals(2, list.getCurrentIndex());

        list.repeatMode = RepeatMode.ONE_TRACK;
        // ONE_TRACK replays track 2 on an automatic advance, but a manual next from the last track
        // still returns -1; from track 0 a manual next moves on to 1.
        assertEquals(2, list.next(AdvanceType.AUTOMATIC));
        assertEquals(-1, list.next(AdvanceType.MANUAL));
        list.setCurrentIndex(0);
        assertEquals(1, list.next(AdvanceType.MANUAL));

        list.repeatMode = RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: next from 2 gives 0, and previous from 0 gives 2.
        assertEquals(0, list.next(AdvanceType.AUTOMATIC));
        assertEquals(2, list.previous());
    }

    @Test
    public void shufflePlaysEachTrackOnceARound() {
        Playlist list = three(null, RepeatMode.OFF);
        // Three manual advances from a new list visit 0, 1 and 2, leaving track 2 current.
        for (int i = 0; i < 3; i++) {
            list.next(AdvanceType.MANUAL);
        }
        // Turned on at the last track, shuffle plays the other two in a new round.
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        int first = list.next(AdvanceType.MANUAL);
        int second = list.next(AdvanceType.AUTOMATIC);
        // The two shuffled picks together with track 2 cover all three tracks, so no track repeats
        // within the round.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(Arrays.asList(first, second, 2)));
        // With the round used up and repeat off, advancing returns -1.
        assertEquals(-1, list.next(AdvanceType.MANUAL));
        // previous walks back through the shuffle history: first the earlier pick, then the track
        // where shuffle began.
        assertEquals(first, list.previous());
        assertEquals(2, list.previous());

        list.repeatMode = RepeatMode.ALL_TRACKS;
        // Replays the two picks, then with ALL_TRACKS a new round begins whose first pick is not
        // the track just played.
        list.setCurrentIndex(first);
        list.setCurrentIndex(second);
        int next = list.next(AdvanceType.MANUAL);
        assertTrue(next != second && next != -1);
    }
}
