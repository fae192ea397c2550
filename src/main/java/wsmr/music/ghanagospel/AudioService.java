package wsmr.music.ghanagospel;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

// SKELETON: signatures only; the playback issue fills the bodies.
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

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

    AudioFocus audioFocus = AudioFocus.NoFocusNoDuck;
    AudioFocusHelper focusManager;
    PlaybackState playbackState = PlaybackState.Stopped;
    MediaControl player;
    int playerType;

    int getMediaType() { return 0; }
    int getNotificationId() { return 1; }
    public String getPlayAction() { return "wsmr.music.ghanagospel.audio.action.PLAY"; }
    public String getPauseAction() { return "wsmr.music.ghanagospel.audio.action.PAUSE"; }
    public String getStopAction() { return "wsmr.music.ghanagospel.audio.action.STOP"; }
    public String getSkipAction() { return "wsmr.music.ghanagospel.audio.action.SKIP"; }
    public String getRewindAction() { return "wsmr.music.ghanagospel.audio.action.REWIND"; }
    public String getPreviousAction() { return "wsmr.music.ghanagospel.audio.action.PREVIOUS"; }
    public String getNextAction() { return "wsmr.music.ghanagospel.audio.action.NEXT"; }
    protected void onTrackChanged(String trackTitle) {}
    protected void onProgressChanged(String progressStatus, long progressTime) {}
    protected void onPlaybackStopped() {}
    protected void onPlaybackReset() {}
    protected void onPlaybackPaused() {}
    protected void onPlaybackCompleted() {}
    void ensureAudioFocus() {}
    void playFromIntent(Intent intent) {}
    @Override public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }
    @Override public void onPrepared(MediaPlayer mediaPlayer) {}
    @Override public int onStartCommand(Intent intent, int flags, int startId) { return START_NOT_STICKY; }
    void setState(PlaybackState state) {}
    void updateNotification(String text) {}
    void startPlaybackNotification() {}
    String getTrackTitle() { return ""; }
    void pause(boolean notify) {}
    void skip() {}
    void stopPlayback() {}
    void rewind() {}
    void playUrl(Intent intent) {}
    void pauseIfPlaying() {}
    void playIfPaused(Intent intent) {}
    public PlaybackState getPlaybackState() { return playbackState; }
    public Playlist getPlaylist() { return null; }
    public void setPlaylist(Playlist playlist) {}
    public void setAutoStart(boolean autoStart) {}
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {}
    public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
    public String getNowPlayingText() { return ""; }
    public AudioItem getCurrentItem() { return null; }
    public void resetPosition() {}
    public int getCurrentPosition() { return -1; }
    public boolean isPlaying() { return false; }
    public boolean hasCurrentTrack() { return false; }
    public boolean isStopped() { return true; }
    public boolean isPaused() { return false; }
    public boolean isStreaming() { return false; }
}
