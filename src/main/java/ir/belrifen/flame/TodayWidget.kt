/*
 * Redraws every placed copy of the home-screen widget from the plan JSON kept in Prefs. The
 * system's onUpdate and the app's refreshAll, which looks up all ids of this provider, both end in
 * update, which parses the plan afresh, fills one RemoteViews and pushes it to all ids at once.
 */
package ir.belrifen.flame

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.widget.RemoteViews

/** Home-screen widget: today's plan from the saved plan; a tap opens the plan. */
class TodayWidget : AppWidgetProvider() {
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) = update(ctx, mgr, ids)

    companion object {
        fun refreshAll(ctx: Context) {
            val mgr = AppWidgetManager.getInstance(ctx) ?: return
            update(ctx, mgr, mgr.getAppWidgetIds(ComponentName(ctx, TodayWidget::class.java)))
        }

        private fun update(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
            if (ids.isEmpty()) return
            val pl = Prefs.of(ctx).getString("plan_json", null)?.let { Plan.parse(it) }
            val v = RemoteViews(ctx.packageName, R.layout.widget_today)
            v.setTextViewText(R.id.today_cap, ctx.getString(R.string.widget_today_label))
            // The title shows today's first unfinished item. With three items and the first two
            // done, it shows the third and the line below counts two of three. With no saved plan
            // that line is left empty.
            val next = pl?.today?.firstOrNull { !it.done }
            v.setTextViewText(R.id.today_title, next?.title ?: if (pl == null) "برنامه‌ای نیست" else "کارِ امروز تمام شد")
            v.setTextViewText(R.id.today_sub, if (pl == null) "" else
                fa(pl.today.count { it.done }) + " از " + fa(pl.today.size) + " انجام شد")
            v.setOnClickPendingIntent(R.id.today_root, FlameWidget.open(ctx, "plan", 12))
            mgr.updateAppWidget(ids, v)
        }
    }
}
