package dev.sydezo.shield;

import static org.junit.Assert.*;

import android.content.Intent;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import stubs.ShadowTunBuilder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTunBuilder.class})
public class SmokeTest {
    @Test
    public void blocked() throws Exception {
        ShieldVpnService service = Robolectric.buildService(ShieldVpnService.class,
            new Intent().setAction("dev.sydezo.shield.START")).create().startCommand(0, 1).get();
        for (int i = 0; i < 100 && !ShieldVpnService.running; i++) Thread.sleep(50);
        assertTrue(ShieldVpnService.running);
        System.out.println("ROUTES " + ShadowTunBuilder.routes);
        ShadowTunBuilder.send(Packets.ipv4(17, Packets.APP, Packets.RESOLVER, Packets.udp(40000, 53, Packets.query(7, "ads.example.com", 1))));
        byte[] reply = ShadowTunBuilder.receive(3000);
        assertNotNull(reply);
        List<String> a = Packets.addresses(Packets.udpPayload(reply));
        System.out.println("ANSWER " + a);
        assertEquals("[0.0.0.0]", a.toString());
    }
}
