/*
 * Keeps one shared media item in step across everyone in the room. The host's buttons load a file,
 * play, pause and seek it locally, and broadcast "smedia" JSON commands through RoomManager. Other
 * clients receive those commands in onMessage and apply them on the main-looper handler. All state
 * lives in this singleton. Each load or stop bumps gen, so a late guest-token result from a
 * superseded load is dropped. While hosting, tick resends the state every five seconds.
 */
package ir.belrifen.flame

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Surface

import java.net.URLEncoder

import kotlin.math.abs

import org.json.JSONObject

/**
 * یک پخش مشترک که همه در کلاس با هم می‌بینند و می‌شنوند.
 * فقط «میزبان» فرمان می‌دهد؛ سیگنال از طریق همان گذرگاه چت می‌رود (`t:"smedia"`).
 */
object RoomMedia {
    /** id=0 → بدون پخش. در غیر این صورت یک آیتم فعال است. */
    var id = 0
        private set
    var kind = ""
        private set
    var name = ""
        private set
    /** بلیتِ دسترسی به فایلِ در حال پخش (به URL افزوده می‌شود). */
    private var tk = ""
    var wantPlaying = false
        private set
    var videoW = 0
        private set
    var videoH = 0
        private set
    private var hostMode = false
    /**
     * Derived only from id; stop sets id to 0, so every reset makes active false.
     */
    val active get() = id != 0
    val isController get() = hostMode

    /** تغییرات برای لایهٔ رابط */
    var listener: (() -> Unit)? = null
    private fun changed() { listener?.invoke() }

    /** پیام خطا برای نمایش به کاربر */
    var notice: ((String) -> Unit)? = null

    /**
     * Null between releasePlayer and the next startPlayer; prepared turns true only in the
     * prepared callback, so position and duration reads fall back until then.
     */
    private var mp: MediaPlayer? = null
    private var prepared = false
    /**
     * Target position in milliseconds, applied by the prepared callback; for example p=12.5
     * becomes 12500.
     */
    private var pendingMs = 0
    private var surface: Surface? = null
    /** نسل پخش: نتیجهٔ دیررسیدهٔ load قبلی را نادیده می‌گیرد */
    private var gen = 0

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Before preparation this reports pendingMs, so an item loaded at p=30.0 reports 30.0 before
     * anything has played; any exception from the player yields 0.
     */
    fun getPositionSec(): Double = try {
        (if (prepared) (mp?.currentPosition ?: 0) else pendingMs) / 1000.0
    } catch (_: Exception) { 0.0 }

    fun getDurationSec(): Double = try {
        if (prepared) (mp?.duration ?: 0) / 1000.0 else 0.0
    } catch (_: Exception) { 0.0 }

    /** Surface ویدیو را به پخش‌کننده وصل/جدا کن */
    fun attachSurface(s: Surface?) {
        // Kept so that a player created later in startPlayer picks the surface up.
        surface = s
        try { mp?.setSurface(s) } catch (_: Exception) {}
    }

    // ── ارسال فرمان (فقط میزبان) ──
    private fun send(a: String) {
        // Every command carries the full item description, ticket and current position, so a
        // receiver that missed earlier messages can still load the item from scratch in apply.
        val o = JSONObject().put("t", "smedia").put("a", a).put("id", id)
            .put("k", kind).put("n", name).put("p", getPositionSec()).put("tk", tk)
        RoomManager.sendJson(o)
    }

    // ── لود و مدیریت پخش‌کننده ──
    private fun releasePlayer() {
        // Callbacks are cleared before release so the old player cannot fire completion or error
        // handlers into the shared state.
        try {
            mp?.setOnPreparedListener(null)
            mp?.setOnCompletionListener(null)
            mp?.setOnErrorListener(null)
            mp?.release()
        } catch (_: Exception) {}
        mp = null; prepared = false
    }

    /** پخش را متوقف کن و پیام خطا را به کاربر بده */
    private fun fail(msg: String) { stop(broadcast = false); notice?.invoke(msg) }

    /**
     * The ticket is URL-encoded and appended as a query parameter only when it is non-empty.
     */
    private fun withTicket(url: String): String =
        if (tk.isNotEmpty()) "$url?tk=" + URLEncoder.encode(tk, "UTF-8") else url

    private fun load(context: Context, newId: Int, newKind: String, newName: String,
                     posSec: Double, autoPlay: Boolean, ticket: String) {
        // The old player is released first, and ++gen invalidates any guest-token callback still
        // pending from an earlier load.
        releasePlayer()
        val myGen = ++gen
        id = newId; tk = if (ticket.length > 300) "" else ticket  // بلیتِ بیش از حد بلند نادیده گرفته می‌شود
        // Any kind other than "video" is treated as audio.
        kind = if (newKind == "video") "video" else "audio"
        name = newName
        wantPlaying = autoPlay
        // Negative positions clamp to zero.
        pendingMs = (posSec * 1000).toInt().coerceAtLeast(0)
        videoW = 0; videoH = 0

        // There are three paths: without a source, load fails; a guest source needs a link and a
        // guest media token; otherwise the saved app token and the class slug are used.
        val src = RoomManager.source
        if (src == null) { fail("پخش ممکن نشد؛ به کلاس وصل نیستی."); return }
        if (src.isGuest) {
            val link = src.link; val gt = src.guestToken
            if (link == null || gt == null) { fail("پخش ممکن نشد؛ دوباره وارد جلسه شو."); return }
            val url = withTicket(Api.local("https://school.example/live/api/g/$link/file/$newId/"))
            // واژهٔ مدیای مهمان تا ۵ ساعت برای همین لینک دوباره استفاده می‌شود.
            val cached = guestMedia; val cLink = guestMediaLink
            // The player's error listener clears guestMedia, so a token that failed once is
            // fetched again.
            if (cached != null && cLink == link
                && SystemClock.elapsedRealtime() - guestMediaAt < 5 * 3600_000L) {
                startPlayer(context, url, cached); changed(); return
            }
            // The token is fetched on a new thread, and its result is handed back to the
            // main-looper handler before any state is touched.
            Thread {
                val tok = try { Api.guestMediaToken(link, gt) } catch (_: Exception) { null }
                handler.post {
                    if (myGen != gen || !active) return@post  // در این فاصله عوض شده
                    if (tok == null) { fail("پخش ممکن نشد؛ اینترنت را بررسی کن یا دوباره وارد شو."); return@post }
                    guestMedia = tok; guestMediaLink = link
                    guestMediaAt = SystemClock.elapsedRealtime()
                    startPlayer(context, url, tok); changed()
                }
            }.start()
            // The UI is notified now, so it already sees the new id and name while the token is
            // still being fetched.
            changed(); return
        }
        val tok = Prefs.token(context); val slug = src.slug
        if (tok == null || slug == null) { fail("پخش ممکن نشد؛ دوباره وارد اپ شو."); return }
        startPlayer(context, withTicket(Api.local("https://school.example/live/api/classes/$slug/file/$newId/")), tok)
        changed()
    }

    private var guestMedia: String? = null
    private var guestMediaLink: String? = null
    private var guestMediaAt = 0L

    /**
     * The bearer token goes in the Authorization header. The callbacks write to the shared fields,
     * and prepared is set only once preparation succeeds.
     */
    private fun startPlayer(context: Context, url: String, bearer: String) {
        var player: MediaPlayer? = null
        try {
            player = MediaPlayer()
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            player.setDataSource(context, Uri.parse(url),
                mapOf("Authorization" to "Bearer $bearer"))
            player.setOnPreparedListener { p ->
                prepared = true
                // pendingMs and wantPlaying are read at prepare time, so commands that arrived
                // during preparation via apply still take effect.
                if (pendingMs > 0) p.seekTo(pendingMs)
                if (wantPlaying) p.start()
                changed()
            }
            player.setOnVideoSizeChangedListener { _, w, h ->
                videoW = w; videoH = h; changed()
            }
            player.setOnCompletionListener { onEnded() }
            // Returning true marks the error as handled, so MediaPlayer does not also invoke the
            // completion listener.
            player.setOnErrorListener { _, _, _ ->
                // واژهٔ مهمانِ کش‌شده را دور بریز تا دفعهٔ بعد تازه گرفته شود.
                guestMedia = null
                fail("فایلِ پخش باز نشد.")
                true
            }
            surface?.let { player.setSurface(it) }
            mp = player
            player.prepareAsync()
        } catch (e: Exception) {
            // A player not yet stored in mp is released here; fail releases the stored one.
            if (mp !== player) player?.release()
            fail("فایلِ پخش باز نشد.")
        }
    }

    /** پایان فایل: میزبان `stop` را به همه می‌فرستد، سپس پخش محلی متوقف می‌شود. */
    private fun onEnded() {
        // Only the host announces the end; every client then stops locally without broadcasting.
        if (hostMode) send("stop")
        stop(broadcast = false)
    }

    /** پایانِ پخش. با broadcast، میزبان `stop` را به همه می‌فرستد. */
    fun stop(broadcast: Boolean) {
        if (broadcast && hostMode && active) send("stop")
        handler.removeCallbacks(tick)
        releasePlayer()
        // Bumping gen here discards a guest-token fetch that finishes after the stop.
        gen++
        id = 0; kind = ""; name = ""; tk = ""; wantPlaying = false
        hostMode = false; videoW = 0; videoH = 0; pendingMs = 0
        changed()
    }

    // ── دریافت فرمان از گذرگاه چت ──
    fun onMessage(context: Context, j: JSONObject) {
        // در ترد UI اجرا کن
        handler.post { apply(context, j) }
    }

    private fun apply(context: Context, j: JSONObject) {
        // "stop" needs no id; every other action needs a positive id, or it is ignored.
        val a = j.optString("a", "")
        if (a == "stop") {
            // میزبان پایان داده → پخش محلی را متوقف کن
            if (active) stop(broadcast = false)
            return
        }
        val mid = j.optInt("id", 0)
        if (mid <= 0) return
        // Receiving any command clears hostMode, so this client no longer acts as the controller.
        hostMode = false
        val pos = j.optDouble("p", 0.0)
        // Every action other than "pause", including "play" and "tick", means the item should be
        // playing.
        val play = a != "pause"
        // An item that is unknown or different triggers a full load at the sender's position.
        if (!active || id != mid) {
            // آیتم تازه (یا نخستین بار): لود و همگام‌شده با موقعیت فعلی
            load(context, mid, j.optString("k", "audio"), j.optString("n", ""), pos, play,
                j.optString("tk", ""))
            return
        }
        // همان آیتم: همگام را تنظیم کن (play/pause/seek)
        wantPlaying = play
        // wantPlaying is updated even when there is no player yet, so a later prepare honours it.
        val player = mp ?: return
        if (!prepared) { pendingMs = (pos * 1000).toInt().coerceAtLeast(0); return }
        try {
            if (play) {
                // Drift up to 1.5 s is tolerated: with the local player at 10.0 and the host at
                // 11.2, there is no seek; with the host at 12.0, it seeks to 12000.
                if (abs(player.currentPosition / 1000.0 - pos) > 1.5)
                    player.seekTo((pos * 1000).toInt())
                if (!player.isPlaying) player.start()
            } else {
                if (player.isPlaying) player.pause()
                // A pause always snaps to the host's exact position.
                player.seekTo((pos * 1000).toInt())
            }
        } catch (_: Exception) {}
        changed()
    }

    // ── دکمه‌های میزبان ──

    /** میزبان یک فایل را برای همه پخش می‌کند. */
    fun hostPlay(context: Context, f: Api.RoomFileInfo) {
        // If load fails, stop resets hostMode and clears id, so the active check below sends
        // nothing.
        hostMode = true
        load(context, f.id, f.kind, f.name, 0.0, true, f.tk)
        // اگر load ناموفق بود، چیزی نفرست
        if (!active) return
        hostMode = true
        // Removing the callbacks first keeps a single tick loop running.
        send("play"); handler.removeCallbacks(tick)
        handler.postDelayed(tick, 5000)
    }

    /** آیا پخش‌کننده اکنون در حال پخش است؟ */
    val isPlaying: Boolean
        get() = try {
            mp?.isPlaying ?: false
        } catch (_: Exception) { false }

    fun hostToggle() {
        val player = mp ?: return
        // Ignored unless this client is the host and the player is prepared.
        if (!hostMode || !prepared) return
        try {
            if (player.isPlaying) { player.pause(); wantPlaying = false; send("pause") }
            else { player.start(); wantPlaying = true; send("play") }
        } catch (_: Exception) {}
        changed()
    }

    fun hostSeek(deltaSec: Int) {
        val player = mp ?: return
        if (!hostMode || !prepared) return
        try {
            val d = player.duration
            // The new position is clamped to the file: at 3000 ms with deltaSec=-10 it becomes 0;
            // if the duration is unknown (≤0), the upper bound is Int.MAX_VALUE.
            val np = (player.currentPosition + deltaSec * 1000)
                .coerceIn(0, if (d > 0) d else Int.MAX_VALUE)
            player.seekTo(np)
            // np is sent instead of getPositionSec, because the asynchronous seekTo may not yet
            // show up in currentPosition.
            val o = JSONObject().put("t", "smedia").put("a", if (wantPlaying) "play" else "pause")
                .put("id", id).put("k", kind).put("n", name).put("p", np / 1000.0)
                .put("tk", tk)
            RoomManager.sendJson(o)
        } catch (_: Exception) {}
        changed()
    }

    // ── تیک میزبان: هر ۵ ثانیه وضعیت را دوباره می‌فرستد ──
    private val tick = object : Runnable {
        override fun run() {
            // The loop stops rescheduling once hosting ends or the item is cleared; stop also
            // removes the callback.
            if (hostMode && active) {
                // در حالت مکث، `pause` فرستاده می‌شود
                send(if (wantPlaying) "tick" else "pause")
                handler.postDelayed(this, 5000)
            }
        }
    }
}
