package wsmr.music.ghanagospel;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: the store links, ringtone and ads issue fills it.
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
