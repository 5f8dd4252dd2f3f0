package ir.belrifen.flame

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.RemoteViews

/** Home-screen widget: the flame and its caption from the saved state; a tap opens the flame tab. */
class FlameWidget : AppWidgetProvider() {
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) = update(ctx, mgr, ids)

    companion object {
        fun refreshAll(ctx: Context) {
            val mgr = AppWidgetManager.getInstance(ctx) ?: return
            update(ctx, mgr, mgr.getAppWidgetIds(ComponentName(ctx, FlameWidget::class.java)))
        }

        /** Opens MainActivity at belrifen://open?to=<to>. */
        fun open(ctx: Context, to: String, code: Int): PendingIntent = PendingIntent.getActivity(ctx, code,
            Intent(Intent.ACTION_VIEW, android.net.Uri.parse("belrifen://open?to=$to"), ctx, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        private fun update(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
            if (ids.isEmpty()) return
            val s = Prefs.state(ctx)
            val bmp = Bitmap.createBitmap(160, 200, Bitmap.Config.ARGB_8888)
            FlameView.draw(Canvas(bmp), 160f, 200f, s)
            val v = RemoteViews(ctx.packageName, R.layout.widget_flame)
            v.setImageViewBitmap(R.id.widget_img, bmp)
            v.setTextViewText(R.id.widget_title, if (s?.enrolled == true) fa(s.streak) + " روز" else "شعله")
            v.setTextViewText(R.id.widget_sub, flameCaption(s) ?: "برای روشن کردنِ شعله بخوان")
            v.setOnClickPendingIntent(R.id.widget_root, open(ctx, "flame", 11))
            mgr.updateAppWidget(ids, v)
        }
    }
}
