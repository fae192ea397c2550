package wsmr.music.ghanagospel;

// SKELETON: the playback issue fills it.
public class MediaControl {
    public enum Action {
        PLAY,
        PAUSE,
        STOP,
        SEEK_TO
    }

    public boolean supportsAction(Action action) { return false; }
    public void seekTo(int millis) {}
}
