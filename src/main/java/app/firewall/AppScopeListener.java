/*
 * Reacts to a tap on the Apps tab bar by recording the chosen scope in a ref shared with the
 * loader and filter code, marking the tab as selected and filtering the app list again.
 */
package app.firewall;

import android.widget.TextView;

import dev.sydezo.shield.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

/**
 * The Apps tab's TabBar listener: index 1 selects the System scope, marks it on the bar, then the
 * list is filtered again.
 */
public final class AppScopeListener implements Function1 {
    public final DnsListAdapter adapter;
    public final TextView hintView;
    public final MainActivity activity;
    public final Ref.BooleanRef scopeRef;
    public final Ref.ObjectRef queryRef;
    /**
     * Not set by the constructor: it must be assigned before the first invoke, or the call on it
     * below throws a NullPointerException.
     */
    public TabBar bar;

    public AppScopeListener(DnsListAdapter dnsListAdapter, TextView textView, MainActivity mainActivity, Ref.BooleanRef booleanRef, Ref.ObjectRef objectRef) {
        this.adapter = dnsListAdapter;
        this.hintView = textView;
        this.activity = mainActivity;
        this.scopeRef = booleanRef;
        this.queryRef = objectRef;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // The shared flag changes before filterApps runs, because filterApps reads scopeRef to
        // decide which apps to show.
        this.scopeRef.element = ((Integer) obj).intValue() == 1;
        this.bar.updateSelection(((Integer) obj).intValue(), false);
        MainActivity.filterApps(this.adapter, this.hintView, this.activity, this.scopeRef, this.queryRef);
        return Unit.INSTANCE;
    }
}
