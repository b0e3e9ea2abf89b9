/*
 * Runs one deferred job chosen by kind. Kind 0 loads an app icon: the receiver is a PackageManager
 * and the argument an ApplicationInfo, and any lookup failure yields null. Every other kind treats
 * the receiver as a TunnelEngine and the argument as a predicate on uids. It closes each TCP and
 * UDP session whose uid the predicate accepts. NetworkWatcher creates the second kind, adds it to
 * the engine's taskQueue and wakes the engine's selector.
 */
package app.firewall;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class DeferredTask implements Function0 {
    public final int kind;
    public final Object argument;
    public final Object receiver;

    public DeferredTask(Object receiver, Object argument, int kind) {
        this.kind = kind;
        this.receiver = receiver;
        this.argument = argument;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                PackageManager pm = (PackageManager) this.receiver;
                ApplicationInfo info = (ApplicationInfo) this.argument;
                // Stays null when getApplicationIcon throws, so callers must accept a null icon.
                Drawable icon = null;
                try {
                    icon = pm.getApplicationIcon(info);
                } catch (Exception ex) {
                }
                return icon;
            }
            default: {
                // Close the sessions whose uid the filter matches
                TunnelEngine packetLoop = (TunnelEngine) this.receiver;
                Function1 filter = (Function1) this.argument;
                Iterable tcpValues = packetLoop.tcpSessions.values();
                // Matches are collected first and closed in a second pass, so close never runs
                // while the iterator over tcpSessions.values() is still open.
                ArrayList matchingTcp = new ArrayList<>();
                Iterator it = tcpValues.iterator();
                while (it.hasNext()) {
                    Object session = it.next();
                    if ((Boolean) filter.invoke(((TcpSession) session).uid)) {
                        matchingTcp.add(session);
                    }
                }
                for (TcpSession session : (ArrayList<TcpSession>) matchingTcp) {
                    TcpSession.sendPacket(session, 20, null, 0, 0, 0, 30);
                    session.close();
                }
                Iterable udpValues = packetLoop.udpSessions.values();
                // UDP sessions follow the same collect-then-close pattern, but no packet is sent
                // before close.
                ArrayList matchingUdp = new ArrayList<>();
                for (Object session : udpValues) {
                    if ((Boolean) filter.invoke(((UdpSession) session).uid)) {
                        matchingUdp.add(session);
                    }
                }
                for (UdpSession session : (ArrayList<UdpSession>) matchingUdp) {
                    session.close();
                }
                return Unit.INSTANCE;
            }
        }
    }
}
