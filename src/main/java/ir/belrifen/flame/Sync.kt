package ir.belrifen.flame

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Background work of a signed-in user on WorkManager: InboxWorker every few hours, which chains a
 * sync (class schedule and reminders, offline progress, the new-version notice, flame state and its
 * daily nudge).
 */
object Sync {
    private const val INBOX = "inbox"
    private const val SYNC = "sync"

    private val online = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

    /** Schedules the periodic inbox check; kept if it is already scheduled. */
    fun schedule(ctx: Context) {
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(INBOX, ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<InboxWorker>(3, TimeUnit.HOURS).setConstraints(online).build())
    }

    /** Runs a sync after the inbox check. */
    fun chain(ctx: Context) = enqueue(ctx, ExistingWorkPolicy.KEEP)

    /** Runs a sync now, replacing one that waits. */
    fun now(ctx: Context) = enqueue(ctx, ExistingWorkPolicy.REPLACE)

    private fun enqueue(ctx: Context, policy: ExistingWorkPolicy) {
        WorkManager.getInstance(ctx).enqueueUniqueWork(SYNC, policy,
            OneTimeWorkRequestBuilder<Job>().setConstraints(online).build())
    }

    /** Stops all background work on sign-out. */
    fun cancel(ctx: Context) {
        val wm = WorkManager.getInstance(ctx)
        wm.cancelUniqueWork(INBOX); wm.cancelUniqueWork(SYNC)
        ClassReminder.cancelAll(ctx)
    }

    class Job(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
        override fun doWork(): Result {
            val app = applicationContext
            val token = Prefs.token(app) ?: return Result.success()
            return try {
                syncClasses(app, token)
                Offline.syncNow(app)
                Updater.notifyIfNew(app, token)
                val raw = Api.fetchState(token)
                Prefs.parseState(raw)?.let { s ->
                    Prefs.saveState(app, raw)
                    Notifier.maybeNudge(app, s)
                    FlameWidget.refreshAll(app)
                }
                Result.success()
            } catch (e: Api.AuthException) {
                Result.success()
            } catch (e: java.io.IOException) {
                Result.retry()
            }
        }
    }
}
