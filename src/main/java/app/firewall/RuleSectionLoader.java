/*
 * Deferred call to DnsListAdapter.setRuleEnabled for one label item; kind chooses the enable flag
 * and the allowed flag is passed through unchanged.
 */
package app.firewall;

import android.widget.TextView;

import dev.sydezo.shield.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class RuleSectionLoader implements Function0 {
    public final int kind;
    public final boolean allowed;
    public final LabelItem holder;
    public final MainActivity activity;
    public final DnsListAdapter adapter;
    public final TextView view;

    /**
     * kind is the last constructor argument.
     */
    public RuleSectionLoader(boolean z, LabelItem labelItem, MainActivity mainActivity, DnsListAdapter dnsListAdapter, TextView textView, int i) {
        this.kind = i;
        this.allowed = z;
        this.holder = labelItem;
        this.activity = mainActivity;
        this.adapter = dnsListAdapter;
        this.view = textView;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // Kind 0 passes false as the fifth argument and any other kind passes true; every other
        // argument is identical.
        switch (this.kind) {
            case 0:
                DnsListAdapter.setRuleEnabled(this.holder, (MainActivity) this.activity, this.adapter, this.view, false, this.allowed);
                return Unit.INSTANCE;
            default:
                DnsListAdapter.setRuleEnabled(this.holder, (MainActivity) this.activity, this.adapter, this.view, true, this.allowed);
                return Unit.INSTANCE;
        }
    }
}
