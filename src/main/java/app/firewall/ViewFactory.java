/*
 * Builds the app's Android views in code: text views, buttons, inputs, rows, columns, dividers and
 * backgrounds, all sized in density-independent pixels through dp and coloured from the current
 * theme. The static helpers take a bit mask as their last argument, and each set bit makes them
 * ignore the matching argument and use a default. Because theme is read on every call, assigning a
 * new ThemeColors affects only views built afterwards.
 */
package app.firewall;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import dev.sydezo.shield.MainActivity;

import java.util.Locale;

import kotlin.jvm.functions.Function0;

/**
 * Members cast context to MainActivity and theme to ThemeColors.
 */
public final class ViewFactory {
    public final Object context;
    public Object theme;

    public ViewFactory(Object obj, Object themeColors) {
        context = obj;
        theme = themeColors;
    }

    public static TextView makeTitle(ViewFactory viewFactory, String str, float f) {
        SpannableString spannableString = viewFactory.highlightSeparator(str);
        // Mask 8 leaves the colour argument 0 unused and applies the primary text colour, while
        // the line spacing stays at 0.86.
        return makeText$default(viewFactory, spannableString, f, FontCache.variableFont(62, 850), 0, 0.86f, 8);
    }

    // Bits of i5 select the defaults for width, height, margins and weight.
    public static LinearLayout.LayoutParams makeParams$default(ViewFactory viewFactory, int i, int i2, int i3, int i4, float f, int i5) {
        int i6 = i;
        // Example: mask 3 gives width -1 and height -2, which LinearLayout reads as match-parent
        // and wrap-content; only the top and bottom margins are set, converted through dp.
        if ((i5 & 1) != 0) {
            i6 = -1;
        }
        if ((i5 & 2) != 0) {
            i2 = -2;
        }
        if ((i5 & 4) != 0) {
            i3 = 0;
        }
        if ((i5 & 8) != 0) {
            i4 = 0;
        }
        float f2 = f;
        if ((i5 & 16) != 0) {
            f2 = 0.0f;
        }
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(i6, i2, f2);
        layoutParams.topMargin = viewFactory.dp(i3);
        layoutParams.bottomMargin = viewFactory.dp(i4);
        return layoutParams;
    }

    public static View makeDivider$default(ViewFactory viewFactory, int i, int i2) {
        // Bit 1 replaces the given colour with the theme divider colour.
        int i3 = (i2 & 1) != 0 ? ((ThemeColors) viewFactory.theme).divider : i;
        View view = new View((MainActivity) viewFactory.context);
        view.setBackgroundColor(i3);
        // The line is 0.75 dp tall but at least 1 pixel, because dp truncates: at density 1 it
        // would be 0 and vanish.
        view.setLayoutParams(new LinearLayout.LayoutParams(-1, Math.max(1, viewFactory.dp(1 * 0.75f))));
        return view;
    }

    public static TextView makeItalicText$default(ViewFactory viewFactory, CharSequence charSequence, float f, boolean z, int i, int i2) {
        // Bit 4 forces the upright face and bit 8 the theme's secondary colour; line spacing is
        // fixed at 1.2.
        boolean z2 = (i2 & 4) != 0 ? false : z;
        int textSecondary = (i2 & 8) != 0 ? ((ThemeColors) viewFactory.theme).textSecondary : i;
        Typeface loadFont = FontCache.loadFont(z2 ? "newsreader-italic.ttf" : "newsreader.ttf", "'opsz' 16, 'wght' 400");
        return viewFactory.buildTextView(charSequence, f, loadFont, textSecondary, 1.2f);
    }

    // Bit 8 of i2 selects the primary text colour, bit 16 a line spacing of 1.
    public static TextView makeText$default(ViewFactory viewFactory, CharSequence charSequence, float f, Typeface typeface, int i, float f2, int i2) {
        return viewFactory.buildTextView(charSequence, f, typeface, (i2 & 8) != 0 ? ((ThemeColors) viewFactory.theme).textPrimary : i, (i2 & 16) != 0 ? 1.0f : f2);
    }

    public static TextView makeHeading(ViewFactory viewFactory, String str, float f, int i) {
        ThemeColors themeColors = (ThemeColors) viewFactory.theme;
        // Mask 16 replaces the 0 line spacing with 1.0, while the colour is passed explicitly.
        return makeText$default(viewFactory, str, f, FontCache.variableFont(100, i), themeColors.textPrimary, 0.0f, 16);
    }

    public GradientDrawable makeBackground(int i, Integer num) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(i);
        gradientDrawable.setCornerRadius(dp(2));
        if (num != null) {
            // The stroke width has the same 1-pixel floor as dividers; when num is null there is
            // no border.
            gradientDrawable.setStroke(Math.max(1, dp(0.75f)), num.intValue());
        }
        return gradientDrawable;
    }

    public TextView makeButton(String str, boolean z, Function0 stateListener) {
        TextView textView = new TextView((MainActivity) this.context);
        String upperCase = str.toUpperCase(Locale.ROOT);
        textView.setText(upperCase);
        textView.setTextSize(12.5f);
        textView.setTypeface(FontCache.variableFont(88, 620));
        textView.setLetterSpacing(0.06f);
        textView.setGravity(17);
        ThemeColors themeColors = (ThemeColors) this.theme;
        int textPrimary = themeColors.textPrimary;
        // A filled button (z true) inverts the colours, with surface-coloured text over a primary
        // fill, while an outlined button has a transparent fill and a divider-coloured border.
        textView.setTextColor(z ? themeColors.surface : textPrimary);
        GradientDrawable background = z ? makeBackground(textPrimary, null) : makeBackground(0, Integer.valueOf(themeColors.divider));
        // The ripple colour is the accent with a bit mask applied.
        textView.setBackground(new RippleDrawable(ColorStateList.valueOf(themeColors.accent & 1442840575), background, null));
        textView.setPadding(dp(16.0f), dp(13.0f), dp(16.0f), dp(13.0f));
        textView.setClickable(true);
        textView.setFocusable(true);
        textView.setOnClickListener(new ButtonAction(stateListener, 1));
        return textView;
    }

    public LinearLayout makeColumn(View[] kids, int i) {
        LinearLayout linearLayout = new LinearLayout((MainActivity) this.context);
        linearLayout.setOrientation(1);
        float f = i;
        // The same dp padding goes on all four sides, and children are added in array order.
        linearLayout.setPadding(dp(f), dp(f), dp(f), dp(f));
        for (View addView : kids) {
            linearLayout.addView(addView);
        }
        return linearLayout;
    }

    public int dp(float f) {
        // Unit 1 scales by screen density and the cast truncates: 13 dp at density 1.5 is 19.5,
        // which gives 19 pixels.
        return (int) TypedValue.applyDimension(1, f, ((MainActivity) this.context).getResources().getDisplayMetrics());
    }

    public EditText makeInput(String str, String str2, int i) {
        EditText editText = new EditText((MainActivity) this.context);
        editText.setText(str2);
        editText.setHint(str);
        editText.setTextSize(13.5f);
        editText.setTypeface(FontCache.monoFont(false));
        ThemeColors themeColors = (ThemeColors) this.theme;
        editText.setTextColor(themeColors.textPrimary);
        editText.setHintTextColor(themeColors.hintColor);
        editText.setBackground(makeBackground(themeColors.surface, Integer.valueOf(themeColors.divider)));
        editText.setPadding(dp(12.0f), dp(10.0f), dp(12.0f), dp(10.0f));
        // A count above one makes the field multi-line with a minimum height in lines; 0 or 1
        // keeps it single-line.
        if (i > 1) {
            editText.setMinLines(i);
            editText.setGravity(8388659);
            editText.setSingleLine(false);
        } else {
            editText.setSingleLine(true);
        }
        return editText;
    }

    public TextView makeCaption(String str, int i) {
        String upperCase = str.toUpperCase(Locale.ROOT);
        // Mask 16 gives a line spacing of 1.0; bit 8 is clear, so the caller's colour i is kept.
        TextView textView = makeText$default(this, upperCase, 11.0f, FontCache.monoFont(true), i, 0.0f, 16);
        textView.setLetterSpacing(0.07f);
        return textView;
    }

    public TextView makeLabel(CharSequence charSequence, float f, int i) {
        return makeText$default(this, charSequence, f, FontCache.monoFont(false), i, 0.0f, 16);
    }

    public LinearLayout makeRow(View... viewArr) {
        LinearLayout linearLayout = new LinearLayout((MainActivity) this.context);
        linearLayout.setOrientation(0);
        linearLayout.setGravity(16);
        for (View addView : viewArr) {
            linearLayout.addView(addView);
        }
        return linearLayout;
    }

    // Colours the first '/' in the accent colour, or else a trailing '.' or '/'.
    public SpannableString highlightSeparator(String str) {
        SpannableString spannableString = new SpannableString(str);
        int length = str.length();
        int i = 0;
        while (true) {
            if (i >= length) {
                i = -1;
                break;
            }
            if (str.charAt(i) == '/') {
                break;
            }
            i++;
        }
        Integer num = i;
        if (i < 0) {
            num = null;
        }
        // Examples: "a/b." highlights the slash at index 1; "shield." has no slash, so its last
        // character, the dot, is highlighted; "abc" gets no highlight.
        int i2 = num != null ? num.intValue() : str.length() - 1;
        // i2 is -1 for an empty string, and this check skips it before charAt could throw.
        if (i2 >= 0 && (str.charAt(i2) == '.' || str.charAt(i2) == '/')) {
            spannableString.setSpan(new ForegroundColorSpan(((ThemeColors) this.theme).accent), i2, i2 + 1, 33);
        }
        return spannableString;
    }

    public TextView buildTextView(CharSequence charSequence, float f, Typeface typeface, int i, float f2) {
        TextView textView = new TextView((MainActivity) this.context);
        textView.setText(charSequence);
        textView.setTextSize(f);
        textView.setTypeface(typeface);
        textView.setTextColor(i);
        // The first argument adds no extra spacing; f2 multiplies the line height.
        textView.setLineSpacing(0.0f, f2);
        textView.setIncludeFontPadding(false);
        return textView;
    }

    public ColorStateList checkedTint() {
        int[][] iArr = new int[2][];
        int[] iArr2 = new int[1];
        // ColorStateList uses the first state set that matches, so the checked set must come
        // before the empty set, which matches everything.
        iArr2[0] = android.R.attr.state_checked;
        iArr[0] = iArr2;
        iArr[1] = new int[0];
        int[] iArr3 = new int[2];
        ThemeColors themeColors = (ThemeColors) this.theme;
        iArr3[0] = themeColors.accent;
        iArr3[1] = themeColors.hintColor;
        return new ColorStateList(iArr, iArr3);
    }
}
