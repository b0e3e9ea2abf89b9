/*
 * Holds a fixed palette of nine colour ints chosen by one flag, with one set for dark and another
 * for light. The fields are final, so a theme change needs a new instance, which ViewFactory's
 * non-final theme field can take.
 */
package app.firewall;

public final class ThemeColors {
    public final boolean dark;
    public final int surface;
    public final int surfaceVariant;
    public final int textPrimary;
    public final int textSecondary;
    public final int hintColor;
    public final int divider;
    public final int accent;
    public final int accentDark;
    public final int danger;

    public ThemeColors(boolean z) {
        dark = z;
        surface = z ? -15330031 : -1053985;
        surfaceVariant = z ? -14803945 : -461330;
        textPrimary = z ? -1251625 : -14935272;
        textSecondary = z ? -4344412 : -11909570;
        hintColor = z ? -7173253 : -9738663;
        divider = z ? -13093845 : -3160138;
        accent = z ? -34749 : -4048110;
        accentDark = z ? -15069946 : -1808;
        danger = z ? -9123949 : -13866429;
    }
}
