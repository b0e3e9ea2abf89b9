/*
 * Turns window insets into view padding so content stays clear of system bars and keyboard, using
 * the combined inset types from API 30 and the system-window insets on older versions.
 */
package app.firewall;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

// Pads the view by the system bars and the keyboard.
public final class InsetsListener implements View.OnApplyWindowInsetsListener {

    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= 30) {
            Insets sb =
                    insets.getInsets(WindowInsets.Type.systemBars()
                            | WindowInsets.Type.ime());
            v.setPadding(sb.left, sb.top, sb.right, sb.bottom);
        } else {
            v.setPadding(
                    insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom());
        }
        // The insets are returned unconsumed, so child views still receive them.
        return insets;
    }
}
