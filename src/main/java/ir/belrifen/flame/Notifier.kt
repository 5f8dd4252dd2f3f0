/*
 * Decides whether to post the daily reminder notification for a FlameState and, if so, posts it.
 * The checks run in order: nudge level and enrollment, the user's nudge preference, the
 * notification permission on API 33 and up, the local hour window, and the stored last nudge day.
 * Any failed check returns before anything is posted or stored. Today is recorded only after
 * notify, so an early return leaves a later call free to try again the same day.
 */
package ir.belrifen.flame

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Local reminder: for an enrolled user with nudges on, posts at most one
 * notification per day, only within the allowed hours.
 */
object Notifier {

    private const val CHANNEL = "reminder"

    fun maybeNudge(ctx: Context, s: FlameState) {
        if (s.nudge == "none" || !s.enrolled) return
        if (!Prefs.nudgesOn(ctx)) return
        if (Build.VERSION.SDK_INT >= 33 &&
            ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) return

        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // Strong nudges may fire from 10:00 and others from 17:00, and both stop before 22:00; for
        // example, hour 15 passes only for strong.
        val hourOk = hour >= (if (s.nudge == "strong") 10 else 17) && hour < 22
        if (!hourOk) return

        // Locale.US fixes the digits and format, so the stored day compares consistently even if
        // the device locale changes.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        if (Prefs.lastNudgeDay(ctx) == today) return

        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel with an existing id does not make a duplicate, so this can run on
        // every post.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "یادآور شعله", NotificationManager.IMPORTANCE_DEFAULT)
        )
        // The fixed request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes
        // its intent each time.
        val tap = PendingIntent.getActivity(
            ctx, 1,
            Intent(Intent.ACTION_VIEW, Uri.parse("belrifen://open?to=flame"), ctx, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val title = if (s.nudge == "strong") "شعله دارد کم\u200cرنگ می\u200cشود" else "امروز هنوز شعله را روشن نکرده\u200cای"
        val n = Notification.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_flame)
            .setContentTitle(title)
            .setContentText(s.message)
            .setStyle(Notification.BigTextStyle().bigText(s.message))
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        // The fixed id 1001 replaces any reminder still showing instead of stacking a second one.
        nm.notify(1001, n)
        Prefs.setLastNudgeDay(ctx, today)
    }
}
