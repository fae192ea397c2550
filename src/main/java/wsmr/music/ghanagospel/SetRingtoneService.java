package wsmr.music.ghanagospel;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the ringtone, notification or alarm sound: the track is copied into the shared
 * Ringtones, Notifications or Alarms folder through the media store, which registers it, and is
 * set as the default of its type. Answers with RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * A caller must always put AUDIO_ITEM; a missing item is dereferenced below. AUDIO_FOLDER may
     * be absent or empty, and RINGTONE_TYPE defaults to TYPE_RINGTONE.
     */
    static final String AUDIO_ITEM = "wsmr.music.ghanagospel.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "wsmr.music.ghanagospel.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "wsmr.music.ghanagospel.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "wsmr.music.ghanagospel.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "wsmr.music.ghanagospel.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // The media store refuses a file path (_data) from the app, so the row is made first, by
        // folder and name, and the track is written into the file it names.
        ContentValues values = new ContentValues();
        // The file takes the last segment of the track's uri as its name, so a track under
        // "a/b/song.mp3" becomes "song.mp3".
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, Uri.parse(item.uri).getLastPathSegment());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectory(type));
        // The type's flag is what lists the file among ringtones, notifications or alarms. getFlag
        // and getDirectory must map each type the same way.
        values.put(getFlag(type), true);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

        // Stays ERROR unless the row was made, the whole track copied and the default set.
        String action = ERROR;
        if (uri != null) {
            try (InputStream in = openTrack(item, folder); OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                // Set only after the last byte is written, so the default never points at a
                // partial file.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = RINGTONE_SET;
            } catch (IOException ex) {
                ex.printStackTrace();
                // A row without its track would be offered as a sound that does not play.
                getContentResolver().delete(uri, null, null);
            }
        }

        Intent result = new Intent(action);
        // Every category of a broadcast must appear in a receiver's filter, so receivers of
        // RINGTONE_SET and ERROR must declare CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    /**
     * Assets are read from the playlist's folder (the asset root when it has none); other
     * tracks from their web address.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A null or empty folder reads the asset from the root: with folder "music" the path
            // is "music/" plus the uri.
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        return HttpDownloader.openConnection(item.uri, null, null, 30000, 60000).getInputStream();
    }

    /**
     * Any type other than notification or alarm goes to Ringtones, matching the fallback in
     * getFlag.
     */
    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private static String getFlag(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
            case RingtoneManager.TYPE_ALARM:
                return MediaStore.Audio.AudioColumns.IS_ALARM;
            default:
                return MediaStore.Audio.AudioColumns.IS_RINGTONE;
        }
    }
}
