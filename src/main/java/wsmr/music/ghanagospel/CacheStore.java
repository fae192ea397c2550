package wsmr.music.ghanagospel;

/**
 * The downloaded copies of tracks, each kept under the uri it came from.
 */
public interface CacheStore {
    String getCacheDirectory();

    /**
     * Callers that get CacheItem.empty() share one instance and must not write to it.
     */
    CacheItem getItem(String fromURI);

    boolean hasItem(String fromURI);

    /**
     * True once a local file path has been given to the uri.
     */
    boolean isCached(String fromURI);

    CacheItem.CacheStatus getStatus(String fromURI);

    String getFilePath(String fromURI);

    String getFileName(String fromURI);

    String generateFileName(String fromURI);

    /**
     * Progress is a byte count kept as an int, like CacheItem.progress.
     */
    void setProgress(String fromURI, int bytes);

    void setProgressStatus(String fromURI, int bytes, CacheItem.CacheStatus status);

    void setPath(String fromURI, String toPath);

    void setStatus(String fromURI, CacheItem.CacheStatus newStatus);

    void setDownloaded(String fromURI, boolean downloaded);

    void setListener(CacheListener listener);
}
