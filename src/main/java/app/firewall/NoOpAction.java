/*
 * Function0 that does nothing and returns Unit, for places that need a callback with no effect.
 */
package app.firewall;

import dev.sydezo.shield.MainActivity;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class NoOpAction implements Function0 {
    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        List list = MainActivity.tabs;
        return Unit.INSTANCE;
    }
}
