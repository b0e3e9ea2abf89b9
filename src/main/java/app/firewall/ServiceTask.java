/*
 * Runs one service action chosen by mode. Reload and start both lock the service object, so they
 * never interleave with each other. Both check the static running flag first, so a reload while
 * stopped and a start while running do nothing.
 */
package app.firewall;

import android.net.ConnectivityManager;

import dev.sydezo.shield.ShieldVpnService;

import java.util.concurrent.Executors;

// Mode 0 stops the service, mode 1 reloads rules while running, other modes start the tunnel.
public final class ServiceTask implements Runnable {
    public final int mode;
    public final ShieldVpnService service;

    public ServiceTask(ShieldVpnService shieldVpnService, int i) {
        this.mode = i;
        this.service = shieldVpnService;
    }

    @Override
    public final void run() {
        int i = mode;
        ShieldVpnService shieldVpnService = service;
        switch (i) {
            case 0:
                shieldVpnService.stopVpn();
                shieldVpnService.stopSelf();
                return;
            case 1:
                synchronized (shieldVpnService) {
                    if (ShieldVpnService.running) {
                        shieldVpnService.loadBlocklists();
                        // The tunnel is rebuilt only when whether rules exist no longer matches
                        // the full-tunnel flag; if the restart fails, the service stops and
                        // returns without notifying.
                        if (FirewallRules.hasRules() != ShieldVpnService.fullTunnel) {
                            shieldVpnService.closeTunnel();
                            if (!shieldVpnService.startTunnel()) {
                                shieldVpnService.stopVpn();
                                shieldVpnService.stopSelf();
                                return;
                            }
                        } else {
                            TunnelEngine tunnelEngine = shieldVpnService.packetLoop;
                            if (tunnelEngine != null) {
                                FilterKeyMapper filterKeyMapper = new FilterKeyMapper(3);
                                // Otherwise the running loop gets a task through its queue, and
                                // the selector is woken so the loop picks up the task without
                                // waiting for I/O.
                                tunnelEngine.taskQueue.add(new DeferredTask(tunnelEngine, filterKeyMapper, 1));
                                tunnelEngine.selector.wakeup();
                            }
                        }
                        shieldVpnService.notifyStateChanged();
                    }
                }
                return;
            default:
                synchronized (shieldVpnService) {
                    if (!ShieldVpnService.running) {
                        shieldVpnService.loadBlocklists();
                        // The callback is registered once and kept in networkCallback, so a
                        // repeated start does not add a second one.
                        if (shieldVpnService.networkCallback == null) {
                            ConnectivityManager systemService = shieldVpnService.getSystemService(ConnectivityManager.class);
                            NetworkWatcher networkWatcher = new NetworkWatcher(shieldVpnService);
                            systemService.registerDefaultNetworkCallback(networkWatcher);
                            shieldVpnService.networkCallback = networkWatcher;
                        }
                        // A fresh pool of 8 threads is created on each start.
                        shieldVpnService.executor = Executors.newFixedThreadPool(8);
                        if (!shieldVpnService.startTunnel()) {
                            shieldVpnService.stopVpn();
                            shieldVpnService.stopSelf();
                        } else {
                            // running is set only after the tunnel starts, so a failed start
                            // leaves it false and a later start can try again.
                            ShieldVpnService.running = true;
                            Thread thread = new Thread(new KeepAliveTask(), "shield-stats");
                            thread.start();
                            shieldVpnService.workerThread = thread;
                            shieldVpnService.notifyStateChanged();
                        }
                    }
                }
                return;
        }
    }
}
