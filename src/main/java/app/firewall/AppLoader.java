/*
 * Runs off the UI thread to scan installed packages, keeps those that request INTERNET, wraps each
 * in a LabelItem and sorts them. The sorted list is then posted back to the UI thread, together
 * with the adapter, hint view and the shared scope and query refs, which this class only passes
 * on.
 */
package app.firewall;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.TextView;

import dev.sydezo.shield.MainActivity;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Ref;

/**
 * Lists the installed apps that request the INTERNET permission on a background thread, sorted by
 * label, and hands them to the UI thread through BlocklistUpdater mode 1.
 */
public final class AppLoader implements Runnable {
    public final DnsListAdapter adapter;
    public final TextView hintView;
    public final MainActivity activity;
    public final Ref.BooleanRef scopeRef;
    public final Ref.ObjectRef queryRef;

    public AppLoader(DnsListAdapter dnsListAdapter, TextView textView, MainActivity mainActivity, Ref.BooleanRef booleanRef, Ref.ObjectRef objectRef) {
        this.adapter = dnsListAdapter;
        this.hintView = textView;
        this.activity = mainActivity;
        this.scopeRef = booleanRef;
        this.queryRef = objectRef;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.activity;
        PackageManager pm = mainActivity.getPackageManager();
        ArrayList arrayList = new ArrayList();
        // GET_PERMISSIONS is what fills requestedPermissions; without the flag that array would
        // not be filled and no app would pass the check below.
        for (PackageInfo packageInfo : pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
            String[] requested = packageInfo.requestedPermissions;
            // A package that requests no permissions has a null array, which is skipped instead of
            // searched.
            if (requested != null && ArraysKt.contains(requested, "android.permission.INTERNET")) {
                ApplicationInfo appInfo = packageInfo.applicationInfo;
                // System apps are marked so the "System" scope can show them apart.
                arrayList.add(new LabelItem(packageInfo.packageName, appInfo.loadLabel(pm).toString(), appInfo.uid, (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0, new DeferredTask(pm, appInfo, 0)));
            }
        }
        // Sorted here on the background thread, so the UI thread only receives the finished list.
        List apps = CollectionsKt.sortedWith(arrayList, new ItemComparator(1));
        // Views and the adapter must be touched on the UI thread, so the result is handed over
        // through runOnUiThread rather than applied here.
        mainActivity.runOnUiThread(new BlocklistUpdater(mainActivity, apps, this.adapter, this.hintView, this.queryRef, this.scopeRef));
    }
}
