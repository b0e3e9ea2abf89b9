/*
 * Runs one of two background jobs, chosen by which constructor built it. Mode 0 loads the catalog
 * and keeps only the entries whose id is in the selected set. For each entry it fetches every URL,
 * merges the parsed domains into one set, and writes them to a gzip file. It saves the domain
 * count in prefs and posts progress to the UI thread, then posts a final UpdateFinisher. Mode 1
 * stores a loaded app list on the activity and calls MainActivity.filterApps.
 */
package app.firewall

import android.widget.TextView
import app.firewall.FirewallUtils.sp
import dev.sydezo.shield.MainActivity
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPOutputStream
import kotlin.jvm.internal.Ref

// ---- blocklist downloading ----

/** Mode 0 downloads the selected blocklists; mode 1 hands a loaded app list back to the activity. */
class BlocklistUpdater private constructor(
    private val mode: Int,
    private val activity: MainActivity,
    private val target: Any,
    private val label: TextView,
    private val ref: Ref.ObjectRef<*>,
    private val items: List<*>,
    private val extra: Any,
) : Runnable {
    /**
     * Mode 0: target holds the selected id set and extra holds the button, which run casts back to
     * TextView for UpdateFinisher.
     */
    constructor(
        label: TextView,
        btn: TextView,
        activity: MainActivity,
        selected: LinkedHashSet<String>,
        items: List<*>,
        ref: Ref.ObjectRef<*>,
    ) : this(0, activity, selected, label, ref, items, btn)

    /**
     * Mode 1: target holds the adapter and extra holds the BooleanRef, and run passes both on to
     * filterApps.
     */
    constructor(
        activity: MainActivity,
        apps: List<LabelItem>,
        adapter: DnsListAdapter,
        label: TextView,
        ref: Ref.ObjectRef<*>,
        flag: Ref.BooleanRef,
    ) : this(1, activity, adapter, label, ref, apps, flag)

    override fun run() {
        when (mode) {
            0 -> {
                val selected = target as LinkedHashSet<*>
                @Suppress("UNCHECKED_CAST")
                val lists = (FilterListsKt.loadCatalog(activity) as List<AppEntry>).filter { selected.contains(it.id) }
                val failed = ArrayList<String>()
                lists.forEachIndexed { i, b ->
                    try {
                        // One set per list gathers the domains from all of its URLs, so a domain
                        // served by two URLs counts once.
                        val domains = HashSet<String>()
                        for (u in b.urls) {
                            val conn = URL(u as String).openConnection() as HttpURLConnection
                            conn.connectTimeout = 15000
                            conn.readTimeout = 30000
                            conn.setRequestProperty("User-Agent", "AppGuard-Android/1.0")
                            // A non-200 reply throws, and the catch below records the list as
                            // failed, so its file and stored count stay as they were.
                            if (conn.responseCode != 200) throw IllegalStateException("HTTP " + conn.responseCode).also { conn.disconnect() }
                            conn.inputStream.bufferedReader().use { r ->
                                FilterListsKt.addRules(r.lineSequence(), b.format, domains)
                            }
                        }
                        // A list that yields, for example, 9 domains is treated as failed even if
                        // every download succeeded.
                        if (domains.size < 10) throw IllegalStateException("suspiciously empty")
                        val f = File(activity.filesDir, "lists/" + b.id + ".txt.gz")
                        f.parentFile?.mkdirs()
                        // The domains go to a .tmp file first, and f is only replaced by the
                        // rename after use has closed the gzip stream.
                        val tmp = File(f.path + ".tmp")
                        BufferedWriter(OutputStreamWriter(GZIPOutputStream(FileOutputStream(tmp)), Charsets.UTF_8)).use { w ->
                            for (d in domains.toList()) { w.write(d); w.write("\n") }
                        }
                        tmp.renameTo(f)
                        sp.edit().putInt("count:" + b.id, domains.size).apply()
                    } catch (e: Exception) {
                        failed.add(b.name)
                    }
                    // Progress is posted after every list, success or failure, for example 2 of 3.
                    activity.runOnUiThread(DownloadProgressUpdater(label, i + 1, lists.size))
                }
                // The timestamp is written only when at least one list succeeded; with no lists
                // selected, 0 < 0 is false and nothing is written.
                if (failed.size < lists.size) sp.edit().putLong("listsUpdated", System.currentTimeMillis()).apply()
                activity.runOnUiThread(UpdateFinisher(label, failed, ref, activity, items, extra as TextView, selected))
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                activity.apps = items as List<LabelItem>
                MainActivity.filterApps(target as DnsListAdapter, label, activity, extra as Ref.BooleanRef, ref)
            }
        }
    }
}
