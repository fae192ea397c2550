package wsmr.music.ghanagospel;

import android.net.Uri;

// SKELETON: the YouTube issue fills it.
public final class YouTubeContract {
    public static final class Channels {
        public static final Uri CONTENT_URI = Uri.parse("content://wsmr.music.ghanagospel.youtube/channels");
    }

    public static final class Videos {
        public static final Uri CONTENT_URI = Uri.parse("content://wsmr.music.ghanagospel.youtube/videos");
    }
}
