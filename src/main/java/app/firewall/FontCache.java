/*
 * Caches Typeface objects loaded from the app's "fonts/" assets in one static map, so each face is
 * built once. Variable Archivo faces are keyed "file|variation", and the mono faces use the keys
 * "mono" and "mono-m". ctx must be assigned before the first cache miss, or a Kotlin
 * uninitialized-property exception is thrown. The map is never cleared.
 */
package app.firewall;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

public final class FontCache {
    public static final HashMap<String, Typeface> cache = new HashMap<>();
    public static Context ctx;

    public static Typeface loadFont(String file, String variation) {
        HashMap<String, Typeface> map = cache;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(file);
        stringBuilder.append("|");
        stringBuilder.append(variation);
        // The key joins file and variation with '|', so the same file with different axis settings
        // gets separate entries.
        Typeface cached = map.get(stringBuilder.toString());
        if (cached == null) {
            Context context = ctx;
            if (context == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ctx");
                throw null;
            }
            // Builds the face from the asset with the variation string applied as font variation
            // settings.
            Typeface.Builder builder = new Typeface.Builder(context.getAssets(), "fonts/".concat(file));
            Typeface cached2 = builder.setFontVariationSettings(variation).build();
            HashMap<String, Typeface> map2 = cache;
            StringBuilder stringBuilder2 = new StringBuilder();
            stringBuilder2.append(file);
            stringBuilder2.append("|");
            stringBuilder2.append(variation);
            map2.put(stringBuilder2.toString(), cached2);
            cached = cached2;
        }
        return cached;
    }

    public static Typeface variableFont(int width, int weight) {
        // For example, variableFont(100, 400) uses the variation "'wdth' 100, 'wght' 400" and the
        // cache key "archivo.ttf|'wdth' 100, 'wght' 400".
        return FontCache.loadFont("archivo.ttf", new StringBuilder().append("'wdth' ").append(width).append(", 'wght' ").append(weight).toString());
    }

    public static Typeface monoFont(boolean medium) {
        // These keys contain no '|', so they cannot collide with loadFont keys.
        String key = medium ? "mono-m" : "mono";
        Typeface cached = cache.get(key);
        if (cached == null) {
            Context context = ctx;
            if (context == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ctx");
                throw null;
            }
            String str = "fonts/";
            Typeface createFromAsset = Typeface.createFromAsset(context.getAssets(), medium ? str + "plexmono-medium.ttf" : str + "plexmono.ttf");
            cached = createFromAsset;
            cache.put(key, cached);
        }
        return cached;
    }
}
