package oblanix.app;

import android.os.Handler;

/**
 * Runs an action every interval milliseconds while running is set. The owner starts it by posting
 * runnable to handler and setting running, and stops it by removing runnable and clearing running.
 */
public class BlinkTicker {

    public final Handler handler = new Handler();
    public long interval = 500L;
    public volatile boolean running;

    public final Runnable runnable;

    public BlinkTicker(final Runnable action) {
        runnable = new Runnable() {
            @Override
            public void run() {
                // Checked on each tick, so clearing running ends the loop even when a tick is
                // already queued on the handler.
                if (!running) return;
                action.run();
                handler.postDelayed(this, interval);
            }
        };
    }
}
