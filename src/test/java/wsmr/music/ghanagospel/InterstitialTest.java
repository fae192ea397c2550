/*
 * Checks when an interstitial runs its follow-up action relative to being shown, closed or
 * failing, and how InterstitialHelperBase pauses audio for an ad and resumes only after a pause it
 * asked for. Ad logs "shown" and the action logs "action" into the same list, so each result reads
 * as the order of the two. Pause and resume are checked through the service intents they start and
 * a STATE_CHANGED broadcast sent by the test.
 */
package wsmr.music.ghanagospel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
    private static final String P = "wsmr.music.ghanagospel.";
    /**
     * Shared by Ad and the action lambda; run() clears it before each case.
     */
    private final List<String> events = new ArrayList<>();

    /** An ad that shows when asked; the test closes it or makes it fail. */
    private class Ad extends StandInInterstitial {
        ShowTiming timing;

        @Override
        protected boolean show(Activity ctx) {
            // add always returns true here, so show reports that the ad was shown.
            return events.add("shown");
        }

        @Override
        protected ShowTiming getShowTiming() {
            return timing;
        }
    }

    private String run(ShowTiming timing, boolean fail) {
        events.clear();
        Ad ad = new Ad();
        ad.timing = timing;
        ad.showAd(null, () -> events.add("action"));
        // Closing or failing is what an ON_CLOSED timing waits for before it runs the action.
        if (fail) ad.onAdFailed(); else ad.onAdClosed();
        return events.toString();
    }

    /**
     * Sends the Paused state broadcast the audio service would send, then idles so receivers get
     * it.
     */
    private static void paused(AudioItem item) {
        Intent state = new Intent(P + "broadcast.STATE_CHANGED");
        state.addCategory(Intent.CATEGORY_DEFAULT);
        state.putExtra(P + "extra.STATE", "Paused");
        state.putExtra(P + "extra.CURRENT_ITEM", item);
        Host.app().sendBroadcast(state);
        Host.idle();
    }

    private static Intent started() {
        return shadowOf(Host.app()).getNextStartedService();
    }

    @Test
    public void showsAdAroundAudio() {
        assertEquals("[action, shown]", run(ShowTiming.RUN_BEFORE_SHOWING, false));
        assertEquals("[shown, action]", run(ShowTiming.RUN_AFTER_SHOWING, false));
        assertEquals("[shown, action]", run(ShowTiming.RUN_ON_CLOSED, false));
        // A failed ad skips the action under RUN_ON_CLOSED, but not under RUN_ON_CLOSED_OR_FAILED.
        assertEquals("[shown]", run(ShowTiming.RUN_ON_CLOSED, true));
        assertEquals("[shown, action]", run(ShowTiming.RUN_ON_CLOSED_OR_FAILED, true));

        AudioItem item = new AudioItem.Builder().build();
        InterstitialHelperBase.pauseAudioService(Host.app());
        assertEquals(P + "audio.action.PAUSE_IF_PLAYING", started().getAction());
        paused(item);
        InterstitialHelperBase.resumeAudioIfPaused();
        Intent play = started();
        assertEquals(P + "audio.action.PLAY_IF_PAUSED", play.getAction());
        // Resume asks to play the very item named in the Paused broadcast.
        assertEquals(item, play.getParcelableExtra(P + "extra.AUDIO_ITEM"));
    }

    @Test
    public void nothingToResume() {
        AudioItem item = new AudioItem.Builder().build();
        // No audio service: nothing to resume.
        InterstitialHelperBase.pauseAudioService(new ContextWrapper(Host.app()) {
            @Override
            public ComponentName startService(Intent service) {
                return null;
            }
        });
        paused(item);
        InterstitialHelperBase.resumeAudioIfPaused();
        assertNull(started());
        // Not playing: no pause came before the ad ended, and a late one is dropped.
        InterstitialHelperBase.pauseAudioService(Host.app());
        // Drops the PAUSE_IF_PLAYING intent so that the next check sees only what resume starts.
        started();
        InterstitialHelperBase.resumeAudioIfPaused();
        paused(item);
        // A Paused broadcast after the resume neither starts playback nor leaves a pending item.
        assertNull(started());
        assertNull(InterstitialHelperBase.pendingAudioItem);
    }
}
