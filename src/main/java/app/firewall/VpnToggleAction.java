/*
 * Maps a selected index to a VPN action. Index 0 asks the activity to request the VPN, and any
 * other value sends ShieldVpnService an intent carrying its stop action.
 */
package app.firewall;

import android.content.Intent;

import dev.sydezo.shield.MainActivity;
import dev.sydezo.shield.ShieldVpnService;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class VpnToggleAction implements Function1 {
    public final MainActivity activity;

    public VpnToggleAction(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        int intValue = ((Integer) obj).intValue();
        List list = MainActivity.tabs;
        MainActivity mainActivity = this.activity;
        if (intValue == 0) {
            mainActivity.requestVpn();
        } else {
            byte[] bArr = ShieldVpnService.ipv4Address;
            Intrinsics.checkNotNullParameter(mainActivity, "c");
            // The stop request goes through startService, which delivers the intent to the
            // service's onStartCommand.
            mainActivity.startService(new Intent(mainActivity, (Class<?>) ShieldVpnService.class).setAction("dev.sydezo.shield.STOP"));
        }
        return Unit.INSTANCE;
    }
}
