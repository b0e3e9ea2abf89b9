/*
 * A LinkedHashMap keyed by strings whose lookup and removal overrides check argument types per
 * mode. A key or value of the wrong type gets null, false or the given default back instead of
 * touching the map. The eviction hook caps the size: once an insert pushes the count past the
 * mode's limit, the eldest entry is dropped. With the access-order flag set in the constructor,
 * reads move entries to the end, so the eldest entry is the least recently used one.
 */
package app.firewall;

import java.util.LinkedHashMap;
import java.util.Map;

// Mode 0 holds ExpiringBytes values (at most 2000 entries), other modes hold strings (at most 4096).
public final class LruMap extends LinkedHashMap {
    public final int mode;

    /**
     * The first three arguments go straight to LinkedHashMap as initial capacity, load factor and
     * access order; the last one picks the mode.
     */
    public LruMap(int i, float f, boolean z, int i2) {
        super(i, f, z);
        mode = i2;
    }

    @Override
    public final Object remove(Object obj) {
        switch (mode) {
            case 0:
                return !(obj instanceof String) ? null : (ExpiringBytes) super.remove((String) obj);
            default:
                return !(obj instanceof String) ? null : (String) super.remove((String) obj);
        }
    }

    @Override
    public final boolean remove(Object obj, Object obj2) {
        switch (mode) {
            case 0:
                return ((obj instanceof String) && (obj2 instanceof ExpiringBytes)) ? super.remove((String) obj, (ExpiringBytes) obj2) : false;
            default:
                return ((obj instanceof String) && (obj2 instanceof String)) ? super.remove((String) obj, (String) obj2) : false;
        }
    }

    @Override
    public final boolean containsKey(Object obj) {
        switch (mode) {
            case 0:
                return !(obj instanceof String) ? false : super.containsKey((String) obj);
            default:
                return !(obj instanceof String) ? false : super.containsKey((String) obj);
        }
    }

    @Override
    public final boolean containsValue(Object obj) {
        switch (mode) {
            case 0:
                return !(obj instanceof ExpiringBytes) ? false : super.containsValue((ExpiringBytes) obj);
            default:
                return !(obj instanceof String) ? false : super.containsValue((String) obj);
        }
    }

    @Override
    public final Object get(Object obj) {
        switch (mode) {
            case 0:
                return !(obj instanceof String) ? null : (ExpiringBytes) super.get((String) obj);
            default:
                return !(obj instanceof String) ? null : (String) super.get((String) obj);
        }
    }

    @Override
    public final Object getOrDefault(Object obj, Object obj2) {
        switch (mode) {
            case 0:
                return obj instanceof String ? (ExpiringBytes) super.getOrDefault((String) obj, (ExpiringBytes) obj2) : obj2;
            default:
                return obj instanceof String ? (String) super.getOrDefault((String) obj, (String) obj2) : obj2;
        }
    }

    @Override
    public final boolean removeEldestEntry(Map.Entry entry) {
        switch (mode) {
            case 0:
                // Example: in mode 0 the 2001st insert makes the size 2001, which exceeds 2000, so
                // the eldest entry is removed and the map holds 2000 again.
                return super.size() > 2000;
            default:
                return super.size() > 4096;
        }
    }
}
