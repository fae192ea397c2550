package wsmr.music.ghanagospel;

import android.media.MediaMetadataRetriever;

/**
 * A file's artist, album and year tags; null where the file has none.
 */
public class TrackDetails {
    public final String artist;
    public final String album;
    public final String year;

    TrackDetails(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * The tags of the retriever's file, or null when it has none of them.
     */
    static TrackDetails read(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // An object is made when at least one tag is present, so any single field can still be
        // null. The caller owns the retriever and must release it.
        return artist == null && album == null && year == null ? null : new TrackDetails(artist, album, year);
    }
}
