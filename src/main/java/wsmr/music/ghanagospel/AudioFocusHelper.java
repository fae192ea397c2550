package wsmr.music.ghanagospel;

// SKELETON: the playback issue fills it.
public class AudioFocusHelper {
    public boolean requestFocus(int streamType) { return false; }
}
