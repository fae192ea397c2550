package wsmr.music.ghanagospel;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the AudioCacheMap kept in the app-private file named by extra FILENAME and broadcasts it
 * as LOADED with extra AUDIO_CACHE; a file not yet written gives an empty cache of that name, an
 * unreadable one ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("wsmr.music.ghanagospel.extra.FILENAME");
        // Stays null for a missing file name or an unreadable file; null selects ERROR.
        AudioCacheMap cache = null;
        if (fileName != null) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
                cache = AudioCacheMap.read(in);
            } catch (FileNotFoundException ex) {
                // A file that does not exist yet is not an error: it means an empty cache.
                cache = new AudioCacheMap();
            } catch (IOException | IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }
        Intent broadcast = new Intent(cache != null
                ? "wsmr.music.ghanagospel.AudioCacheLoader.broadcast.LOADED"
                : "wsmr.music.ghanagospel.AudioCacheLoader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The name is sent back, possibly null, so a receiver can match the reply to its request.
        broadcast.putExtra("wsmr.music.ghanagospel.extra.FILENAME", fileName);
        broadcast.putExtra("wsmr.music.ghanagospel.extra.AUDIO_CACHE", cache);
        sendBroadcast(broadcast);
    }
}
