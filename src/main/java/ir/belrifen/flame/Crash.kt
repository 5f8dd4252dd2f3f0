/*
 * Installs a process-wide handler that, on an uncaught exception, writes the stack trace with
 * build and device details as JSON to one file in app-private storage, then passes the exception
 * on to the handler that was installed before. A later call to sendPending uploads that file on a
 * background thread and deletes it if the upload returns normally. Each new crash overwrites the
 * previous report.
 */
package ir.belrifen.flame

import android.content.Context
import android.os.Build
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import org.json.JSONObject

/**
 * Crash reporting. One plain-Java handler: on an uncaught exception it saves the trace locally;
 * [sendPending] later uploads the saved report to the server.
 */
object Crash {
    private const val FILE = "last_crash.json"

    /** Installs the handler, chaining to the previously installed one. */
    fun install(ctx: Context) {
        val app = ctx.applicationContext
        // Captured before replacing it, so the prior handler still runs after the report is saved.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, err ->
            try {
                save(app, err)
            } catch (_: Throwable) {
                // never mask the original crash
            }
            previous?.uncaughtException(thread, err)
        }
    }

    private fun save(ctx: Context, err: Throwable) {
        // The full trace is rendered to a string, then cut to 20,000 characters below.
        val trace = StringWriter().also { err.printStackTrace(PrintWriter(it)) }.toString()
        val body = JSONObject()
            .put("trace", trace.take(20_000))
            .put("title", "${err.javaClass.name}: ${err.message ?: ""}".take(200))
            .put("version_code", 93)
            .put("version_name", "1.39.0")
            .put("android", "${Build.VERSION.RELEASE} (${Build.VERSION.SDK_INT})")
            .put("device", "${Build.MANUFACTURER} ${Build.MODEL}".take(80))
            .put("flavor", "direct")
        File(ctx.filesDir, FILE).writeText(body.toString())
    }

    /** If a saved crash report exists, uploads it on a background thread. */
    fun sendPending(ctx: Context) {
        val file = File(ctx.filesDir, FILE)
        // Returns at once when no crash report has been saved.
        if (!file.isFile) return
        val app = ctx.applicationContext
        Thread {
            try {
                // The install id is set on Api before sendCrash is called.
                Api.setInstallId(Prefs.installId(app))
                Api.sendCrash(Prefs.token(app), JSONObject(file.readText()))
                file.delete()
            } catch (_: Exception) {
                // keep it for the next attempt, unless it has grown oversized
                if (file.length() > 64 * 1024) file.delete()
            }
        }.start()
    }
}
