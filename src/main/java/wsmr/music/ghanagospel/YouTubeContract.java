package wsmr.music.ghanagospel;

import android.net.Uri;

/**
 * The YouTube provider's tables. Channels: _id, title, link (the feed URL, one row each),
 * last_update. Videos: _id, channel_id, title, video_id, description, pubdate, thumb, last_update.
 */
public final class YouTubeContract {
    /**
     * Must match the authority the provider is declared under in the manifest.
     */
    public static final String AUTHORITY = "wsmr.music.ghanagospel.youtube";

    private YouTubeContract() {
    }

    public static final class Channels {
        /**
         * Appending /<id> addresses a single channel; the provider matches it as CHANNEL.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");
    }

    public static final class Videos {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/videos");
    }
}
