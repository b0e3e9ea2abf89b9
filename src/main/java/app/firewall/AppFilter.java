/*
 * Packs two unrelated Kotlin callbacks into one class, chosen by kind. first and second hold
 * different types per kind and are cast on each call, so building one with the wrong objects for
 * its kind fails with a ClassCastException at its first invoke rather than at construction.
 */
package app.firewall;

import dev.sydezo.shield.MainActivity;

import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

/**
 * Kind 0 is the Log tab's TabBar listener: index 1 shows blocked lookups only, then the screen is
 * redrawn. Kind 1 is the Apps list's first sort key: false for an app blocked on Wi-Fi or on mobile
 * data, so blocked apps sort before the others.
 */
public final class AppFilter implements Function1 {
    public final int kind;
    public final Object first;
    public final Object second;

    public AppFilter(Object obj, Object obj2, int i) {
        this.kind = i;
        this.first = obj;
        this.second = obj2;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                ((Ref.BooleanRef) this.first).element = ((Integer) obj).intValue() == 1;
                ((MainActivity) this.second).screen.invoke();
                return Unit.INSTANCE;
            default:
                String packageName = ((LabelItem) obj).packageName;
                // True only when the package is in neither set; Boolean's natural order puts false
                // before true, so a package found in either set sorts first.
                return Boolean.valueOf(!((Set) this.first).contains(packageName) && !((Set) this.second).contains(packageName));
        }
    }
}
