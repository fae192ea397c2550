package wsmr.music.ghanagospel;

/**
 * A stream server's statistics. The shared empty() instance stands for "no statistics".
 */
public class ShoutcastInfo {
    /**
     * Every caller of empty() gets this one instance, so its fields must never be written.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    int currentListeners;
    int streamStatus;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    /**
     * Starts as "", and parse always sets a trimmed field, so getSongTitle never returns null.
     */
    String songTitle = "";

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
