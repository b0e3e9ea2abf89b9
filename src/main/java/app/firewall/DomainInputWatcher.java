/*
 * Mirrors a text field into a shared query holder. Each edit is trimmed, lowercased with
 * Locale.ROOT and stored, and then the activity's screen callback is invoked so it can redraw from
 * the new value.
 */
package app.firewall;

import android.text.Editable;
import android.text.TextWatcher;

import dev.sydezo.shield.MainActivity;

import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

public final class DomainInputWatcher implements TextWatcher {
    public final Ref.ObjectRef queryHolder;
    public final MainActivity activity;

    public DomainInputWatcher(Ref.ObjectRef objectRef, MainActivity mainActivity) {
        this.queryHolder = objectRef;
        this.activity = mainActivity;
    }

    @Override // android.text.TextWatcher
    public final void afterTextChanged(Editable editable) {
        String lowerCase = StringsKt.trim(String.valueOf(editable)).toString().toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        // Must be stored before screen is invoked, or the callback would read the previous query.
        this.queryHolder.element = lowerCase;
        this.activity.screen.invoke();
    }

    @Override // android.text.TextWatcher
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override // android.text.TextWatcher
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }
}
