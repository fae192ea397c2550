/*
 * Specialises AudioService for short sound effects. It supplies a fixed media type and
 * notification id, its own soundboard action strings and empty playback callbacks. onStartCommand
 * sends each incoming intent, by its action, to one of the base class playback methods. A play
 * request that arrives while already playing restarts the sound from the beginning before the base
 * class handles it.
 */
package wsmr.music.ghanagospel;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	@Override final int getMediaType() {
		return 1;
	}

	@Override final int getNotificationId() {
		return 2;
	}

	/**
	 * These action strings are what onStartCommand compares incoming intents against, so the
	 * senders must use exactly these values.
	 */
	@Override public final String getPlayAction() {
		return "wsmr.music.ghanagospel.soundboard.action.PLAY";
	}

	@Override public final String getPauseAction() {
		return "wsmr.music.ghanagospel.soundboard.action.PAUSE";
	}

	@Override public final String getStopAction() {
		return "wsmr.music.ghanagospel.soundboard.action.STOP";
	}

	@Override public final String getSkipAction() {
		return "wsmr.music.ghanagospel.soundboard.action.SKIP";
	}

	@Override public final String getRewindAction() {
		return "wsmr.music.ghanagospel.soundboard.action.REWIND";
	}

	/**
	 * This and the five callbacks below are empty, so this service reacts to no track, progress or
	 * state change here.
	 */
	@Override protected final void onTrackChanged(String trackTitle) {
	}

	@Override protected final void onProgressChanged(String progressStatus, long progressTime) {
	}

	@Override protected final void onPlaybackStopped() {
	}

	@Override protected final void onPlaybackReset() {
	}

	@Override protected final void onPlaybackPaused() {
	}

	@Override protected final void onPlaybackCompleted() {
	}

	/**
	 * Focus is requested only when it isn't already held and a focus manager exists. If the
	 * request fails, audioFocus stays as it was and the next call tries again.
	 */
	@Override final void ensureAudioFocus() {
		if (audioFocus != AudioFocus.Focused && focusManager != null) {
			if (focusManager.requestFocus(AudioManager.STREAM_MUSIC)) {
				audioFocus = AudioFocus.Focused;
			}
		}
	}

	@Override final void playFromIntent(Intent intent) {
		// The restart applies only while already playing. If the player lacks SEEK_TO, no seek
		// happens and the base playFromIntent is still called.
		if (playbackState == PlaybackState.Playing && player != null) {
			// Restart sound effect from beginning
			if (player.supportsAction(MediaControl.Action.SEEK_TO)) {
				player.seekTo(0);
			}
		}
		super.playFromIntent(intent);
	}

	@Override public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	/**
	 * When the MediaPlayer is prepared, the state becomes Playing and the notification text is set
	 * to the title plus the playing label before the playback notification starts.
	 */
	@Override public void onPrepared(MediaPlayer player) {
		setState(PlaybackState.Playing);
		updateNotification(this.getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		startPlaybackNotification();
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent and any action not listed below are ignored.
		if (intent != null) {
			String action = intent.getAction();

			if (getPlayAction().equals(action)) {
				playFromIntent(intent);
			} else if (getPauseAction().equals(action)) {
				pause(true);
			} else if (getSkipAction().equals(action)) {
				skip();
			} else if (getStopAction().equals(action)) {
				stopPlayback();
			} else if (getRewindAction().equals(action)) {
				rewind();
			} else if ("wsmr.music.ghanagospel.soundboard.action.URL".equals(action)) {
				playUrl(intent);
			} else if ("wsmr.music.ghanagospel.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			} else if ("wsmr.music.ghanagospel.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}
		// START_NOT_STICKY: if the system kills the service, it is not recreated until another
		// start intent arrives.
		return START_NOT_STICKY;
	}
}
