/*
 * While the service is marked running, flushes query statistics to preferences every fifteen
 * seconds; an interrupt ends the loop quietly.
 */
package app.firewall;

import dev.sydezo.shield.ShieldVpnService;

public final class KeepAliveTask implements Runnable {
    @Override
    public final void run() {
        try {
            while (ShieldVpnService.running) {
                Thread.sleep(15000L);
                QueryStats.flushToPrefs();
            }
        } catch (InterruptedException ignored) {
        }
    }
}
