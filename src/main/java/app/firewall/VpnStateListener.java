/*
 * Forwards each VPN state change to the activity, so the screen updates on the UI thread whichever
 * thread reported the change.
 */
package app.firewall;

import dev.sydezo.shield.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Told of each VPN state change by ShieldVpnService; refreshes the activity on the UI thread.
 */
public final class VpnStateListener implements Function0 {
    public final MainActivity activity;

    public VpnStateListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // The service may call this from a thread other than the UI thread, so the update is
        // posted instead of run in place.
        this.activity.runOnUiThread(new ForwarderTask(1, this.activity));
        return Unit.INSTANCE;
    }
}
