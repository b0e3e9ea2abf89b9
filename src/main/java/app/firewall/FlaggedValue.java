package app.firewall;

import java.io.Serializable;

/**
 * Carries a value together with a flag: for a DoH answer, whether it came from the cache; for a
 * list verdict, whether the list is a Security list.
 */
public final class FlaggedValue {
    public final boolean flag;
    public final Serializable value;

    public FlaggedValue(Serializable serializable, boolean z) {
        value = serializable;
        flag = z;
    }
}
