package wsmr.music.ghanagospel;

/**
 * What the cache knows of one uri: its local file, whether the file is complete, its status and
 * the playback progress stored for it.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * One shared instance: writing its public fields changes what every later empty() returns.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public boolean downloaded;
    public CacheStatus state = CacheStatus.NONE;
    public String path = "";
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }
}
