package wsmr.music.ghanagospel;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Interstitial base class. State shared with the audio service is static, so at most one pause and
 * resume cycle is tracked across all instances.
 */
public abstract class InterstitialHelperBase {

    /** True while waiting for the audio service to notify us of paused state. */
    static boolean awaitingPause;
    static AudioItem pendingAudioItem;
    private static boolean audioServiceStarted;
    private static AudioServiceReceiver stateReceiver;
    private static Context appContext;

    private Runnable pendingAction;

    boolean enabled = true;

    /**
     * Helper to pause the audio service before an interstitial is shown.
     */
    protected static void pauseAudioService(Context context) {
        // The context is kept until resumeAudioIfPaused, so callers should pass one that lives
        // that long.
        appContext = context;
        // Pause the audio if it is currently playing, and register a service receiver so
        // that we afterward resume the audio playback if it was playing.
        registerStateReceiver(context);
        // Set before starting the service so a PAUSED broadcast that arrives quickly is not
        // missed.
        awaitingPause = true;
        Intent pauseIntent = new Intent("wsmr.music.ghanagospel.audio.action.PAUSE_IF_PLAYING", null, context, AudioService.class);
        // startService returns null when the service cannot be found, in which case nothing will
        // resume and the receiver is removed again.
        audioServiceStarted = (context.startService(pauseIntent) != null);
        if (!audioServiceStarted) {
            appContext = null;
            awaitingPause = false;
            InterstitialHelperBase.unregisterStateReceiver(context);
        }
    }

    static void registerStateReceiver(Context context) {
        // Register broadcast receiver to listen for state changes.
        if (stateReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("wsmr.music.ghanagospel.broadcast.STATE_CHANGED");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, stateFilter);
        }
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    static void unregisterStateReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException ex) {
                // Unregistering a receiver that is not registered throws IllegalArgumentException;
                // this is logged and the field is cleared anyway.
                ex.printStackTrace();
            }
            stateReceiver = null;
        }
    }

    /**
     * Helper to resume playback if the audio was paused.
     */
    protected static void resumeAudioIfPaused() {
        // Does nothing but clear the context when no pause was requested or the service was
        // absent.
        if (appContext != null && audioServiceStarted) {
            unregisterStateReceiver(appContext);
            if (pendingAudioItem != null) {
                Intent playIntent = new Intent("wsmr.music.ghanagospel.audio.action.PLAY_IF_PAUSED", null, appContext, AudioService.class);
                playIntent.putExtra("wsmr.music.ghanagospel.extra.AUDIO_ITEM", pendingAudioItem);
                appContext.startService(playIntent);
                pendingAudioItem = null;
            } else {
                // No paused item arrived, so stop waiting; a late PAUSED broadcast will then not
                // be recorded.
                awaitingPause = false;
            }
        }
        appContext = null;
    }

    protected abstract boolean preload(Activity ctx);

    protected abstract boolean isLoaded();

    /**
     * The action runs once at most: runPendingAction clears it, so the later timing hooks find
     * nothing left to run.
     */
    public final boolean showAd(Activity ctx, Runnable afterClosedAction) {
        pendingAction = afterClosedAction;
        if (getShowTiming() == ShowTiming.RUN_BEFORE_SHOWING) {
            runPendingAction();
            InterstitialTracker.onInterstitialEvent();
        }
        boolean shown = show(ctx);
        // If the ad could not be shown, the action runs right away whatever the timing, so callers
        // are never left waiting.
        if (!shown || getShowTiming() == ShowTiming.RUN_AFTER_SHOWING) {
            runPendingAction();
            InterstitialTracker.onInterstitialEvent();
        }
        return shown;
    }

    protected abstract boolean show(Activity ctx);

    protected abstract ShowTiming getShowTiming();

    protected void onShown(Activity ctx) {
    }

    protected final void onAdClosed() {
        if (getShowTiming() == ShowTiming.RUN_ON_CLOSED || getShowTiming() == ShowTiming.RUN_ON_CLOSED_OR_FAILED){
            runPendingAction();
        }
        InterstitialTracker.onInterstitialEvent();
    }

    protected final void onAdFailed() {
        if (getShowTiming() == ShowTiming.RUN_ON_CLOSED_OR_FAILED) {
            runPendingAction();
        }
        InterstitialTracker.onInterstitialEvent();
    }

    /**
     * Inner class to receive state-change messages from the audio service.
     * Remembers the item that was paused for an interstitial ad so that
     * playback can be resumed afterwards.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Upon receiving PAUSED state while waiting for a pause, stores the
         * current item for later resumption.
         *
         * @param context
         * @param intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null && "wsmr.music.ghanagospel.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String stateName = intent.getStringExtra("wsmr.music.ghanagospel.extra.STATE");
                // valueOf throws on a null or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Paused:
                        // Only the first PAUSED after a pause request is recorded; later ones
                        // leave the stored item as it is.
                        if (awaitingPause) {
                            pendingAudioItem = intent.getParcelableExtra("wsmr.music.ghanagospel.extra.CURRENT_ITEM");
                            awaitingPause = false;
                        }
                        break;
                }
            }
        }
    }
}
