package wsmr.music.ghanagospel;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;

/**
 * The player of one track. It starts the track as soon as it is prepared and only then tells the
 * service, so a service that overrides onPrepared (SoundboardService) still plays.
 */
public class MediaControl {
    public enum Action {
        PLAY,
        PAUSE,
        STOP,
        SEEK_TO
    }

    final MediaPlayer mediaPlayer = new MediaPlayer();
    private final boolean liveStream;

    MediaControl(final AudioService service, boolean liveStream) {
        this.liveStream = liveStream;
        // Media type 1 is the soundboard's sound effects; both play on the music stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // AudioAttributes exist from Lollipop; older devices only take a stream type.
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(service.getMediaType() == 1
                            ? AudioAttributes.CONTENT_TYPE_SONIFICATION : AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                player.start();
                service.onPrepared(player);
            }
        });
        // Completion and errors go straight to the service; only prepare is wrapped.
        mediaPlayer.setOnCompletionListener(service);
        mediaPlayer.setOnErrorListener(service);
    }

    /**
     * A live stream has no position to seek to.
     */
    public boolean supportsAction(Action action) {
        // Every action but SEEK_TO is allowed; SEEK_TO only when not live.
        return action != Action.SEEK_TO || !liveStream;
    }

    /**
     * Does not check supportsAction; callers ask it first for a live stream.
     */
    public void seekTo(int millis) {
        mediaPlayer.seekTo(millis);
    }
}
