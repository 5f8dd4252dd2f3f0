/*
 * Stores the chosen reminder hour in Prefs and schedules a daily Sync.Job whose first run falls on
 * that hour. set writes the hour first, then either cancels the work or replaces its schedule.
 * hour and label read the stored value back, with -1 when nothing was saved.
 */
package ir.belrifen.flame

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * The daily study reminder: at the chosen hour a sync fetches the flame state, and
 * Notifier.maybeNudge posts the reminder if that day has no study yet. -1 turns it off.
 */
object StudyReminder {
    private const val KEY = "study_hour"
    private const val WORK = "study_reminder"

    val CHOICES: List<Pair<Int, String>> = listOf(
        8 to "صبح (۸)", 13 to "ظهر (۱۳)", 18 to "عصر (۱۸)", 21 to "شب (۲۱)",
    )

    fun hour(ctx: Context): Int = Prefs.of(ctx).getInt(KEY, -1)

    fun label(ctx: Context): String {
        val h = hour(ctx)
        // An hour listed in CHOICES shows its own label. Any other negative hour shows the off
        // label, and any other hour shows a generic label with its digits.
        return CHOICES.firstOrNull { it.first == h }?.second ?: if (h < 0) "خاموش" else "ساعت ${fa(h)}"
    }

    fun set(ctx: Context, hour: Int) {
        Prefs.of(ctx).edit().putInt(KEY, hour).apply()
        val wm = WorkManager.getInstance(ctx)
        if (hour < 0) { wm.cancelUniqueWork(WORK); return }
        val now = Calendar.getInstance()
        val at = (now.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0)
            // An hour that has already passed today, or is this exact second, moves to tomorrow.
            // At 21:30, choosing 18 gives tomorrow 18:00, a delay of 20.5 hours.
            if (!after(now)) add(Calendar.DAY_OF_YEAR, 1)
        }
        // UPDATE changes the existing unique work in place, so picking a new hour moves the
        // schedule without adding a second daily job.
        wm.enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<Sync.Job>(1, TimeUnit.DAYS)
                .setInitialDelay(at.timeInMillis - now.timeInMillis, TimeUnit.MILLISECONDS).build())
    }
}
