/*
 * Persists the security-alerts switch and, when the switch is turned on, asks for notification
 * permission.
 */
package app.firewall;

import android.os.Build;
import android.widget.CompoundButton;

import dev.sydezo.shield.MainActivity;

import java.util.List;

public final class SecurityAlertsListener implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity activity;

    public SecurityAlertsListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        List list = MainActivity.tabs;
        // The preference is saved whatever the permission outcome; turning the switch off requests
        // nothing.
        FirewallUtils.sp.edit().putBoolean("securityAlerts", isChecked).apply();
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request; the result comes back to the activity with request code 8.
        if (isChecked && Build.VERSION.SDK_INT >= 33) {
            this.activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 8);
        }
    }
}
