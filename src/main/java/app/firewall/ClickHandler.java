/*
 * Handles a tab click for one of two owners chosen by mode: 0 switches the MainActivity owner to
 * tab index, and any other mode passes index to the owning TabBar's listener.
 */
package app.firewall;

import android.view.View;

import dev.sydezo.shield.MainActivity;

public final class ClickHandler implements View.OnClickListener {
    public final int mode;
    public final Object owner;
    public final int index;

    public ClickHandler(Object owner, int index, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.index = index;
    }

    @Override
    public void onClick(View v) {
        switch (mode) {
            case 0: {
                MainActivity mainActivity = (MainActivity) owner;
                // Clicking the tab already shown does nothing.
                if (mainActivity.currentTab != index) {
                    mainActivity.showTab(index);
                }
                break;
            }
            default: {
                ((TabBar) owner).listener.invoke(index);
                break;
            }
        }
    }
}
