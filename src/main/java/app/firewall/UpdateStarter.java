/*
 * Starts a blocklist update. It disables the update button held in the shared holder, then runs
 * BlocklistUpdater on a new thread and returns at once, so the download work stays off the calling
 * thread.
 */
package app.firewall;

import android.widget.TextView;

import dev.sydezo.shield.MainActivity;

import java.util.LinkedHashSet;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class UpdateStarter implements Function0 {
    public final Ref.ObjectRef updateHolder;
    public final MainActivity activity;
    public final LinkedHashSet selectedLists;
    public final TextView statusView;
    public final List listNames;
    public final TextView progressView;

    /**
     * Argument order differs from field order: the first TextView is the status view, the second
     * is the progress view, and the holder comes last.
     */
    public UpdateStarter(TextView textView, TextView textView2, MainActivity mainActivity, LinkedHashSet linkedHashSet, List list, Ref.ObjectRef objectRef) {
        this.updateHolder = objectRef;
        this.activity = mainActivity;
        this.selectedLists = linkedHashSet;
        this.statusView = textView;
        this.listNames = list;
        this.progressView = textView2;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        List list = MainActivity.tabs;
        Ref.ObjectRef objectRef = this.updateHolder;
        Object obj = objectRef.element;
        // The holder must already hold the button, or invoke throws
        // UninitializedPropertyAccessException before any thread starts.
        if (obj == null) {
            Intrinsics.throwUninitializedPropertyAccessException("update");
            throw null;
        }
        ((TextView) obj).setEnabled(false);
        // The button is disabled before the thread starts, so a second tap cannot launch a
        // parallel update; in this code, UpdateFinisher is what enables it again.
        new Thread(new BlocklistUpdater(this.statusView, this.progressView, this.activity, this.selectedLists, this.listNames, objectRef)).start();
        return Unit.INSTANCE;
    }
}
