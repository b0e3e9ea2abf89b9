/*
 * Turns a tap on a Log row into a two-item dialog titled with the row's domain. Whether the row
 * was blocked decides the first item's label and is passed on, so the dialog listener knows which
 * action that item means.
 */
package app.firewall;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import dev.sydezo.shield.MainActivity;

/**
 * A tap on a Log row opens a dialog for its domain: item 0 allows a blocked domain or blocks an
 * allowed one, item 1 copies it. BlockToggleDialogListener handles the choice.
 */
public final class LogItemClickListener implements AdapterView.OnItemClickListener {
    public final MainActivity activity;
    public final DnsListAdapter adapter;

    public LogItemClickListener(MainActivity mainActivity, DnsListAdapter dnsListAdapter) {
        this.activity = mainActivity;
        this.adapter = dnsListAdapter;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
        // The tapped position is used to index the adapter directly, so it relies on the adapter's
        // items being QueryRecords.
        QueryRecord queryRecord = (QueryRecord) this.adapter.getItem(i);
        // Only a non-null blockedBy counts as blocked; any other value, even an empty one, counts
        // too.
        boolean blocked = queryRecord.blockedBy != null;
        new AlertDialog.Builder(this.activity).setTitle(queryRecord.domain).setItems(new String[]{blocked ? "Always allow" : "Always block", "Copy domain"}, new BlockToggleDialogListener(blocked, queryRecord, this.activity)).show();
    }
}
