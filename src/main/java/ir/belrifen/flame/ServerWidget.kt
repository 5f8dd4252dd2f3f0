/*
 * Fills the home-screen widget from the first server in the list that Agent.servers returns.
 * refresh finds the placed widget ids, fetches on a background thread, and pushes views built from
 * that server's JSON. When the list is empty or the call throws, it pushes a fallback with a
 * label, an "unavailable" status and zero bars.
 */
package ir.belrifen.flame

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.widget.RemoteViews
import org.json.JSONObject

/**
 * Home-screen widget: the first of the user's servers (Agent.servers) with its CPU, RAM and disk
 * use; a server alert refreshes it, and a tap opens the servers place.
 */
class ServerWidget : AppWidgetProvider() {
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) = refresh(ctx)

    companion object {
        fun refresh(ctx: Context) {
            val app = ctx.applicationContext
            val mgr = AppWidgetManager.getInstance(app) ?: return
            val ids = mgr.getAppWidgetIds(ComponentName(app, ServerWidget::class.java))
            // With no widget placed on any home screen, no network call is made.
            if (ids.isEmpty()) return
            // The fetch and updateAppWidget both run on this new thread, so the caller's thread
            // never waits on the network.
            Thread {
                // Any exception, a missing "servers" array or an empty array all give null, which
                // views draws as unavailable.
                val s = try { Agent.servers(app).optJSONArray("servers")?.optJSONObject(0) } catch (_: Exception) { null }
                mgr.updateAppWidget(ids, views(app, s))
            }.start()
        }

        private fun views(ctx: Context, s: JSONObject?): RemoteViews {
            val v = RemoteViews(ctx.packageName, R.layout.widget_server)
            v.setTextViewText(R.id.srv_title, s?.optString("name") ?: ctx.getString(R.string.widget_server_label))
            v.setTextViewText(R.id.srv_status, when {
                s == null -> "در دسترس نیست"
                s.optBoolean("online") -> "روشن"
                else -> "خاموش"
            })
            for ((key, bar, value) in listOf(Triple("cpu", R.id.srv_cpu_bar, R.id.srv_cpu_val),
                Triple("ram", R.id.srv_ram_bar, R.id.srv_ram_val), Triple("disk", R.id.srv_disk_bar, R.id.srv_disk_val))) {
                // A missing key or a null server gives 0, and the bar's maximum is 100, so the
                // value is read as a percent: 42 fills 42 of 100.
                val pc = s?.optInt(key, 0) ?: 0
                v.setProgressBar(bar, 100, pc, false)
                v.setTextViewText(value, fa(pc) + "٪")
            }
            v.setOnClickPendingIntent(R.id.srv_root, FlameWidget.open(ctx, "servers", 13))
            return v
        }
    }
}
