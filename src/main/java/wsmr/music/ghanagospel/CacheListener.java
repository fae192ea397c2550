/*
 * Receives a uri together with the cache status it has moved to.
 */
package wsmr.music.ghanagospel;

public interface CacheListener {
    void onStatusChanged(String fromURI, CacheItem.CacheStatus newStatus);
}
