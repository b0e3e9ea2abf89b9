/*
 * Keeps the set of enabled filter lists in step with a checkbox. Each change adds or removes the
 * entry's id in the shared LinkedHashSet and saves a copy under "lists" in the shared preferences.
 * It then refreshes the domain count view and reloads the VPN. The set is owned by the code that
 * built the listener, and this listener edits it in place.
 */
package app.firewall;

import android.widget.CompoundButton;
import android.widget.TextView;

import dev.sydezo.shield.MainActivity;
import dev.sydezo.shield.ShieldVpnService;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;

public final class ListToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final LinkedHashSet selectedLists;
    public final AppEntry listName;
    public final MainActivity activity;
    public final List rulesView;
    public final TextView countView;

    public ListToggleListener(LinkedHashSet linkedHashSet, AppEntry appEntry, MainActivity mainActivity, List list, TextView textView) {
        this.selectedLists = linkedHashSet;
        this.listName = appEntry;
        this.activity = mainActivity;
        this.rulesView = list;
        this.countView = textView;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        List list = MainActivity.tabs;
        LinkedHashSet linkedHashSet = this.selectedLists;
        String packageName = this.listName.id;
        if (isChecked) {
            // Lists are keyed by the entry's id. Adding an id already present, or
            // removing one that is absent, changes nothing.
            linkedHashSet.add(packageName);
        } else {
            linkedHashSet.remove(packageName);
        }
        // toSet makes a separate set, so later toggles that change the live LinkedHashSet do not
        // alter the set handed to the editor; apply writes asynchronously.
        Set set = CollectionsKt.toSet(linkedHashSet);
        FirewallUtils.sp.edit().putStringSet("lists", set).apply();
        List list2 = this.rulesView;
        TextView textView = this.countView;
        MainActivity mainActivity = this.activity;
        // The count is refreshed from the already updated set before the VPN reload.
        MainActivity.updateDomainCount(list2, textView, mainActivity, linkedHashSet);
        byte[] bArr = ShieldVpnService.ipv4Address;
        FirewallUtils.reloadVpn(mainActivity);
    }
}
