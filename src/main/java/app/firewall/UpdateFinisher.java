/*
 * Ends a blocklist update using holders shared with the code that started it. The failed-list
 * names choose the status message, the update button is read back through the holder, and the
 * selected list ids feed the domain-count refresh.
 */
package app.firewall;

import android.widget.TextView;

import dev.sydezo.shield.MainActivity;
import dev.sydezo.shield.ShieldVpnService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

/**
 * Final step of a blocklist update. It reports the result, re-enables the update button, refreshes
 * the domain count and reloads the VPN. It touches views, so it must run on the main
 * thread.
 */
public final class UpdateFinisher implements Runnable {
    public final TextView statusView;
    /**
     * Names of lists that failed to update; an empty list means every list succeeded.
     */
    public final ArrayList failedNames;
    /**
     * Holds the update button; it must be set before run, or run throws
     * UninitializedPropertyAccessException.
     */
    public final Ref.ObjectRef updateHolder;
    public final MainActivity activity;
    public final List listNames;
    public final TextView rulesView;
    public final LinkedHashSet selectedLists;

    public UpdateFinisher(TextView textView, ArrayList arrayList, Ref.ObjectRef objectRef, MainActivity mainActivity, List list, TextView textView2, LinkedHashSet linkedHashSet) {
        this.statusView = textView;
        this.failedNames = arrayList;
        this.updateHolder = objectRef;
        this.activity = mainActivity;
        this.listNames = list;
        this.rulesView = textView2;
        this.selectedLists = linkedHashSet;
    }

    @Override // java.lang.Runnable
    public final void run() {
        List list = MainActivity.tabs;
        // Failures are joined with ", ", so ["A", "B"] gives "Couldn’t update: A, B. The previous
        // copies are still in use."
        this.statusView.setText(this.failedNames.isEmpty() ? "All lists up to date." : "Couldn’t update: " + CollectionsKt.joinToString(this.failedNames, ", ", "", "", -1, "...", null) + ". The previous copies are still in use.");
        Object obj = this.updateHolder.element;
        if (obj == null) {
            Intrinsics.throwUninitializedPropertyAccessException("update");
            throw null;
        }
        ((TextView) obj).setEnabled(true);
        List list2 = this.listNames;
        TextView textView = this.rulesView;
        LinkedHashSet linkedHashSet = this.selectedLists;
        MainActivity mainActivity = this.activity;
        // The count is refreshed from the same selection set before the VPN reload.
        MainActivity.updateDomainCount(list2, textView, mainActivity, linkedHashSet);
        byte[] bArr = ShieldVpnService.ipv4Address;
        FirewallUtils.reloadVpn(mainActivity);
    }
}
