/*
 * Declares the VPN network unmetered through the given builder.
 */
package app.firewall;

import android.net.VpnService;

public abstract class VpnBuilderUtil  {

    public static void setUnmetered(VpnService.Builder builder) {
        builder.setMetered(false);
    }
}
