package wsmr.music.ghanagospel;

import android.content.Context;
import android.media.AudioManager;

/**
 * Asks the system for audio focus for the playback services.
 */
public class AudioFocusHelper {
    private final AudioManager audioManager;

    public AudioFocusHelper(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * True when lasting focus on that stream was granted. No listener is kept, so a loss of focus
     * is not reported: callers ask again each time playback starts.
     */
    public boolean requestFocus(int streamType) {
        // Any result other than GRANTED, including a refused request, gives false.
        return audioManager.requestAudioFocus(null, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }
}
