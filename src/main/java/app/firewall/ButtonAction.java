/*
 * Click listener that runs a stored no-argument function each time its view is tapped.
 */
package app.firewall;

import android.view.View;

import dev.sydezo.shield.MainActivity;

import java.util.List;

import kotlin.jvm.functions.Function0;

public final class ButtonAction implements View.OnClickListener {
    public final int kind;
    public final Function0 action;

    public ButtonAction(Function0 function0, int i) {
        this.kind = i;
        this.action = function0;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Kind 0 and every other kind end in the same invoke call, so kind does not change
        // behaviour.
        switch (this.kind) {
            case 0:
                List list = MainActivity.tabs;
                this.action.invoke();
                return;
            default:
                this.action.invoke();
                return;
        }
    }
}
