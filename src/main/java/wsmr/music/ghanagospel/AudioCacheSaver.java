/*
 * Runs on the IntentService worker thread, one intent at a time, saving a cache map to private
 * storage and reporting the outcome by broadcast.
 */
package wsmr.music.ghanagospel;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap of extra AUDIO_CACHE to the app-private file named by extra FILENAME,
 * then broadcasts SAVED or ERROR with that name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("wsmr.music.ghanagospel.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("wsmr.music.ghanagospel.extra.AUDIO_CACHE");
        // ERROR is the default, so a missing name, a missing map or a failed write all report it.
        String result = "wsmr.music.ghanagospel.AudioCacheSaver.broadcast.ERROR";
        if (fileName != null && cache != null) {
            // MODE_PRIVATE replaces any earlier content, and try-with-resources closes the stream,
            // flushing its buffer, before the broadcast goes out.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)))) {
                cache.write(out);
                result = "wsmr.music.ghanagospel.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The name, which is null when absent, lets a receiver tell which cache file the result is
        // for.
        broadcast.putExtra("wsmr.music.ghanagospel.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }
}
