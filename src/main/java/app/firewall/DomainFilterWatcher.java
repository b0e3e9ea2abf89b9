/*
 * Keeps a shared filter string in step with a text field. After each edit it normalizes the text
 * and stores it in the shared ObjectRef. It then calls MainActivity.filterApps with the same
 * adapter, view, flag and holder it was built with, so filtering reads the new value.
 */
package app.firewall;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import dev.sydezo.shield.MainActivity;

import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

public final class DomainFilterWatcher implements TextWatcher {
    public final Ref.ObjectRef queryHolder;
    public final MainActivity activity;
    public final DnsListAdapter adapter;
    public final TextView view;
    public final Ref.BooleanRef flag;

    public DomainFilterWatcher(DnsListAdapter dnsListAdapter, TextView textView, MainActivity mainActivity, Ref.BooleanRef booleanRef, Ref.ObjectRef objectRef) {
        this.queryHolder = objectRef;
        this.activity = mainActivity;
        this.adapter = dnsListAdapter;
        this.view = textView;
        this.flag = booleanRef;
    }

    @Override // android.text.TextWatcher
    public final void afterTextChanged(Editable editable) {
        // Trims, then lowercases with Locale.ROOT so the result does not depend on the device
        // locale; "  Ads.Example " becomes "ads.example".
        String lowerCase = StringsKt.trim(String.valueOf(editable)).toString().toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        Ref.ObjectRef objectRef = this.queryHolder;
        // Stored before filterApps runs, because filterApps receives this same holder.
        objectRef.element = lowerCase;
        MainActivity.filterApps(this.adapter, this.view, this.activity, this.flag, objectRef);
    }

    /**
     * Only afterTextChanged reacts; this callback and the next are empty.
     */
    @Override // android.text.TextWatcher
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override // android.text.TextWatcher
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }
}
