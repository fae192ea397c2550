package wsmr.music.ghanagospel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.format.DateUtils;

import java.io.IOException;

/**
 * Plays a playlist, one MediaPlayer a track, and tells the screens through broadcasts. It is
 * bound by the screen that shows the playlist and driven by the intents of its actions.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    enum AudioFocus {
        NoFocusNoDuck,
        NoFocusCanDuck,
        Focused
    }

    /**
     * Used on Android 8 and later. Once the channel exists, the system keeps the importance it was
     * first created with.
     */
    private static final String CHANNEL_ID = "playback";

    AudioFocus audioFocus = AudioFocus.NoFocusNoDuck;
    AudioFocusHelper focusManager;
    PlaybackState playbackState = PlaybackState.Stopped;
    MediaControl player;
    /**
     * Kept across intents: a PLAY intent without PLAYER_TYPE keeps the last value.
     */
    int playerType;

    private Playlist playlist;
    // The track the player holds; null while stopped.
    private AudioItem currentItem;
    private boolean autoStart;
    private String notificationText = "";
    /**
     * Set from startForeground until stopPlayback. Before that, updateNotification only stores the
     * text.
     */
    private boolean foreground;

    /**
     * The position updater runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // Reports the position about every second while playing.
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The updater stops rescheduling itself once playback leaves Playing; setState also
            // removes it.
            if (playbackState == PlaybackState.Playing) {
                int position = getCurrentPosition();
                onProgressChanged(TimeFormatter.format(position), position);
                // The screen's position therefore moves about once a second.
                handler.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
            }
        }
    };

    /**
     * 0 plays music, 1 sound effects (SoundboardService).
     */
    int getMediaType() {
        return 0;
    }

    int getNotificationId() {
        return 1;
    }

    public String getPlayAction() {
        return "wsmr.music.ghanagospel.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "wsmr.music.ghanagospel.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "wsmr.music.ghanagospel.audio.action.STOP";
    }

    public String getSkipAction() {
        return "wsmr.music.ghanagospel.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "wsmr.music.ghanagospel.audio.action.REWIND";
    }

    public String getPreviousAction() {
        return "wsmr.music.ghanagospel.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "wsmr.music.ghanagospel.audio.action.NEXT";
    }

    //region Hooks: what the screen is told besides the state

    protected void onTrackChanged(String trackTitle) {
        sendBroadcast(newBroadcast("wsmr.music.ghanagospel.broadcast.TRACK_CHANGED"));
        Intent intent = newBroadcast("wsmr.music.ghanagospel.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("wsmr.music.ghanagospel.extra.NOW_PLAYING_TEXT", trackTitle);
        sendBroadcast(intent);
    }

    protected void onProgressChanged(String progressStatus, long progressTime) {
        Intent intent = newBroadcast("wsmr.music.ghanagospel.broadcast.POSITION_CHANGED");
        intent.putExtra("wsmr.music.ghanagospel.extra.SEEK_POSITION", (int) progressTime);
        sendBroadcast(intent);
    }

    protected void onPlaybackStopped() {
        onProgressChanged(TimeFormatter.format(0), 0);
    }

    protected void onPlaybackReset() {
        onProgressChanged(TimeFormatter.format(0), 0);
    }

    // The time shown stops where the track was paused.
    protected void onPlaybackPaused() {
        int position = getCurrentPosition();
        onProgressChanged(TimeFormatter.format(position), position);
    }

    // An empty text: the screen shows that no track is left.
    protected void onPlaybackCompleted() {
        Intent intent = newBroadcast("wsmr.music.ghanagospel.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("wsmr.music.ghanagospel.extra.NOW_PLAYING_TEXT", "");
        sendBroadcast(intent);
    }

    //endregion

    /**
     * Asked again at every start: without a focus listener a loss of focus goes unseen.
     */
    void ensureAudioFocus() {
        if (focusManager.requestFocus(AudioManager.STREAM_MUSIC)) {
            audioFocus = AudioFocus.Focused;
        }
    }

    /**
     * Plays track TRACK_INDEX, else the playlist's current track, else the first. The track the
     * player already holds is not started again: paused it resumes, playing it goes on.
     */
    void playFromIntent(Intent intent) {
        playerType = intent.getIntExtra("wsmr.music.ghanagospel.extra.PLAYER_TYPE", playerType);
        if (playlist == null) {
            return;
        }
        // -1 means no index was given: the playlist's current track is used next, and 0 when none
        // is chosen.
        int index = intent.getIntExtra("wsmr.music.ghanagospel.extra.TRACK_INDEX", -1);
        if (index == -1) {
            index = playlist.getCurrentIndex();
        }
        if (index == -1) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        // No track at that index: nothing happens.
        if (item == null) {
            return;
        }
        // Tracks are compared by uri, so a copy taken from a parcel also counts as the held track.
        if (playbackState != PlaybackState.Stopped && AudioItem.isSame(item, currentItem)) {
            playlist.setCurrentIndex(index);
            if (playbackState == PlaybackState.Paused) {
                resume();
            }
        } else {
            startTrack(index);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        focusManager = new AudioFocusHelper(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The foreground notification first appears here, once the track is prepared.
        setState(PlaybackState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlaybackNotification();
    }

    /**
     * At the end of a track the playlist says what comes next; -1 ends playback.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        int index = playlist.next(Playlist.AdvanceType.AUTOMATIC);
        if (index == -1) {
            stopPlayback();
            // Sent after stopPlayback, so the empty now-playing text is the last thing the screen
            // hears.
            onPlaybackCompleted();
        } else {
            startTrack(index);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error handled, so the player does not also call onCompletion.
        return true;
    }

    /**
     * A null intent, START (the bind intent) or an unknown action does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (getPlayAction().equals(action)) {
                playFromIntent(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getSkipAction().equals(action) || getNextAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stopPlayback();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if (getPreviousAction().equals(action)) {
                playPrevious();
            } else if ("wsmr.music.ghanagospel.audio.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("wsmr.music.ghanagospel.audio.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("wsmr.music.ghanagospel.audio.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // The system does not recreate the service after killing it unless intents are still
        // pending.
        return START_NOT_STICKY;
    }

    /**
     * Sends STATE_CHANGED and marks the playlist, whose rows show the current track's state.
     */
    void setState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            // The playlist's copy of the state must stay in step with the service's.
            playlist.playbackState = state;
        }
        Intent intent = newBroadcast("wsmr.music.ghanagospel.broadcast.STATE_CHANGED");
        intent.putExtra("wsmr.music.ghanagospel.extra.STATE", state.name());
        // Null in the Stopped broadcast, since stopPlayback clears the track first.
        intent.putExtra("wsmr.music.ghanagospel.extra.CURRENT_ITEM", currentItem);
        intent.putExtra("wsmr.music.ghanagospel.extra.PLAYER_TYPE", playerType);
        sendBroadcast(intent);

        // Removed first, so at most one updater is ever queued.
        handler.removeCallbacks(positionUpdater);
        if (state == PlaybackState.Playing) {
            handler.post(positionUpdater);
        }
    }

    /**
     * The text is kept for the notification; a notification already shown changes at once.
     */
    void updateNotification(String text) {
        notificationText = text;
        if (foreground) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(getNotificationId(),
                    buildNotification());
        }
    }

    void startPlaybackNotification() {
        startForeground(getNotificationId(), buildNotification());
        foreground = true;
    }

    /**
     * The current track's title, its uri when untitled, "" when there is none.
     */
    String getTrackTitle() {
        if (currentItem == null) {
            return "";
        }
        // An empty title falls back to the uri.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /**
     * Pauses only while playing. notify false leaves the notification as it is, for a short
     * pause (an ad) that playIfPaused ends.
     */
    void pause(boolean notify) {
        if (playbackState == PlaybackState.Playing) {
            player.mediaPlayer.pause();
            setState(PlaybackState.Paused);
            onPlaybackPaused();
            if (notify) {
                updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
            }
        }
    }

    /**
     * Moves on to the next track; at the end of the playlist playback stops.
     */
    void skip() {
        if (playlist == null) {
            return;
        }
        int index = playlist.next(Playlist.AdvanceType.MANUAL);
        if (index == -1) {
            stopPlayback();
        } else {
            startTrack(index);
        }
    }

    void stopPlayback() {
        // A second stop does nothing, so the broadcast and stopSelf run once.
        if (playbackState != PlaybackState.Stopped) {
            releasePlayer();
            // Cleared before setState, so the Stopped broadcast carries no item.
            currentItem = null;
            setState(PlaybackState.Stopped);
            onPlaybackStopped();
            stopForeground(true);
            foreground = false;
            // This ends only the started side; a screen still bound keeps the service alive.
            stopSelf();
        }
    }

    /**
     * Back to the start of the track, where the player can seek.
     */
    void rewind() {
        // A player still preparing has no position to seek to.
        if (player != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused)
                && player.supportsAction(MediaControl.Action.SEEK_TO)) {
            player.seekTo(0);
        }
        // Reported even when no seek happened, so the screen shows position 0.
        onPlaybackReset();
    }

    /**
     * Plays the single uri of extra URL as a playlist of its own.
     */
    void playUrl(Intent intent) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = intent.getStringExtra("wsmr.music.ghanagospel.extra.URL");
        builder.type = AudioItem.Type.REMOTE_FILE;
        // Replaces the service's playlist; the previous one is dropped.
        Playlist urlPlaylist = new Playlist();
        urlPlaylist.items.add(builder.build());
        setPlaylist(urlPlaylist);
        startTrack(0);
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(false);
        }
    }

    /**
     * Resumes only when paused on the item of extra AUDIO_ITEM, so a track changed meanwhile is
     * left alone.
     */
    void playIfPaused(Intent intent) {
        AudioItem item = intent.getParcelableExtra("wsmr.music.ghanagospel.extra.AUDIO_ITEM");
        // Paused always has a current track, so a missing AUDIO_ITEM extra never resumes.
        if (playbackState == PlaybackState.Paused && AudioItem.isSame(item, currentItem)) {
            resume();
        }
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * With auto-start set, a playlist handed to a stopped service starts at its current track.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A current index of -1 means none is chosen, which leaves the service stopped.
        if (autoStart && playlist != null && playbackState == PlaybackState.Stopped
                && playlist.getCurrentIndex() != -1) {
            startTrack(playlist.getCurrentIndex());
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is not stored.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getNowPlayingText() {
        return getTrackTitle();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void resetPosition() {
        rewind();
    }

    /**
     * The player's position in milliseconds, -1 while none is known.
     */
    public int getCurrentPosition() {
        // A player being prepared or already released has no valid position, so the result is -1.
        if (player != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused)) {
            return player.mediaPlayer.getCurrentPosition();
        }
        return -1;
    }

    /**
     * The track's length in milliseconds; 0 for a live stream, or while none is known.
     */
    public int getDuration() {
        // -1 covers having no player and no track. A live stream has no end to report.
        if (getCurrentPosition() == -1 || currentItem.type.isLiveStream()) {
            return 0;
        }
        // MediaPlayer gives -1 for an unknown duration, which reads as 0 here.
        return Math.max(player.mediaPlayer.getDuration(), 0);
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    /**
     * True while a live stream plays.
     */
    public boolean isStreaming() {
        return currentItem != null && currentItem.type == AudioItem.Type.LIVE_STREAM
                && playbackState == PlaybackState.Playing;
    }

    /**
     * Prepares the track at index in a new player; MediaControl starts it once prepared. An asset
     * is read from the playlist's folder, or the asset root when the folder is empty.
     */
    private void startTrack(int index) {
        // The index is set first, so the playlist shows the new track even if opening it fails.
        playlist.setCurrentIndex(index);
        // Only one player is held at a time; the old one is freed before the new one is made.
        releasePlayer();
        currentItem = playlist.getItem(index);
        ensureAudioFocus();
        player = new MediaControl(this, currentItem.type == AudioItem.Type.LIVE_STREAM);
        // Broadcast before the source is set, so a failure below shows as Preparing, then Stopped.
        setState(PlaybackState.Preparing);
        onTrackChanged(getTrackTitle());
        updateNotification(getTrackTitle());
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // For example, folder "music" and uri "a.mp3" open "music/a.mp3".
                String path = folder != null && !"".equals(folder) ? folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player does not own the descriptor; this code closes it once setDataSource
                // returns.
                fd.close();
            } else {
                player.mediaPlayer.setDataSource(currentItem.uri);
            }
        } catch (IOException ex) {
            fail();
            return;
        }
        // Asynchronous, so the main thread is not held while a remote file buffers; onPrepared
        // follows.
        player.mediaPlayer.prepareAsync();
    }

    private void playPrevious() {
        if (playlist != null) {
            // -1 from previous leaves the current track playing.
            int index = playlist.previous();
            if (index != -1) {
                startTrack(index);
            }
        }
    }

    private void resume() {
        ensureAudioFocus();
        // Called only while Paused, so a player is held.
        player.mediaPlayer.start();
        setState(PlaybackState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
    }

    // Stops, then sends ERROR naming the track: last, so the screen keeps showing the message.
    private void fail() {
        // Read before stopPlayback, which clears the track and with it the title.
        String message = getString(R.string.unable_to_play_track, getTrackTitle());
        stopPlayback();
        Intent intent = newBroadcast("wsmr.music.ghanagospel.broadcast.ERROR");
        intent.putExtra("wsmr.music.ghanagospel.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    private void releasePlayer() {
        // The updater is removed first so it cannot read a released player.
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.mediaPlayer.release();
            player = null;
        }
    }

    private Notification buildNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists does not add a second one, so this runs
            // on every build.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(true)
                .build();
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // A receiver's filter must list CATEGORY_DEFAULT to match, since every category of an
        // intent has to be in the filter.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
