package ir.belrifen.flame

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

/** A notice ten minutes before each scheduled class, while the reminder switch is on. */
object ClassReminder {
    private const val TAG = "class_remind"
    private const val CHANNEL = "classes"
    const val LEAD_MS = 10 * 60_000L

    fun schedule(ctx: Context, list: List<LiveClass>) {
        val wm = WorkManager.getInstance(ctx)
        wm.cancelAllWorkByTag(TAG)
        if (!Prefs.classRemindOn(ctx)) return
        val now = System.currentTimeMillis()
        for (c in list) {
            val delay = c.startMs - LEAD_MS - now
            if (c.startMs == 0L || c.isLive || delay <= 0) continue
            wm.enqueueUniqueWork("$TAG:${c.slug}", ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequestBuilder<Job>().addTag(TAG)
                    .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                    .setInputData(workDataOf("title" to c.title, "slug" to c.slug)).build())
        }
    }

    fun cancelAll(ctx: Context) { WorkManager.getInstance(ctx).cancelAllWorkByTag(TAG) }

    class Job(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
        override fun doWork(): Result {
            val ctx = applicationContext
            val title = inputData.getString("title") ?: return Result.success()
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(NotificationChannel(CHANNEL, "کلاس‌ها", NotificationManager.IMPORTANCE_HIGH))
            val tap = PendingIntent.getActivity(ctx, 3,
                Intent(Intent.ACTION_VIEW, Uri.parse("belrifen://open?to=classes"), ctx, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            nm.notify(2000 + (inputData.getString("slug") ?: "").hashCode() % 1000, Notification.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher_monochrome)
                .setContentTitle("کلاس تا ده دقیقه‌ی دیگر")
                .setContentText(title)
                .setContentIntent(tap).setAutoCancel(true).build())
            return Result.success()
        }
    }
}
