package wsmr.music.ghanagospel;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: the YouTube issue fills it.
public class YouTubeService extends IntentService {
    public YouTubeService() {
        super("YouTubeService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
