/*
 * Saves the settings form. The trimmed DoH field goes to the "customDoh" preference, and the allow
 * and block fields are each parsed into a host set and stored as newline-joined text. The fields
 * are then refilled from the stored lists, the VPN is reloaded and the status view reports how
 * many hosts each list holds.
 */
package app.firewall;

import android.widget.EditText;
import android.widget.TextView;

import dev.sydezo.shield.MainActivity;
import dev.sydezo.shield.ShieldVpnService;

import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class SaveSettingsAction implements Function0 {
    public final EditText dohField;
    public final EditText allowedField;
    public final EditText blockedField;
    public final MainActivity activity;
    public final TextView statusView;

    public SaveSettingsAction(EditText editText, EditText editText2, EditText editText3, MainActivity mainActivity, TextView textView) {
        this.dohField = editText;
        this.allowedField = editText2;
        this.blockedField = editText3;
        this.activity = mainActivity;
        this.statusView = textView;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        List list = MainActivity.tabs;
        EditText editText = this.dohField;
        String obj = StringsKt.trim(editText.getText().toString()).toString();
        Intrinsics.checkNotNullParameter(obj, "v");
        FirewallUtils.sp.edit().putString("customDoh", obj).apply();
        EditText editText2 = this.allowedField;
        // Parsing into a set drops duplicates, so a host typed twice is stored once and counts as
        // 1.
        FirewallUtils.setAllowList(CollectionsKt.joinToString(CollectionsKt.toList(FirewallUtils.parseHostList(editText2.getText().toString())), "\n", "", "", -1, "...", null));
        EditText editText3 = this.blockedField;
        FirewallUtils.setBlockList(CollectionsKt.joinToString(CollectionsKt.toList(FirewallUtils.parseHostList(editText3.getText().toString())), "\n", "", "", -1, "...", null));
        // Refilling from the stored text shows the normalized lists instead of the raw input.
        editText2.setText(FirewallUtils.getAllowList());
        editText3.setText(FirewallUtils.getBlockList());
        byte[] bArr = ShieldVpnService.ipv4Address;
        // Called only after both lists are saved, so a reload that reads them picks up the new
        // values.
        FirewallUtils.reloadVpn(this.activity);
        // Counts are re-parsed from the stored text, giving for example "Saved — 2 allowed, 5
        // blocked."
        String str = "Saved — " + FirewallUtils.parseHostList(FirewallUtils.getAllowList()).size() + " allowed, " + FirewallUtils.parseHostList(FirewallUtils.getBlockList()).size() + " blocked.";
        this.statusView.setText(str);
        return Unit.INSTANCE;
    }
}
