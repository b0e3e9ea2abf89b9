/*
 * Shared helpers for the firewall. They cover the allow and block list strings kept in the
 * preferences field sp, intents that start or reload ShieldVpnService, parsing of user host lists,
 * byte-level reads of DNS names and big-endian shorts, and flow-key strings. They also include
 * small Kotlin runtime-style helpers. sp must be assigned before any preference accessor runs.
 */
package app.firewall;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;

import dev.sydezo.shield.ShieldVpnService;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.ClassBasedDeclarationContainer;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.reflect.KClass;
import kotlin.text.StringsKt;

public abstract class FirewallUtils {
    public static SharedPreferences sp;

    /**
     * With no pending cause, an exception from close propagates. With a cause, a close failure is
     * added to the cause as suppressed and not thrown. sneakyThrow rethrows without wrapping.
     */
    public static final void closeFinally(Closeable closeable, Throwable cause) {
        try {
            if (closeable != null) {
                if (cause == null) {
                    closeable.close();
                } else {
                    try {
                        closeable.close();
                    } catch (Throwable closeException) {
                        if (cause != closeException) {
                            cause.addSuppressed(closeException);
                        }
                    }
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Skips an encoded DNS name; a compression pointer ends it
    public static int skipDnsName(byte[] b, int o) {
        while (true) {
            // Each label starts with a length byte, and a zero byte is the root terminator. The
            // name must lie fully inside b, because there is no bounds check.
            int l = b[o] & 255;
            if (l == 0) {
                return o + 1;
            }
            // The top two bits set mark a two-byte compression pointer. For example, bytes 0xC0
            // 0x0C at o return o + 2.
            if ((b[o] & 192) == 192) {
                return o + 2;
            }
            // Skips the length byte and the label. For example, a label "www" at o = 12 gives l =
            // 3 and moves o to 16.
            o += l + 1;
        }
    }

    /**
     * Gives a range with an exclusive end, so untilRange(0, 3) is 0..2. to = Integer.MIN_VALUE
     * returns empty because to - 1 would overflow.
     */
    public static IntRange untilRange(int from, int to) {
        if (to <= Integer.MIN_VALUE) {
            return IntRange.Companion.getEMPTY();
        }
        return new IntRange(from, to - 1);
    }

    public static String resolveDohUrl(String provider, String server) {
        if (provider.equals("custom") && server.startsWith("https://")) {
            return server;
        }
        ServerEntry found = null;
        Iterator iterator = DohClient.PROVIDERS.iterator();
        while (true) {
            if (!iterator.hasNext()) {
                break;
            }
            ServerEntry entry = (ServerEntry) iterator.next();
            if (entry.id.equals(provider)) {
                found = entry;
                break;
            }
        }
        if (found == null) {
            found = (ServerEntry) DohClient.PROVIDERS.get(0);
        }
        return found.url;
    }

    public static Set parseHostList(String text) {
        Iterable lines = StringsKt.lines(text);
        ArrayList hosts = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(lines, 10));
        for (String line : (Iterable<String>) lines) {
            String lowerCase = StringsKt.trim((CharSequence) line).toString().toLowerCase(Locale.ROOT);
            String stripped = StringsKt.removePrefix(StringsKt.removePrefix(lowerCase, "https://"), "http://");
            int slash = StringsKt.indexOf((CharSequence) stripped, '/', 0, false);
            if (slash != -1) {
                stripped = stripped.substring(0, slash);
            }
            String domain = StringsKt.removePrefix(stripped, "*.");
            char[] trimChars = {'.'};
            int end = domain.length() - 1;
            CharSequence trimmed;
            // Strip trailing dots
            trim: {
                // Scans back from the last character. match becomes -1 at the first character that
                // is not a '.', and the string is kept up to and including it. For example, "a.."
                // becomes "a".
                if (end >= 0) {
                    while (true) {
                        int next = end - 1;
                        char ch = domain.charAt(end);
                        int match = 0;
                        while (true) {
                            if (match >= 1) {
                                match = -1;
                                break;
                            }
                            if (ch == trimChars[match]) {
                                break;
                            }
                            match++;
                        }
                        if (match < 0) {
                            trimmed = domain.subSequence(0, end + 1);
                            break trim;
                        }
                        if (next < 0) {
                            break;
                        }
                        end = next;
                    }
                }
                // Reached when the domain is empty or made only of dots.
                trimmed = "";
            }
            hosts.add(trimmed.toString());
        }
        ArrayList filtered = new ArrayList<>();
        for (Object element : hosts) {
            String host = (String) element;
            // Drops lines with no dot, such as "localhost", and lines starting with '#'. A
            // commented line like "#foo.com" is therefore excluded even though it has a dot.
            if (StringsKt.indexOf((CharSequence) host, '.', 0, false) >= 0 && !host.startsWith("#")) {
                filtered.add(element);
            }
        }
        // Duplicates collapse, and the first-seen order is kept.
        return CollectionsKt.toSet(filtered);
    }

    /**
     * Maps a primitive class to its wrapper, for example int to Integer. Non-primitive classes
     * come back unchanged. type must be a ClassBasedDeclarationContainer, or the cast throws.
     */
    public static final Class getJavaObjectType(KClass type) {
        Class clzz = ((ClassBasedDeclarationContainer) type).getJClass();
        if (!clzz.isPrimitive()) {
            return clzz;
        }
        switch (clzz.getName()) {
            case "boolean":
                return Boolean.class;
            case "char":
                return Character.class;
            case "byte":
                return Byte.class;
            case "short":
                return Short.class;
            case "int":
                return Integer.class;
            case "float":
                return Float.class;
            case "long":
                return Long.class;
            case "double":
                return Double.class;
            case "void":
                return Void.class;
            default:
                return clzz;
        }
    }

    public static String flowKey(IpPacket packet, int srcPort, int dstPort) {
        String src = Arrays.toString(packet.srcAddr);
        String dst = Arrays.toString(packet.dstAddr);
        return packet.protocol + "|" + src + "|" + srcPort + "|" + dst + "|" + dstPort;
    }

    public static String getAllowList() {
        SharedPreferences sharedPreferences = sp;
        if (sharedPreferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sp");
            throw null;
        }
        // Returns "" when no list has been stored.
        String string = sharedPreferences.getString("allow", "");
        return string;
    }

    public static String getBlockList() {
        SharedPreferences sharedPreferences = sp;
        if (sharedPreferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sp");
            throw null;
        }
        String string = sharedPreferences.getString("block", "");
        return string;
    }

    public static void reloadVpn(Context c) {
        // Sends RELOAD only when the service is already running, so this never starts it.
        if (ShieldVpnService.running) {
            c.startService(new Intent(c, ShieldVpnService.class).setAction("dev.sydezo.shield.RELOAD"));
        }
    }

    public static void setAllowList(String value) {
        SharedPreferences sharedPreferences = sp;
        if (sharedPreferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sp");
            throw null;
        }
        // apply() updates the in-memory value at once and writes to disk asynchronously.
        sharedPreferences.edit().putString("allow", value).apply();
    }

    public static void setBlockList(String value) {
        SharedPreferences sharedPreferences = sp;
        if (sharedPreferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sp");
            throw null;
        }
        sharedPreferences.edit().putString("block", value).apply();
    }

    public static final void setParams(View view, LinearLayout.LayoutParams params) {
        view.setLayoutParams(params);
    }

    public static void startVpn(ContextWrapper ctx) {
        ctx.startService(new Intent(ctx, ShieldVpnService.class).setAction("dev.sydezo.shield.START"));
    }

    /**
     * Out-of-range ends throw IndexOutOfBoundsException, while valid ends in the wrong order throw
     * IllegalArgumentException. For example, (0, 6, 5) is out of bounds and (2, 1, 5) is reversed.
     */
    public static void checkRangeBounds(int fromIndex, int toIndex, int size) {
        if (fromIndex >= 0 && toIndex <= size) {
            if (fromIndex > toIndex) {
                throw new IllegalArgumentException("fromIndex: " + fromIndex + " > toIndex: " + toIndex);
            }
            return;
        }
        throw new IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex + ", size: " + size);
    }

    public static int readUnsignedShort(byte[] data, int offset) {
        // Reads big-endian. For example, bytes 0x01 0x02 give 258. offset + 1 must be inside data.
        return (data[offset + 1] & 255) | ((data[offset] & 255) << 8);
    }

    /**
     * The unchecked generic cast lets a checked Throwable be thrown without declaring it. The
     * method never returns normally, and its return type only lets callers write "throw
     * sneakyThrow(...)".
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
