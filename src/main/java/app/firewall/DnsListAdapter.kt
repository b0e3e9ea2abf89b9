/*
 * Backs one of two list views, chosen by constructor. Mode 0 shows one row per app, built fresh on
 * each call. Each row shows whether the package is in the fwWifi or fwMobile pref set and has
 * Wi-Fi and data toggle labels wired to RuleSectionLoader. setRuleEnabled saves the changed set,
 * reloads the VPN and calls notifyDataSetChanged, so rows read the sets again. Mode 1 shows DNS
 * query records and reuses recycled rows through labels stored in the view tag. The caller must
 * fill items with the type that matches the mode.
 */
package app.firewall

import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.firewall.FirewallUtils.reloadVpn
import app.firewall.FirewallUtils.sp
import dev.sydezo.shield.MainActivity
import java.text.SimpleDateFormat
import java.util.Date

/** Adapter for either the per-app firewall rules (mode 0) or the DNS query log (mode 1). */
class DnsListAdapter private constructor(
    private val mode: Int,
    private val activity: MainActivity,
    private val extra: Any,
) : BaseAdapter() {
    /**
     * Holds LabelItem in mode 0 and QueryRecord in mode 1; getItem, getItemId and getView cast to
     * that type and fail on the other.
     */
    var items: List<Any?> = emptyList()

    /**
     * Per-app rule mode; the TextView is passed through RuleSectionLoader for updating the
     * summary.
     */
    constructor(tv: TextView, activity: MainActivity) : this(0, activity, tv)

    /**
     * Query log mode; the format renders each record's time.
     */
    constructor(format: SimpleDateFormat, activity: MainActivity) : this(1, activity, format)

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): Any? =
        if (mode == 0) items[position] as LabelItem else items[position] as QueryRecord

    /**
     * The id is the uid in mode 0 and the timestamp in mode 1, so two records from the same
     * millisecond share an id.
     */
    override fun getItemId(position: Int): Long =
        if (mode == 0) (items[position] as LabelItem).uid.toLong() else (items[position] as QueryRecord).time

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        when (mode) {
            0 -> {
                val b = items[position] as LabelItem
                // Both sets are read from prefs for every row, so a rule saved by setRuleEnabled
                // appears on the next redraw.
                val blockedWifi = sp.getStringSet("fwWifi", emptySet())!!.toSet().contains(b.packageName)
                val blockedMobile = sp.getStringSet("fwMobile", emptySet())!!.toSet().contains(b.packageName)

                // Mode 0 ignores convertView and builds a new row each time.
                val iconView = ImageView(activity)
                // Each package's icon is loaded once and then reused from activity.cache.
                val icon = activity.cache.getOrPut(b.packageName) { b.icon.invoke() as Drawable }
                iconView.setImageDrawable(icon as Drawable)
                iconView.layoutParams = LinearLayout.LayoutParams(activity.ui.dp(36f), activity.ui.dp(36f)).apply { rightMargin = activity.ui.dp(14f) }

                val anyBlocked = blockedWifi || blockedMobile
                // The app name turns the accent colour if it is blocked on either network.
                val labelColor = if (anyBlocked) activity.palette.accent else activity.palette.textPrimary
                val nameLabel = ViewFactory.`makeText$default`(activity.ui, b.label, 15.5f, FontCache.variableFont(100, 600), labelColor, 0f, 16)
                nameLabel.setSingleLine()
                nameLabel.ellipsize = TextUtils.TruncateAt.END
                val packageLabel = activity.ui.makeLabel(b.packageName, 10.5f, activity.palette.hintColor)
                packageLabel.setSingleLine()
                packageLabel.ellipsize = TextUtils.TruncateAt.MIDDLE
                packageLabel.layoutParams = ViewFactory.`makeParams$default`(activity.ui, 0, 0, 3, 0, 0f, 27)
                val nameStack = activity.ui.makeColumn(arrayOf(nameLabel, packageLabel), 0)
                nameStack.layoutParams = ViewFactory.`makeParams$default`(activity.ui, 0, 0, 0, 0, 1f, 14)

                val relabel = extra as TextView
                // The last RuleSectionLoader argument is 0 for the Wi-Fi label and 1 for the data
                // label, and it also gets the current blocked state.
                val wifiLabel = MainActivity.makeLabel(activity, if (blockedWifi) "WI-FI ✕" else "WI-FI", blockedWifi, RuleSectionLoader(blockedWifi, b, activity, this@DnsListAdapter, relabel, 0))
                // The spoken text states the current state and the action a tap takes, for example
                // "blocked. Double tap to allow."
                wifiLabel.contentDescription = b.label + " on Wi-Fi: " + (if (blockedWifi) "blocked" else "allowed") + ". Double tap to " + (if (blockedWifi) "allow" else "block") + "."
                wifiLabel.layoutParams = ViewFactory.`makeParams$default`(activity.ui, LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0f, 30).apply {
                    leftMargin = activity.ui.dp(10f)
                }
                val mobileLabel = MainActivity.makeLabel(activity, if (blockedMobile) "DATA ✕" else "DATA", blockedMobile, RuleSectionLoader(blockedMobile, b, activity, this@DnsListAdapter, relabel, 1))
                mobileLabel.contentDescription = b.label + " on mobile data: " + (if (blockedMobile) "blocked" else "allowed") + ". Double tap to " + (if (blockedMobile) "allow" else "block") + "."
                mobileLabel.layoutParams = ViewFactory.`makeParams$default`(activity.ui, LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0f, 30).apply {
                    leftMargin = activity.ui.dp(6f)
                }

                val row = activity.ui.makeRow(iconView, nameStack, wifiLabel, mobileLabel)
                row.setPadding(activity.ui.dp(20f), activity.ui.dp(10f), activity.ui.dp(20f), activity.ui.dp(10f))
                return row
            }
            else -> {
                val entry = items[position] as QueryRecord
                val row: View
                // Views are only built for a new row; the tag keeps its three labels in the order
                // time, domain, detail.
                if (convertView == null) {
                    val timeLabel = activity.ui.makeLabel("", 11.0f, activity.palette.hintColor)
                    val domainLabel = ViewFactory.makeHeading(activity.ui, "", 15.0f, 600)
                    domainLabel.setSingleLine()
                    domainLabel.ellipsize = TextUtils.TruncateAt.MIDDLE
                    val detailLabel = activity.ui.makeLabel("", 11.0f, activity.palette.hintColor)
                    detailLabel.setSingleLine()
                    detailLabel.ellipsize = TextUtils.TruncateAt.END
                    timeLabel.layoutParams = ViewFactory.`makeParams$default`(activity.ui, activity.ui.dp(66f), 0, 0, 0, 0f, 30)
                    detailLabel.layoutParams = ViewFactory.`makeParams$default`(activity.ui, 0, 0, 4, 0, 0f, 27)
                    val textStack = activity.ui.makeColumn(arrayOf(domainLabel, detailLabel), 0)
                    textStack.layoutParams = ViewFactory.`makeParams$default`(activity.ui, 0, 0, 0, 0, 1f, 14)
                    row = activity.ui.makeRow(timeLabel, textStack)
                    row.setPadding(activity.ui.dp(20f), activity.ui.dp(11f), activity.ui.dp(20f), activity.ui.dp(11f))
                    // Cache the three labels on the row for reuse.
                    row.tag = arrayOf(timeLabel, domainLabel, detailLabel)
                } else {
                    row = convertView
                }
                // A recycled row must have been made by this branch, or the tag cast fails.
                val labels = (row.tag as Array<*>).map { it as TextView }
                val timeLabel = labels[0]
                val domainLabel = labels[1]
                val detailLabel = labels[2]
                timeLabel.text = (extra as SimpleDateFormat).format(Date(entry.time))
                domainLabel.text = entry.domain
                val blockedBy = entry.blockedBy
                domainLabel.setTextColor(if (blockedBy != null) activity.palette.accent else activity.palette.textPrimary)
                // A stored typeName wins; otherwise qtype is mapped, and a code not listed, such
                // as 99, becomes "TYPE99".
                val typeName = entry.typeName ?: when (entry.qtype) {
                    1 -> "A"
                    2 -> "NS"
                    5 -> "CNAME"
                    6 -> "SOA"
                    12 -> "PTR"
                    28 -> "AAAA"
                    33 -> "SRV"
                    15 -> "MX"
                    16 -> "TXT"
                    64 -> "SVCB"
                    65 -> "HTTPS"
                    else -> "TYPE" + entry.qtype
                }
                // Precedence is blocked, then failed, then cached, then latency; a blocked record
                // that is also cached still shows "Blocked · " plus the blocker.
                val status = if (blockedBy != null) {
                    "Blocked \u00b7 " + blockedBy
                } else if (entry.failed) {
                    "Failed"
                } else if (entry.cached) {
                    "Cached"
                } else {
                    "" + entry.ms + " ms"
                }
                // listOfNotNull drops a null app, so the text can read "AAAA · 12 ms" with no app
                // name.
                detailLabel.text = listOfNotNull(entry.app, typeName, status).joinToString(" \u00b7 ")
                // Blocked rows show the domain and detail in the accent colour.
                detailLabel.setTextColor(if (blockedBy != null) activity.palette.accent else activity.palette.hintColor)
                return row
            }
        }
    }

    companion object {
        /** Toggle one app rule on Wi-Fi or cellular and persist. */
        @JvmStatic
        fun setRuleEnabled(ads: LabelItem, activity: MainActivity, adapter: DnsListAdapter, statusIcon: TextView, mobileData: Boolean, currentlyBlocked: Boolean) {
            val packageName = ads.packageName
            // mobileData picks which set is edited; the other network's rules are not touched.
            val rules = if (mobileData) {
                sp.getStringSet("fwMobile", emptySet())!!.toSet()
            } else {
                sp.getStringSet("fwWifi", emptySet())!!.toSet()
            }
            // currentlyBlocked true removes the package (allow), false adds it (block); adding a
            // package already present leaves the set unchanged.
            val updated = if (!currentlyBlocked) rules + packageName else rules - packageName
            if (mobileData) {
                sp.edit().putStringSet("fwMobile", updated).apply()
            } else {
                sp.edit().putStringSet("fwWifi", updated).apply()
            }
            // The new set is saved first, then the VPN reloads and the list and summary refresh,
            // so they all read the saved value.
            reloadVpn(activity)
            adapter.notifyDataSetChanged()
            MainActivity.updateSummary(statusIcon, activity)
        }
    }
}
