/*
 * Drives AudioService and SoundboardService through started intents and through the radio screen,
 * with the shadow media player reporting every source as 60000 ms long, and checks playback state,
 * broadcasts and views. send() starts an intent and lets Host deliver it and whatever it starts,
 * while Host.deliver alone leaves follow-ups until the looper is idled. Broadcasts are never
 * cleared within a test, so states() returns every STATE_CHANGED since the test began, in order;
 * its exact strings also prove that no request changed state outside the one it asks for.
 */
package wsmr.music.ghanagospel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import wsmr.music.ghanagospel.AudioService.PlaybackState;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String A = "http://127.0.0.1/a.mp3", B = "http://127.0.0.1/b.mp3";

    // Every source, the assets' file descriptors too, is a minute of audio.
    @Before
    public void media() {
        // MediaInfo(60000, 0) gives a 60000 ms duration and no preparation delay, so preparing
        // finishes as soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 0));
    }

    @Test
    public void radioScreenDrivesPlayback() {
        // The binders must be registered before the activity is built, because setup binds the
        // services.
        Host.bindRadio();
        Radio87168 radio = Robolectric.buildActivity(Radio87168.class).setup().get();
        Host.run();
        AudioService service = Host.service(AudioService.class);
        ((RecyclerView) radio.findViewById(R.id.recycler)).getChildAt(1).performClick();
        // The click only starts an intent; Host.run delivers the play request.
        Host.run();
        assertEquals(PlaybackState.Playing, service.getPlaybackState());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, radio.findViewById(R.id.play).getVisibility());
        assertEquals("Praise Medley", text(radio, R.id.track_title));
        // Advances the main looper 2100 ms so the position passes 2000 and the screen's update
        // ticks run, giving "0:02" as minutes and seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(radio, R.id.time_current));
        SeekBar seekBar = radio.findViewById(R.id.seekbar);
        // The seek bar's max is the track's duration.
        assertEquals(60000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 2000);

        radio.findViewById(R.id.pause).performClick();
        Host.run();
        assertEquals(PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());

        radio.findViewById(R.id.next).performClick();
        Host.run();
        assertEquals("praise.wav", service.getCurrentItem().uri);
        // Next plays straight from the paused state.
        assertTrue(shadowOf(service.player.mediaPlayer).isReallyPlaying());
        radio.findViewById(R.id.prev).performClick();
        // Two steps back land on a live stream, whose seek bar max is 0.
        radio.findViewById(R.id.prev).performClick();
        Host.run();
        // A live stream has no length.
        assertEquals(0, seekBar.getMax());
        radio.findViewById(R.id.next).performClick();
        Host.run();
        assertEquals("Praise Medley", text(radio, R.id.track_title));
        assertTrue(service.isPlaying());

        radio.findViewById(R.id.stop).performClick();
        Host.run();
        assertEquals(PlaybackState.Stopped, service.getPlaybackState());
        // Stopping clears the title.
        assertEquals("", text(radio, R.id.track_title));
    }

    @Test
    public void aTrackThatMovedOnWhileAwayStaysCurrent() {
        Host.bindRadio();
        ActivityController<Radio87168> screen = Robolectric.buildActivity(Radio87168.class).setup();
        Host.run();
        AudioService service = Host.service(AudioService.class);
        ((RecyclerView) screen.get().findViewById(R.id.recycler)).getChildAt(1).performClick();
        Host.run();
        // Pausing and stopping the screen saves its playlist, as the test name says.
        screen.pause().stop();
        Host.run();
        // The track ends after the screen has saved its playlist; the next one plays.
        shadowOf(service.player.mediaPlayer).invokeCompletionListener();
        Host.run();
        assertEquals("praise.wav", service.getCurrentItem().uri);
        // Index 2 is the track after the clicked item 1, so the screen takes the service's
        // position over its saved one.
        screen.restart().resume();
        Host.run();
        assertEquals(2, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void soundboardAnswersItsActions() {
        SoundboardService service = Host.service(SoundboardService.class);
        // The URL action starts playing A at once.
        send(SoundboardService.class, "soundboard.action.URL", "extra.URL", A);
        assertTrue(shadowOf(service.player.mediaPlayer).isReallyPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(service.getCurrentPosition() >= 3000);
        send(SoundboardService.class, "soundboard.action.PLAY", null, null);
        assertTrue(service.isPlaying());
        // PLAY on a playing track starts it over, so the position drops from past 3000 to under
        // 1000.
        assertTrue(service.getCurrentPosition() < 1000);

        send(SoundboardService.class, "soundboard.action.PAUSE", null, null);
        assertTrue(service.isPaused());
        // PLAY_IF_PAUSED naming the current track resumes it.
        send(SoundboardService.class, "soundboard.action.PLAY_IF_PAUSED", "extra.AUDIO_ITEM", A);
        assertTrue(service.isPlaying());
        send(SoundboardService.class, "soundboard.action.PAUSE_IF_PLAYING", null, null);
        assertTrue(service.isPaused());
        send(SoundboardService.class, "soundboard.action.PLAY", null, null);
        assertTrue(service.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        send(SoundboardService.class, "soundboard.action.REWIND", null, null);
        // After 2 s of play, REWIND brings the position back under 1000.
        assertTrue(service.getCurrentPosition() < 1000);

        send(SoundboardService.class, "soundboard.action.SKIP", null, null);
        // With no playlist set, SKIP stops playback.
        assertTrue(service.isStopped());
        service.setPlaylist(playlist(A, B));
        send(SoundboardService.class, "soundboard.action.PLAY", null, null);
        send(SoundboardService.class, "soundboard.action.SKIP", null, null);
        // With A and B queued, a skip from A moves to B.
        assertEquals(B, service.getCurrentItem().uri);
        send(SoundboardService.class, "soundboard.action.STOP", null, null);
        assertTrue(service.isStopped());
        // STOP also drops the current track.
        assertFalse(service.hasCurrentTrack());
    }

    @Test
    public void pausesAndResumesOnlyTheTrackItWasAskedFor() {
        AudioService service = Host.service(AudioService.class);
        service.setPlaylist(playlist(A, B));
        send(AudioService.class, "audio.action.PLAY_IF_PAUSED", "extra.AUDIO_ITEM", A);
        // The service is stopped, not paused, so this request does nothing.
        assertTrue(service.isStopped());
        send(AudioService.class, "audio.action.PLAY", null, null);
        // While playing, this request adds no state change, as the state list below shows.
        send(AudioService.class, "audio.action.PLAY_IF_PAUSED", "extra.AUDIO_ITEM", A);
        send(AudioService.class, "audio.action.PAUSE_IF_PLAYING", null, null);
        assertTrue(service.isPaused());
        send(AudioService.class, "audio.action.PLAY_IF_PAUSED", "extra.AUDIO_ITEM", B);
        // B is not the paused track, so it stays paused.
        assertTrue(service.isPaused());
        // The upper-case A still resumes, so the match on the URI ignores letter case.
        send(AudioService.class, "audio.action.PLAY_IF_PAUSED", "extra.AUDIO_ITEM", A.toUpperCase());
        assertTrue(service.isPlaying());
        assertTrue(shadowOf(service.player.mediaPlayer).isReallyPlaying());
        // No request acted outside the state it asks for.
        assertEquals("[Preparing, Playing, Paused, Playing]", states().toString());
    }

    @Test
    public void endOfPlaylistFollowsRepeatMode() {
        AudioService service = Host.service(AudioService.class);
        Playlist playlist = playlist(A, B);
        service.setPlaylist(playlist);
        // Each mode starts at index 1, the last item B, and completes it: OFF stops with no track,
        // ONE_TRACK replays B and any other mode wraps to A.
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            service.setRepeatMode(mode);
            Intent play = intent(AudioService.class, "audio.action.PLAY", null, null);
            Host.deliver(play.putExtra("wsmr.music.ghanagospel.extra.TRACK_INDEX", 1));
            Host.idle();
            shadowOf(service.player.mediaPlayer).invokeCompletionListener();
            Host.idle();
            String expected = mode == Playlist.RepeatMode.OFF ? null : mode == Playlist.RepeatMode.ONE_TRACK ? B : A;
            assertEquals(expected, service.hasCurrentTrack() ? service.getCurrentItem().uri : null);
            // The playlist's own state must agree: Stopped when nothing follows, otherwise
            // Playing.
            assertEquals(expected == null ? PlaybackState.Stopped : PlaybackState.Playing, playlist.playbackState);
        }
    }

    @Test
    public void aSourceThatFailsEndsInError() {
        AudioService service = Host.service(AudioService.class);
        // Makes setting B as the data source throw, so B can never be prepared.
        ShadowMediaPlayer.addException(DataSource.toDataSource(B), new IOException("no such file"));
        service.setPlaylist(playlist(A, B));
        send(AudioService.class, "audio.action.NEXT", null, null);
        send(AudioService.class, "audio.action.NEXT", null, null);
        Host.deliver(intent(AudioService.class, "audio.action.PLAY", null, null).putExtra(
                "wsmr.music.ghanagospel.extra.TRACK_INDEX", 0));
        // A player error on A while it plays; the codes are passed through as given.
        shadowOf(service.player.mediaPlayer).invokeErrorListener(1, -1004);
        Host.idle();
        assertTrue(service.isStopped());
        // The states show B's failed preparation ending in Stopped, then A starting and stopping
        // on the error.
        assertEquals("[Preparing, Playing, Preparing, Stopped, Preparing, Stopped]", states().toString());
        List<Intent> all = shadowOf(Host.app()).getBroadcastIntents();
        int errors = 0;
        for (Intent intent : all) {
            if ("wsmr.music.ghanagospel.broadcast.ERROR".equals(intent.getAction())) {
                errors++;
            }
        }
        // Exactly two ERROR broadcasts, one for each failure.
        assertEquals(2, errors);
        // The last broadcast carries A's failure message.
        assertEquals("Unable to play " + A, all.get(all.size() - 1).getStringExtra("wsmr.music.ghanagospel.extra.ERROR_MESSAGE"));
    }

    /**
     * Each URI becomes a REMOTE_FILE item, in the order given.
     */
    private static Playlist playlist(String... uris) {
        Playlist playlist = new Playlist();
        for (String uri : uris) {
            AudioItem.Builder builder = new AudioItem.Builder();
            builder.uri = uri;
            builder.type = AudioItem.Type.REMOTE_FILE;
            playlist.items.add(builder.build());
        }
        return playlist;
    }

    /**
     * "extra.URL" puts the URI as a plain string; any other extra name puts an AudioItem built
     * from the URI; null adds nothing.
     */
    private static Intent intent(Class<?> service, String action, String extra, String uri) {
        Intent intent = new Intent("wsmr.music.ghanagospel." + action, null, Host.app(), service);
        if ("extra.URL".equals(extra)) {
            intent.putExtra("wsmr.music.ghanagospel.extra.URL", uri);
        } else if (extra != null) {
            intent.putExtra("wsmr.music.ghanagospel." + extra, playlist(uri).getItem(0));
        }
        return intent;
    }

    private static void send(Class<?> service, String action, String extra, String uri) {
        Host.app().startService(intent(service, action, extra, uri));
        Host.run();
    }

    private static List<String> states() {
        List<String> states = new java.util.ArrayList<>();
        for (Intent intent : shadowOf(Host.app()).getBroadcastIntents()) {
            if ("wsmr.music.ghanagospel.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                states.add(intent.getStringExtra("wsmr.music.ghanagospel.extra.STATE"));
            }
        }
        return states;
    }

    /**
     * The view must be a TextView; its text is read as a string.
     */
    private static String text(Radio87168 radio, int id) {
        return ((TextView) radio.findViewById(id)).getText().toString();
    }
}
