/*
 * Click listener that either toggles a CheckBox or switches MainActivity to its second tab,
 * depending on kind.
 */
package app.firewall;

import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;

import dev.sydezo.shield.MainActivity;

import java.util.List;

public final class ClickRouter implements View.OnClickListener {
    public final int kind;
    public final KeyEvent.Callback target;

    public ClickRouter(KeyEvent.Callback callback, int i) {
        this.kind = i;
        this.target = callback;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The target must match the kind: a CheckBox for kinds 0 and 1, the MainActivity for any
        // other kind. Otherwise the cast throws ClassCastException.
        switch (this.kind) {
            case 0:
                List list = MainActivity.tabs;
                ((CheckBox) this.target).toggle();
                return;
            case 1:
                List list2 = MainActivity.tabs;
                ((CheckBox) this.target).toggle();
                return;
            // Any kind other than 0 or 1 shows tab index 1.
            default:
                List list3 = MainActivity.tabs;
                ((MainActivity) this.target).showTab(1);
                return;
        }
    }
}
