/*
 * Loads the bundled filter-list catalog from assets/lists/catalog.json into AppEntry objects and
 * caches it for the process. It reports which lists are enabled and how many rules each holds,
 * preferring values saved in the shared preferences over catalog defaults. It also supplies the
 * 64-bit domain hash that keys the blocklist index. Its line parser turns plain-domain lines or
 * simple Adblock-style rules into a set of domain names.
 */
package app.firewall;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.collections.CollectionsKt;
import kotlin.sequences.Sequence;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class FilterListsKt {
    /**
     * Filled once by loadCatalog and volatile, so other threads see the finished list. Two racing
     * first calls may each parse the file; the last one stored wins.
     */
    public static volatile ArrayList cachedCatalog;
    /**
     * Matches a lowercase name of two or more dot-separated labels of letters, digits, underscores
     * and hyphens, with no hyphen at either end of a label; "localhost" and "a..b" fail.
     */
    public static final Pattern domainPattern = Pattern.compile("^[a-z0-9_]([a-z0-9_-]*[a-z0-9_])?(\\.[a-z0-9_]([a-z0-9_-]*[a-z0-9_])?)+$");
    /**
     * Matches only whole-host rules of the form ||host^ with an optional trailing |, capturing the
     * host: ||ads.example.com^ gives ads.example.com, while rules with paths, wildcards or options
     * do not match.
     */
    public static final Pattern abpPattern = Pattern.compile("^\\|\\|([^/^$*|]+)\\^\\|?$");

    public static final List loadCatalog(Context c) {
        // Any failure, such as a missing asset or malformed JSON, is rethrown unchecked; nothing
        // is cached, so the next call retries.
        try {
            ArrayList catalog = cachedCatalog;
            if (catalog == null) {
                InputStream stream = c.getAssets().open("lists/catalog.json");
                InputStreamReader streamReader = new InputStreamReader(stream, StandardCharsets.UTF_8);
                Reader reader = new BufferedReader(streamReader, 8192);
                StringWriter writer = new StringWriter();
                char[] buffer = new char[8192];
                for (int read = reader.read(buffer); read >= 0; read = reader.read(buffer)) {
                    writer.write(buffer, 0, read);
                }
                reader.close();
                String json = writer.toString();
                JSONArray lists = new JSONObject(json).getJSONArray("lists");
                catalog = new ArrayList<>();
                for (int i = 0; i < lists.length(); i++) {
                    JSONObject entry = lists.getJSONObject(i);
                    JSONArray urlsJson = entry.getJSONArray("urls");
                    String id = entry.getString("id");
                    String group = entry.getString("group");
                    String name = entry.getString("name");
                    String desc = entry.getString("desc");
                    boolean on = entry.getBoolean("on");
                    String format = entry.getString("format");
                    ArrayList urls = new ArrayList<>();
                    for (int j = 0; j < urlsJson.length(); j++) {
                        urls.add(urlsJson.getString(j));
                    }
                    int count = entry.getInt("count");
                    catalog.add(new AppEntry(id, group, name, desc, on, format, urls, count));
                }
                cachedCatalog = catalog;
            }
            return catalog;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static final int getSavedCount(Context c, AppEntry l) {
        String str = l.id;
        SharedPreferences sharedPreferences = FirewallUtils.sp;
        Integer num = null;
        // -1 marks that no count is saved; any stored value of zero or more overrides the catalog
        // count.
        Integer valueOf = Integer.valueOf(sharedPreferences.getInt("count:".concat(str), -1));
        if (valueOf.intValue() >= 0) {
            num = valueOf;
        }
        return num != null ? num.intValue() : l.count;
    }

    public static final Set getEnabledListIds(Context c) {
        SharedPreferences prefs = FirewallUtils.sp;
        Set<String> stringSet = prefs.getStringSet("lists", null);
        // A saved set, even an empty one, wins; with none saved, the default is the ids of catalog
        // entries marked on.
        if (stringSet == null) {
            Iterable lists = loadCatalog(c);
            ArrayList enabledLists = new ArrayList();
            for (Object element : lists) {
                AppEntry it = (AppEntry) element;
                if (it.on) {
                    enabledLists.add(element);
                }
            }
            ArrayList arrayList = new ArrayList(enabledLists.size());
            for (AppEntry appEntry : (ArrayList<AppEntry>) enabledLists) {
                arrayList.add(appEntry.id);
            }
            Set<String> ids = CollectionsKt.toSet(arrayList);
            return ids;
        }
        return stringSet;
    }

    public static final long hashDomain(String s) {
        // 64-bit FNV-1a with the standard offset basis and prime, applied to each UTF-16 char
        // rather than to bytes. It is case-sensitive; names from addRules and from parsed queries
        // are already lowercase.
        long h = -3750763034362895579L;
        for (int i = 0; i < s.length(); i++) {
            h = (h ^ ((long) s.charAt(i))) * 1099511628211L;
        }
        return h;
    }

    public static final void addRules(Sequence lines, String format, HashSet set) {
        for (Iterator iterator = lines.iterator(); iterator.hasNext();) {
            String line = (String) iterator.next();
            // Each line is trimmed and lowercased before any test, so "  Example.COM " becomes
            // example.com.
            String rule = StringsKt.trim((CharSequence) line).toString().toLowerCase(Locale.ROOT);
            // In abp format, a line must match the rule pattern; in any other format, blank lines
            // and # comments are skipped. Either way, the result must be a bare domain to be kept.
            if (format.equals("abp")) {
                Matcher matcher = abpPattern.matcher(rule);
                if (!matcher.find(0)) {
                    continue;
                }
                rule = matcher.group(1);
            } else if (rule.length() == 0 || rule.startsWith("#")) {
                continue;
            }
            Pattern domain = domainPattern;
            // The set drops domains repeated across lines or across lists that share it.
            if (domain.matcher(rule).matches()) {
                set.add(rule);
            }
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
