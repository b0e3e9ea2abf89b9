/*
 * Holds the uid sets that the firewall blocks on Wi-Fi and on mobile data, and the flag that picks
 * which set applies. containsUid is the per-packet test. hasRules and countRuleApps read the
 * stored package-name sets "fwWifi" and "fwMobile" from FirewallUtils.sp, which must be assigned
 * before either is called, or a Kotlin uninitialized-property exception is thrown. resolveUids
 * converts package names to uids. The fields are volatile, so a set or mode swapped on one thread
 * is seen by readers on other threads.
 */
package app.firewall;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptySet;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public abstract class FirewallRules {
    public static volatile Set wifiUids;
    /**
     * Both sets start as the same empty set, so nothing is blocked until they are replaced.
     */
    public static volatile Set mobileUids = FirewallRules.wifiUids = EmptySet.INSTANCE;
    public static volatile boolean mobileMode;

    public static boolean containsUid(int value) {
        // Negative uids never match. For example, containsUid(10123) with mobileMode true checks
        // only mobileUids.
        return value >= 0 && (mobileMode ? mobileUids : wifiUids).contains(Integer.valueOf(value));
    }

    public static boolean hasRules() {
        SharedPreferences sharedPreferences = FirewallUtils.sp;
        if (sharedPreferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sp");
            throw null;
        }
        EmptySet empty = EmptySet.INSTANCE;
        Set<String> wifiPackages = sharedPreferences.getStringSet("fwWifi", empty);
        // A non-empty Wi-Fi set returns true without reading the mobile set. False comes only when
        // both are empty or absent.
        if (CollectionsKt.toSet(wifiPackages).isEmpty()) {
            SharedPreferences sharedPreferences2 = FirewallUtils.sp;
            if (sharedPreferences2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("sp");
                throw null;
            }
            Set<String> mobilePackages = sharedPreferences2.getStringSet("fwMobile", empty);
            if (CollectionsKt.toSet(mobilePackages).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public static int countRuleApps() {
        SharedPreferences sharedPreferences = FirewallUtils.sp;
        if (sharedPreferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sp");
            throw null;
        }
        EmptySet empty = EmptySet.INSTANCE;
        Set<String> wifiPackages = sharedPreferences.getStringSet("fwWifi", empty);
        Set wifiSet = CollectionsKt.toSet(wifiPackages);
        SharedPreferences sharedPreferences2 = FirewallUtils.sp;
        if (sharedPreferences2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sp");
            throw null;
        }
        Set<String> mobilePackages = sharedPreferences2.getStringSet("fwMobile", empty);
        Collection mobileSet = CollectionsKt.toSet(mobilePackages);
        int mobileSize = mobileSet.size();
        // A package listed on both networks is counted once. For example, Wi-Fi {a, b} and mobile
        // {b, c} give a union of {a, b, c}, so the result is 3.
        int capacity = MapsKt.mapCapacity(wifiSet.size() + mobileSize);
        LinkedHashSet union = new LinkedHashSet<>(capacity);
        union.addAll(wifiSet);
        union.addAll(mobileSet);
        return union.size();
    }

    public static final Set resolveUids(PackageManager pm, Set packages) {
        ArrayList uids = new ArrayList<>();
        for (String packageName : (Set<String>) packages) {
            Integer uid = null;
            try {
                // Packages that are not installed throw NameNotFoundException and are skipped.
                // Packages that share a uid collapse into one entry in the returned set.
                uid = pm.getPackageUid(packageName, 0);
            } catch (PackageManager.NameNotFoundException ex) {
            }
            if (uid != null) {
                uids.add(uid);
            }
        }
        return CollectionsKt.toSet(uids);
    }
}
