/*
 * Handles the dialog for one logged domain. Item 0 moves the domain into the allow list or the
 * block list, chosen by allowMode, and removes it from the other list. Any other item copies the
 * domain to the clipboard. Both lists are read as text through FirewallUtils, parsed into host
 * sets, rebuilt as newline-joined text and saved before the VPN is reloaded, so the reload sees
 * the new rules.
 */
package app.firewall;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.widget.Toast;

import dev.sydezo.shield.MainActivity;
import dev.sydezo.shield.ShieldVpnService;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;

public final class BlockToggleDialogListener implements DialogInterface.OnClickListener {
    public final boolean allowMode;
    public final QueryRecord domainHolder;
    public final MainActivity context;

    public BlockToggleDialogListener(boolean z, QueryRecord queryRecord, MainActivity mainActivity) {
        this.allowMode = z;
        this.domainHolder = queryRecord;
        this.context = mainActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        List list = MainActivity.tabs;
        String str = this.domainHolder.domain;
        MainActivity mainActivity = this.context;
        if (which == 0) {
            boolean z = this.allowMode;
            // First is the list the domain joins and second is the list it leaves; with allowMode
            // false the two roles swap.
            Pair pair = z ? new Pair(FirewallUtils.getAllowList(), FirewallUtils.getBlockList()) : new Pair(FirewallUtils.getBlockList(), FirewallUtils.getAllowList());
            String str2 = (String) pair.getFirst();
            String str3 = (String) pair.getSecond();
            Set parseHostList = FirewallUtils.parseHostList(str2);
            // Parsed hosts keep the order parseHostList yields and the domain is added last; if it
            // is already present, the set keeps the single earlier copy. For example, if parsing
            // yields a.com and b.com and the domain is c.com, the text becomes
            // "a.com\nb.com\nc.com".
            LinkedHashSet linkedHashSet = new LinkedHashSet(MapsKt.mapCapacity(parseHostList.size() + 1));
            linkedHashSet.addAll(parseHostList);
            linkedHashSet.add(str);
            String joinToString = CollectionsKt.joinToString(CollectionsKt.toList(linkedHashSet), "\n", "", "", -1, "...", null);
            // Removing a domain the other list lacks leaves its hosts unchanged; the list is only
            // re-serialized.
            String joinToString2 = CollectionsKt.joinToString(CollectionsKt.toList(SetsKt.minus(FirewallUtils.parseHostList(str3), str)), "\n", "", "", -1, "...", null);
            if (z) {
                FirewallUtils.setAllowList(joinToString);
                FirewallUtils.setBlockList(joinToString2);
            } else {
                FirewallUtils.setBlockList(joinToString);
                FirewallUtils.setAllowList(joinToString2);
            }
            byte[] bArr = ShieldVpnService.ipv4Address;
            FirewallUtils.reloadVpn(mainActivity);
            // Toast duration 1 is LENGTH_LONG.
            Toast.makeText(mainActivity, (z ? "Allowed " : "Blocking ").concat(str), 1).show();
            return;
        }
        ((ClipboardManager) mainActivity.getSystemService(ClipboardManager.class)).setPrimaryClip(ClipData.newPlainText("domain", str));
    }
}
