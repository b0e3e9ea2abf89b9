/*
 * Keeps a Quick Settings tile in step with the static running flag of ShieldVpnService and toggles
 * protection on tap. A tap while running sends the service a STOP intent. Otherwise it opens
 * MainActivity with a turnOn extra when VPN consent is still missing, or starts the VPN directly
 * through FirewallUtils.
 */
package dev.sydezo.shield;

import app.firewall.FirewallUtils;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

/** Quick Settings tile that toggles the VPN and shows whether it is running. */
public final class ShieldTile extends TileService {

    @Override
    public void onStartListening() {
        // Fills the shared preferences only if still null, so a tile bound in a fresh process
        // reads the same "shield" store as the service.
        if (FirewallUtils.sp == null) {
            FirewallUtils.sp = getApplicationContext().getSharedPreferences("shield", MODE_PRIVATE);
        }
        Tile tile = getQsTile();
        if (tile != null) {
            tile.setState(ShieldVpnService.running ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                tile.setSubtitle(ShieldVpnService.running ? "Protected" : "Off");
            }
            tile.updateTile();
        }
    }

    @Override
    public void onClick() {
        if (ShieldVpnService.running) {
            startService(new Intent(this, ShieldVpnService.class).setAction("dev.sydezo.shield.STOP"));
            return;
        }
        if (VpnService.prepare(this) != null) {
            // VPN consent still needed: open the app and ask it to turn protection on.
            Intent open = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("turnOn", true);
            // On API 34 and later startActivityAndCollapse is given an immutable PendingIntent;
            // older releases take the plain Intent.
            if (Build.VERSION.SDK_INT >= 34) {
                PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_IMMUTABLE);
                startActivityAndCollapse(pi);
            } else {
                startActivityAndCollapse(open);
            }
            return;
        }
        FirewallUtils.startVpn(this);
    }
}
