/*
 * Applies mask to only the light status-bar and light navigation-bar appearance flags; a mask of 0
 * clears both.
 */
package app.firewall;

import android.view.WindowInsetsController;

public abstract class SystemBarStyle {

    public static void setAppearance(WindowInsetsController controller, int mask) {
        controller.setSystemBarsAppearance(mask, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }
}
