/*
 * Plays one lesson's stored video full-screen in landscape, but only when the lesson's license
 * matches the requested version, passes its validity check and the file exists. ExoPlayer reads
 * the file through a VaultDataSource built from the license key and name, and both the window and
 * the video surface are marked secure. Two main-thread runnables share the ticker handler: tick
 * samples the position each second to raise watched and queue progress every 20 played seconds,
 * while wander keeps moving the mark text. save queues progress and, on end or pause, flushes it
 * on a background thread; onDestroy stops both runnables and releases the player.
 */
package ir.belrifen.flame

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.PlayerView
import java.io.File
import kotlin.random.Random
import org.json.JSONObject

/**
 * پخشگر امن با ExoPlayer:
 *  - فایل از طریق [VaultDataSource] با کلید لایسنس خوانده می‌شود.
 *  - اسکرینشات/ضبط صفحه مسدود است (FLAG_SECURE).
 *  - نوشتهٔ شناور لایسنس گاه‌به‌گاه به مکان‌های تصادفی جابه‌جا می‌شود تا اگر کسی ضبط هم گرفت، مالک مشخص باشد.
 *  - پیشرفت به‌طور دوره‌ای ذخیره و هنگام پایان یا توقف، ارسال می‌شود.
 */
class VideoPlayerActivity : Activity() {

    /**
     * Set only at the end of a successful onCreate; while it is null, save and tick do nothing.
     */
    private var player: ExoPlayer? = null
    private var lesson = 0
    /**
     * Expected length in seconds from the intent; 0 means unknown and only relaxes the resume
     * check.
     */
    private var duration = 0
    /**
     * Furthest position in seconds reached while actually playing; it never decreases.
     */
    private var watched = 0
    private var completed = false
    /**
     * Played seconds since the last periodic save; tick resets it at 20.
     */
    private var sinceSave = 0
    private var mark: TextView? = null
    private val ticker = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_SECURE)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        lesson = intent.getIntExtra("lesson", 0)
        duration = intent.getIntExtra("duration", 0)
        val version = intent.getIntExtra("version", 0)
        val lic = VideoStore.license(this, lesson)
        val file = VideoStore.file(this, lesson, version)
        // A failed check finishes the activity before the player or any runnable exists, so
        // onDestroy has nothing to stop.
        if (lic == null || lic.version != version || !lic.valid() || !file.isFile) {
            Toast.makeText(this, "مجوزِ پخشِ این درس معتبر نیست؛ با اینترنت دوباره امتحان کن.", Toast.LENGTH_LONG).show(); finish(); return
        }
        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        val playerView = PlayerView(this).apply {
            setBackgroundColor(Color.BLACK)
            keepScreenOn = true
            (videoSurfaceView as? SurfaceView)?.setSecure(true)            // دوباره برای سطح ویدیو
        }
        root.addView(playerView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        mark = TextView(this).apply {
            text = markText(lic.mark); setTextColor(Color.argb(120, 255, 255, 255)); textSize = 13f
            setShadowLayer(3f, 0f, 0f, Color.argb(150, 0, 0, 0)); gravity = Gravity.CENTER
            isClickable = false; isFocusable = false; importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        root.addView(mark, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        setContentView(root)
        hideBars()
        // The first move waits 1.5 s so layout has given the mark and its parent real widths.
        ticker.postDelayed(wander, 1500)

        // Each call of this factory builds a fresh VaultDataSource over the same file, key and
        // name.
        val dsf = DataSource.Factory { VaultDataSource(file, lic.key, lic.name) }
        val mediaSource = ProgressiveMediaSource.Factory(dsf).createMediaSource(MediaItem.fromUri(Uri.fromFile(file)))
        val exo = ExoPlayer.Builder(this).build()
        exo.setMediaSource(mediaSource)
        exo.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // At the end, watched jumps to the full length, for example 605400 ms gives 605,
                // and progress is queued and sent.
                if (state == Player.STATE_ENDED) { completed = true; watched = maxOf(watched, (exo.duration / 1000).toInt()); save(true) }
            }
            override fun onPlayerError(error: PlaybackException) {
                Toast.makeText(this@VideoPlayerActivity, "پخش انجام نشد؛ فایل را پاک کن و دوباره دانلود کن.", Toast.LENGTH_LONG).show()
            }
        })
        // پرش به نقطهٔ ذخیره‌شده (اگر بین ۵ ثانیهٔ ابتدا و ۱۰ ثانیهٔ انتها باشد)
        val start = intent.getIntExtra("start", 0)
        // Resume only away from the edges: with duration 600, start 595 fails 595 < 590 and plays
        // from 0; with duration 0, any start above 5 seeks.
        if (start > 5 && (duration == 0 || start < duration - 10)) exo.seekTo(start * 1000L)
        exo.prepare(); exo.playWhenReady = true
        playerView.player = exo
        player = exo
        ticker.postDelayed(tick, 1000)
    }

    private fun markText(licMark: String): String {
        if (licMark.isNotBlank()) return licMark
        // Falls back to the stored profile's username; missing or malformed JSON yields an empty
        // name and then the site name.
        val me = runCatching { JSONObject(Prefs.meJson(this) ?: "{}") }.getOrNull()
        val u = me?.optString("username", "").orEmpty()
        return if (u.isNotEmpty()) "@$u" else "belrifen.ir"
    }

    private fun hideBars() {
        if (Build.VERSION.SDK_INT >= 30) window.insetsController?.let {
            it.hide(WindowInsets.Type.systemBars()); it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }
    }
    /**
     * Bars revealed by a swipe or a dialog are hidden again when focus returns.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) { super.onWindowFocusChanged(hasFocus); if (hasFocus) hideBars() }

    // هر ثانیه زمان واقعی پخش را جمع می‌زند و هر ۲۰ ثانیه ذخیره می‌کند.
    private val tick = object : Runnable {
        override fun run() {
            val p = player
            if (p != null) {
                val pos = (p.currentPosition / 1000).toInt()
                // Seeking ahead while paused does not count, since watched only moves while
                // playing.
                if (p.isPlaying && pos > watched) watched = pos
                if (p.isPlaying) { sinceSave++; if (sinceSave >= 20) { sinceSave = 0; save(false) } }
            }
            ticker.postDelayed(this, 1000)
        }
    }
    // نقطهٔ لایسنسِ شناور: هر چند ثانیه یک‌بار، با نرمی به مکان تصادفی روی صفحه می‌پَرد.
    private val wander = object : Runnable {
        override fun run() {
            val m = mark; val parent = m?.parent as? View
            if (m != null && parent != null && parent.width > 0 && m.width > 0) {
                // nextInt excludes its upper bound: parent 1920 and mark 320 wide give x from 0 to
                // 1599, and a mark wider than its parent stays at 0.
                val nx = Random.nextInt(0, maxOf(1, parent.width - m.width)).toFloat()
                val ny = Random.nextInt(0, maxOf(1, parent.height - m.height)).toFloat()
                // Fades out over 350 ms, jumps while invisible, then fades back in over 350 ms.
                m.animate().alpha(0f).setDuration(350).withEndAction {
                    m.x = nx; m.y = ny; m.animate().alpha(1f).setDuration(350).start()
                }.start()
            }
            // Reposts itself every 6 to 9 seconds until onDestroy removes it.
            ticker.postDelayed(this, 6000L + Random.nextLong(0, 3000))
        }
    }
    private fun save(send: Boolean) {
        val p = player ?: return
        val pos = (p.currentPosition / 1000).toInt()
        VideoStore.queueProgress(applicationContext, lesson, pos, watched, completed)
        // Sending happens only when a token is stored, on a new thread so the network work stays
        // off the main looper.
        if (send) Prefs.token(applicationContext)?.let { tok -> Thread { VideoStore.flushProgress(applicationContext, tok) }.start() }
    }
    override fun onStart() { super.onStart(); AppLock.onStart(this) }
    override fun onStop() { super.onStop(); AppLock.onStop(this) }
    /**
     * Pausing first freezes the position that save then queues and sends.
     */
    override fun onPause() { super.onPause(); player?.pause(); save(true) }
    /**
     * Removing both runnables stops their self-reposting; clearing player turns any later save
     * into a no-op.
     */
    override fun onDestroy() { ticker.removeCallbacks(tick); ticker.removeCallbacks(wander); player?.release(); player = null; super.onDestroy() }

    companion object {
        /**
         * Builds the launch intent with the extra keys that onCreate reads.
         */
        fun intent(ctx: Context, lesson: Int, version: Int, title: String, startSec: Int, durationSec: Int): Intent =
            Intent(ctx, VideoPlayerActivity::class.java)
                .putExtra("lesson", lesson).putExtra("version", version).putExtra("title", title)
                .putExtra("start", startSec).putExtra("duration", durationSec)
    }
}
