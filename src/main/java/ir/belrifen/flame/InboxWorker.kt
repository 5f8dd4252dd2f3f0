/*
 * Background job that checks the inbox and then chains a sync, but only when a stored token
 * exists; the Result it returns tells the work scheduler whether to run it again.
 */
package ir.belrifen.flame

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.IOException

/**
 * Checks the inbox for new messages and then chains a sync. I/O failures are
 * retried; auth and any other failures end the run as a success.
 */
class InboxWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result {
        val app = applicationContext
        // With no token there is nothing to check, so the run ends as a success and is not
        // retried.
        val token = Prefs.token(app) ?: return Result.success()
        return try {
            checkInbox(app, token)
            // Reached only if checkInbox returned without throwing, so a failed check never starts
            // a sync.
            Sync.chain(app)
            Result.success()
        } catch (e: Api.AuthException) {
            Result.success()
        } catch (e: IOException) {
            Result.retry()
        } catch (e: Exception) {
            Result.success()
        }
    }
}
