/*
 * Runs one of two jobs chosen by which: 0 drives a TunnelEngine's forwarder loop until running
 * turns false, and any other value refreshes a MainActivity's tab and status. Each loop turn waits
 * on the selector, then dispatches queued packets, runs queued tasks, serves ready sockets and,
 * every ten seconds, expires idle sessions. When the loop ends it closes every session and then
 * the selector.
 */
package app.firewall;

import dev.sydezo.shield.MainActivity;

import java.nio.channels.SelectionKey;
import java.util.ArrayList;
import java.util.Iterator;

import kotlin.jvm.functions.Function0;

public final class ForwarderTask implements Runnable {
    public final int which;
    public final Object state;

    public ForwarderTask(int which, Object state) {
        this.which = which;
        this.state = state;
    }

    @Override
    public void run() {
        switch (which) {
            case 0: {
                // TunnelEngine main loop
                TunnelEngine t = (TunnelEngine) state;
                long lastCleanup = System.currentTimeMillis();
                while (t.running) {
                    try {
                        // Waits at most one second, so the queues and the idle sweep are reached
                        // even with no socket activity; a selector failure ends the loop.
                        t.selector.select(1000);
                    } catch (Exception ignored) {
                        break;
                    }

                    IpPacket p;
                    // A packet or task that throws is dropped on its own, without stopping the
                    // loop or the rest of the queue.
                    while ((p = t.packetQueue.poll()) != null) {
                        try {
                            t.dispatchPacket(p);
                        } catch (Exception ignored) {
                        }
                    }
                    Function0 task;
                    while ((task = t.taskQueue.poll()) != null) {
                        try {
                            task.invoke();
                        } catch (Exception ignored) {
                        }
                    }

                    Iterator<SelectionKey> it = t.selector.selectedKeys().iterator();
                    while (it.hasNext()) {
                        SelectionKey key = it.next();
                        // The selector never clears selectedKeys itself; without this removal the
                        // same key would be handled again on the next turn.
                        it.remove();
                        Object attachment = key.attachment();
                        try {
                            if (!key.isValid()) continue;
                            if (attachment instanceof TcpSession) {
                                ((TcpSession) attachment).handleEvent(key);
                            } else if (attachment instanceof UdpSession) {
                                ((UdpSession) attachment).receive();
                            }
                        } catch (Exception ignored) {
                            // A TCP session that fails is reset toward the client and closed; a
                            // failing UDP session is only closed.
                            if (attachment instanceof TcpSession) {
                                // RST|ACK
                                TcpSession.sendPacket((TcpSession) attachment, 20, null, 0, 0, 0, 30);
                                ((TcpSession) attachment).close();
                            } else if (attachment instanceof UdpSession) {
                                ((UdpSession) attachment).close();
                            }
                        }
                    }

                    long now = System.currentTimeMillis();
                    if (now - lastCleanup > 10000) {
                        // Copies are iterated because close() removes the session from the map
                        // being walked.
                        for (TcpSession ts : new ArrayList<>(t.tcpSessions.values())) {
                            // Connected TCP flows may idle ten minutes, unfinished connects 30
                            // seconds; a flow that never connected and was last active 40 s ago
                            // gets a reset here.
                            if (now - ts.lastActivity > (ts.connected ? 600000L : 30000L)) {
                                // RST|ACK
                                TcpSession.sendPacket(ts, 20, null, 0, 0, 0, 30);
                                ts.close();
                            }
                        }
                        for (UdpSession us : new ArrayList<>(t.udpSessions.values())) {
                            if (now - us.lastActivity > 120000L) {
                                us.close();
                            }
                        }
                        lastCleanup = now;
                    }
                }

                // On shutdown sessions are closed without sending anything to the client.
                for (TcpSession ts : new ArrayList<>(t.tcpSessions.values())) {
                    ts.close();
                }
                for (UdpSession us : new ArrayList<>(t.udpSessions.values())) {
                    us.close();
                }
                try {
                    t.selector.close();
                } catch (Exception ignored) {
                }
                break;
            }
            default: {
                // Re-show the current tab if it is one of the first two, then refresh the status.
                MainActivity activity = (MainActivity) state;
                if (activity.currentTab == 0 || activity.currentTab == 1) activity.showTab(activity.currentTab);
                activity.updateStatus();
                break;
            }
        }
    }
}
