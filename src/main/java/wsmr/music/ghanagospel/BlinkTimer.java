package wsmr.music.ghanagospel;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every intervalMillis on the main thread while running is set.
 */
public class BlinkTimer {
    boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    final long intervalMillis = 500;
    final Runnable tickRunnable;

    public BlinkTimer(final Runnable task) {
        tickRunnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                // The task still runs once after running is cleared; only the next tick is not
                // posted.
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
