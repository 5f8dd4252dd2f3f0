/*
 * Holds the live state of video downloads keyed by lesson id and runs them one at a time on a
 * single background thread. start registers a Job and queues the download. The worker writes
 * progress into the Job and notifies onChange, throttled to one call per 700 ms except at start
 * and finish. Finished or cancelled jobs leave the map; failed jobs stay with an error until start
 * or cancel replaces or removes them.
 */
package ir.belrifen.flame

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/** وضعیت زنده‌ی دانلودهای در جریان. */
object VideoDownloads {
    /**
     * Fields are volatile because the pool thread writes them while other threads read them.
     */
    class Job(val lesson: Int) {
        @Volatile var done = 0L
        @Volatile var total = 0L
        @Volatile var cancel = false
        @Volatile var error: String? = null
        @Volatile var running = true
    }

    val jobs = ConcurrentHashMap<Int, Job>()
    /**
     * A single thread means a second download waits in the queue while its Job already reports
     * running.
     */
    private val pool = Executors.newSingleThreadExecutor()

    @Volatile var onChange: (() -> Unit)? = null

    @Volatile private var lastPing = 0L

    /**
     * Runs onChange on whatever thread calls it, including the pool thread for progress updates.
     */
    private fun ping(force: Boolean = false) {
        val now = System.currentTimeMillis()
        if (!force && now - lastPing < 700) return
        lastPing = now
        onChange?.invoke()
    }

    fun active(lesson: Int): Job? = jobs[lesson]

    fun start(ctx: Context, token: String, l: VcLesson) {
        // Ignores a repeat start while running; a failed job is replaced, so tapping again
        // retries.
        if (jobs[l.id]?.running == true) return
        val job = Job(l.id)
        job.total = l.video?.size ?: 0L
        // Seeded with the bytes already on disk, so progress resumes from the partial file.
        job.done = VideoStore.partBytes(ctx, l)
        jobs[l.id] = job
        ping(true)
        val appCtx = ctx.applicationContext
        pool.execute {
            try {
                VideoStore.download(appCtx, token, l, { done, total ->
                    job.done = done; job.total = total; ping()
                }, { job.cancel })
                val lic = VideoStore.license(appCtx, l.id)
                // A license is refetched when it is missing, its version differs from the video's,
                // or it is no longer valid; a failed fetch is swallowed.
                if (lic == null || lic.version != l.video?.version || !lic.valid()) {
                    try { VideoStore.fetchLicense(appCtx, token, l.id) } catch (e: Exception) { /* شکست گرفتن لایسنس دانلود را ناموفق نمی‌کند */ }
                }
                jobs.remove(l.id)
            } catch (e: VideoStore.Cancelled) {
                // A cancelled download deletes its partial file, so the next start begins at zero.
                VideoStore.dropPart(appCtx, l)
                jobs.remove(l.id)
            } catch (e: Api.AuthException) {
                // Error jobs stay in the map, so active() still returns them with a message to
                // show.
                job.error = "از حساب بیرون آمدی؛ دوباره وارد شو."
            } catch (e: Api.ApiException) {
                job.error = e.message
            } catch (e: Exception) {
                job.error = "اینترنت قطع شد؛ دوباره بزن تا از همان‌جا ادامه دهد."
            }
            job.running = false
            ping(true)
        }
    }

    fun cancel(lesson: Int) {
        val job = jobs[lesson] ?: return
        // A running job is only flagged and its worker removes it; a finished, failed job is
        // dropped at once.
        if (job.running) job.cancel = true else jobs.remove(lesson)
        ping(true)
    }
}
