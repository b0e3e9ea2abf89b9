/*
 * Builds a two-tab segmented control: each label becomes an uppercase TextView of equal width
 * inside a horizontal LinearLayout, and a click calls listener with the tab index 0 or 1 through
 * ClickHandler mode 1. Colors, selected state and content descriptions are set only by
 * updateSelection, not by the constructor.
 */
package app.firewall;

import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import dev.sydezo.shield.MainActivity;

import java.util.ArrayList;
import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class TabBar {
    public final ViewFactory owner;
    public final Function1 listener;
    public final ArrayList<TextView> views = new ArrayList<>();
    public final LinearLayout layout;

    public TabBar(ViewFactory factory, String label1, String label2, int height, Function1 listener) {
        owner = factory;
        this.listener = listener;
        int idx = 0;
        for (String label : CollectionsKt.listOf(label1, label2)) {
            TextView v = new TextView((MainActivity) factory.context);
            String upper = label.toUpperCase(Locale.ROOT);
            v.setText(upper);
            v.setTextSize(13f);
            v.setTypeface(FontCache.variableFont(88, 640));
            v.setLetterSpacing(0.06f);
            v.setGravity(Gravity.CENTER);
            // Width 0 with weight 1 splits the row evenly between the two tabs; height is given in
            // dp.
            v.setLayoutParams(new LinearLayout.LayoutParams(0, factory.dp(height), 1f));
            v.setClickable(true);
            v.setFocusable(true);
            v.setOnClickListener(new ClickHandler(this, idx, 1));
            views.add(v);
            idx++;
        }
        LinearLayout ll = new LinearLayout((MainActivity) owner.context);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setBackground(owner.makeBackground(0, ((ThemeColors) owner.theme).textPrimary));
        // The 1 dp padding leaves the layout's own background showing as a rim around the tabs.
        ll.setPadding(owner.dp(1), owner.dp(1), owner.dp(1), owner.dp(1));
        for (TextView v : views) {
            ll.addView(v);
        }
        this.layout = ll;
    }

    /**
     * Only the tab whose index equals selected gets a filled background: the second tab in dark
     * mode uses accent with accentDark text, every other selected case textPrimary with surface
     * text. Unselected tabs get no background and hintColor text, and a selected value other than
     * 0 or 1 leaves both unselected.
     */
    public final void updateSelection(int selected, boolean isDark) {
        int idx = 0;
        for (TextView v : views) {
            boolean isSelected = idx == selected;
            int bgColor = 0;
            if (isSelected) {
                bgColor = idx == 1
                        ? (isDark ? ((ThemeColors) owner.theme).accent : ((ThemeColors) owner.theme).textPrimary)
                        : ((ThemeColors) owner.theme).textPrimary;
            }
            v.setBackground(isSelected ? owner.makeBackground(bgColor, null) : null);
            int textColor;
            if (isSelected) {
                textColor = idx == 1
                        ? (isDark ? ((ThemeColors) owner.theme).accentDark : ((ThemeColors) owner.theme).surface)
                        : ((ThemeColors) owner.theme).surface;
            } else {
                textColor = ((ThemeColors) owner.theme).hintColor;
            }
            v.setTextColor(textColor);
            v.setSelected(isSelected);
            CharSequence desc = v.getText();
            if (isSelected) {
                // Screen readers hear the uppercase label followed by ", selected".
                desc = desc + ", selected";
            }
            v.setContentDescription(desc);
            idx++;
        }
    }
}
