/*
 * Once-a-second refresh loop. Each run redraws the current screen, updates the status and posts
 * itself back to the activity's handler, so it repeats until it is removed from that handler.
 */
package app.firewall;

import dev.sydezo.shield.MainActivity;

public final class PeriodicRefresher implements Runnable {
    public final MainActivity activity;

    public PeriodicRefresher(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity activity = this.activity;
        activity.screen.invoke();
        activity.updateStatus();
        activity.handler.postDelayed(this, 1000L);
    }
}
