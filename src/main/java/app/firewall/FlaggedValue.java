package app.firewall;

import java.io.Serializable;

/**
 * Carries a value together with a flag saying whether it is valid.
 */
public final class FlaggedValue {
    public final boolean valid;
    public final Serializable value;

    public FlaggedValue(Serializable serializable, boolean z) {
        value = serializable;
        valid = z;
    }
}
