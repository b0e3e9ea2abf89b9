/*
 * Click listener that passes its item list, activity and label to MainActivity.selectUpstream.
 */
package app.firewall;

import android.view.View;

import dev.sydezo.shield.MainActivity;

import java.util.ArrayList;

public final class ListItemClickListener implements View.OnClickListener {
    public final int kind;
    public final String label;
    public final ArrayList items;
    public final MainActivity activity;

    /**
     * Arguments arrive as label, items, activity and then kind.
     */
    public ListItemClickListener(String str, ArrayList arrayList, MainActivity mainActivity, int i) {
        this.kind = i;
        this.label = str;
        this.items = arrayList;
        this.activity = mainActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Both branches make the same call, so kind has no effect on the outcome.
        switch (this.kind) {
            case 0:
                MainActivity.selectUpstream(this.items, (MainActivity) this.activity, this.label);
                return;
            default:
                MainActivity.selectUpstream(this.items, (MainActivity) this.activity, this.label);
                return;
        }
    }
}
