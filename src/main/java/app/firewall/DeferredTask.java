package app.firewall;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Iterator;

public final class DeferredTask implements j.a_2 {
    public final int kind;
    public final Object argument;
    public final Object receiver;

    public DeferredTask(Object receiver, Object argument, int kind) {
        this.kind = kind;
        this.receiver = receiver;
        this.argument = argument;
    }

    @Override
    public final Object a() {
        switch (this.kind) {
            case 0: {
                PackageManager pm = (PackageManager) this.receiver;
                ApplicationInfo info = (ApplicationInfo) this.argument;
                Drawable icon = null;
                try {
                    icon = pm.getApplicationIcon(info);
                } catch (Exception ex) {
                }
                return icon;
            }
            default: {
                // Close the sessions whose uid the filter matches
                PacketLoop packetLoop = (PacketLoop) this.receiver;
                j.l_2 filter = (j.l_2) this.argument;
                Iterable tcpValues = packetLoop.tcpSessions.values();
                ArrayList matchingTcp = new ArrayList<>();
                Iterator it = tcpValues.iterator();
                while (it.hasNext()) {
                    Object session = it.next();
                    if ((Boolean) filter.a(((TcpSession) session).uid)) {
                        matchingTcp.add(session);
                    }
                }
                for (TcpSession session : (ArrayList<TcpSession>) matchingTcp) {
                    TcpSession.sendPacket(session, 20, null, 0, 0, 0, 30);
                    session.close();
                }
                Iterable udpValues = packetLoop.udpSessions.values();
                ArrayList matchingUdp = new ArrayList<>();
                for (Object session : udpValues) {
                    if ((Boolean) filter.a(((UdpSession) session).uid)) {
                        matchingUdp.add(session);
                    }
                }
                for (UdpSession session : (ArrayList<UdpSession>) matchingUdp) {
                    session.close();
                }
                return b.d_2.a;
            }
        }
    }
}
