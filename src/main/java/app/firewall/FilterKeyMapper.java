package app.firewall;

import dev.sydezo.shield.MainActivity;
import dev.sydezo.shield.ShieldVpnService;

import java.util.List;
import java.util.Locale;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Mappers selected by kind. 0 lowercases a LabelItem's label, 1 tests a QueryRecord for a
 * non-null blockedBy, 2 returns its domain, and 3 or above looks up an Integer uid. The input type
 * must match the kind or the cast fails.
 */
public final class FilterKeyMapper implements Function1 {
    public final int kind;

    public FilterKeyMapper(int i) {
        this.kind = i;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                LabelItem labelItem = (LabelItem) obj;
                List list = MainActivity.tabs;
                Intrinsics.checkNotNullParameter(labelItem, "it");
                // Locale.ROOT keeps lowercasing independent of the device language, for example
                // Turkish dotted and dotless I.
                String lowerCase = labelItem.label.toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                return lowerCase;
            case 1:
                QueryRecord queryRecord = (QueryRecord) obj;
                Intrinsics.checkNotNullParameter(queryRecord, "it");
                return Boolean.valueOf(queryRecord.blockedBy != null);
            case 2:
                QueryRecord queryRecord2 = (QueryRecord) obj;
                Intrinsics.checkNotNullParameter(queryRecord2, "it");
                return queryRecord2.domain;
            case 3:
                int intValue = ((Integer) obj).intValue();
                byte[] bArr = ShieldVpnService.ipv4Address;
                return FirewallRules.containsUid(intValue);
            default:
                return FirewallRules.containsUid(((Integer) obj).intValue());
        }
    }
}
