/*
 * Keeps one live websocket session to a chat room and mirrors that room's state in this singleton:
 * messages, config, rights, pins, polls, typing and online count. start resets the cached state
 * when the room changes, bumps the generation counter and connects. Every socket callback captures
 * that generation and does nothing once stop or a later start has moved it on. Incoming frames are
 * posted to the main looper and parsed in handle, which updates the fields and then reports one
 * event string to listener. Dropped sockets are retried with growing delays unless stopped, denied
 * or closed with an auth code.
 */
package ir.belrifen.flame

import android.content.Context
import android.os.Handler
import android.os.Looper
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * ارتباط زنده (وب‌سوکت) با گپ اتاق.
 * تغییرات حالت با listener به UI خبر داده می‌شوند.
 */
object RoomChatLive {

    /**
     * Socket callbacks are re-posted through this handler, so handle and the reconnect logic run
     * on the main looper.
     */
    private val main = Handler(Looper.getMainLooper())

    private var ws: WebSocket? = null
    var roomId = 0; private set
    private var running = false
    /**
     * Generation number, incremented by every start and stop; a callback whose captured value
     * differs belongs to an old socket and is ignored.
     */
    private var gen = 0
    /**
     * Consecutive reconnect count driving the backoff; reset on a successful open and on start.
     */
    private var attempt = 0
    @Volatile var online = false; private set
    private var appCtx: Context? = null
    /**
     * Own user id; room_config replaces it only when it carries "me".
     */
    var me = 0

    /**
     * add keeps this free of duplicate ids and sorted by id; prepend also skips known ids.
     */
    val messages = ArrayList<RoomMsg>()
    var loaded = false; private set
    var more = false
    var name = ""; var locked = false; var staff = false
    // نقش و مجوزهای این کاربر در اتاق.
    var role = "member"
    var rights: Set<String> = emptySet()
    var moderator = false
    // حالت کندی و محدودیت تعداد پیام روزانه.
    var slowMode = 0; var todayCount = 0; var dailyLimit = 0
    /**
     * Epoch milliseconds before which posting should wait; set from slow_wait or after the user's
     * own post.
     */
    var slowUntil = 0L
    var muted = false; var mutedUntil = 0L
    var requests = 0; var notifyMuted = false
    // تنظیمات رسانه‌ای که سرور در room_config می‌فرستد.
    var allowImages = false; var allowFiles = false; var maxFileMb = 10
    /**
     * typingAt is stamped on every typing_update, including the one that clears typing.
     */
    var typing = ""; var typingAt = 0L
    var pins: List<JSONObject> = emptyList()
    var lastResult: JSONObject? = null
    /** پیام رد دسترسی؛ اگر مقدار داشته باشد اتصال دوباره برقرار نمی‌شود. */
    var denied: String? = null; private set

    /** رویدادهای تغییرِ حالت: "new" | "history" | "seen" | "deleted" | "pins" | "poll" | "status" | "error:..." | "notice:..." | "result" */
    var listener: ((String) -> Unit)? = null

    /** آیا کاربر در این اتاق مجوز [right] را دارد؟ */
    fun can(right: String): Boolean = right in rights

    /**
     * Latest poll objects keyed by poll id; a poll without an id is stored under 0.
     */
    val polls = HashMap<Int, JSONObject>()
    /** نظرسنجی تازه را با نسخهٔ قبلی ادغام می‌کند تا رأی کاربر و پاسخ درست از دست نرود. */
    fun mergePoll(p: JSONObject): JSONObject {
        val id = p.optInt("id")
        val prev = polls[id]
        if (prev != null) {
            // Fields missing from the new poll are copied from the stored one, and p itself is
            // modified and returned.
            if (!p.has("my") && prev.has("my")) p.put("my", prev.optJSONArray("my"))
            if (!p.has("correct") && prev.has("correct")) {
                p.put("correct", prev.opt("correct")); p.put("explanation", prev.optString("explanation"))
            }
        }
        polls[id] = p
        return p
    }

    fun start(ctx: Context, id: Int) {
        // Same room and already running: keep the socket. Same room but stopped: reconnect and
        // keep the cached messages.
        if (running && id == roomId) return
        stop()
        appCtx = ctx.applicationContext
        // Cached room data is cleared only when switching rooms, so a reconnect to the same room
        // can merge history into the existing list.
        if (id != roomId) {
            messages.clear(); loaded = false; more = false
            name = ""; locked = false; staff = false; role = "member"
            rights = emptySet(); moderator = false
            slowMode = 0; muted = false; pins = emptyList(); polls.clear()
            notifyMuted = false
            allowImages = false; allowFiles = false; dailyLimit = 0
            todayCount = 0; onlineCount = 0
        }
        // Clearing denied allows retries again; gen++ makes callbacks of any earlier socket stale.
        roomId = id; denied = null; running = true; attempt = 0
        gen++
        connect(gen)
    }

    fun stop() {
        // running=false stops new retries, and gen++ makes already posted dropped or connect runs
        // fall through.
        running = false; gen++
        try { ws?.close(1000, null) } catch (_: Exception) {}
        ws = null; online = false; typing = ""
    }

    /**
     * Returns false before onOpen has run or with no socket; otherwise returns OkHttp's send
     * result.
     */
    fun send(obj: JSONObject): Boolean {
        val w = ws ?: return false
        if (!online) return false
        return w.send(obj.toString())
    }

    fun add(m: RoomMsg) {
        // Sorting after the append places late arrivals in order: ids [3,5] plus 4 gives [3,4,5].
        if (messages.any { it.id == m.id }) return
        messages.add(m)
        if (messages.size > 1) messages.sortBy { it.id }
    }

    fun prepend(older: List<RoomMsg>) {
        val have = messages.map { it.id }.toHashSet()
        // Older items go to the front in the given order without a re-sort.
        messages.addAll(0, older.filter { it.id !in have })
    }

    private fun connect(g: Int) {
        // With no context or no token the connection silently gives up and schedules no retry.
        val ctx = appCtx ?: return
        if (!running || g != gen) return
        val token = Prefs.token(ctx) ?: return
        val req = Request.Builder().url(wsBase() + "/ws/chat-app/$roomId/")
            .header("Authorization", "Bearer $token")
            .header("User-Agent", "BelriFenApp/1.39.0").build()
        ws = wsClient.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(w: WebSocket, response: Response) {
                main.post {
                    // An open from a stale socket must not mark the current session online.
                    if (g != gen) return@post
                    online = true; attempt = 0; listener?.invoke("status")
                }
            }
            // A frame from a stale socket, even one already posted, is dropped.
            override fun onMessage(w: WebSocket, text: String) { main.post { if (g == gen) handle(text) } }
            // onClosing passes the server close code; onFailure passes the HTTP status if there is
            // a response, else 0.
            override fun onClosing(w: WebSocket, code: Int, reason: String) { dropped(g, code) }
            override fun onFailure(w: WebSocket, t: Throwable, r: Response?) {
                dropped(g, r?.code ?: 0)
            }
        })
    }

    private fun dropped(g: Int, code: Int) {
        main.post {
            if (g != gen) return@post
            online = false; typing = ""; listener?.invoke("status")
            // No retry after stop or after an access denial.
            if (!running || denied != null) return@post
            // Unauthorized or forbidden codes, as HTTP 401/403 or socket codes 4401/4403, end
            // retrying.
            if (code == 4401 || code == 4403 || code == 401 || code == 403) return@post
            // Delay is 1500 ms shifted left by min(attempt,4): 1500, 3000, 6000, 12000, then 24000
            // capped to 20000.
            val wait = (1500L shl minOf(attempt, 4)).coerceAtMost(20_000L)
            attempt++
            main.postDelayed({ connect(g) }, wait)
        }
    }

    private fun pinList(a: JSONArray?): List<JSONObject> {
        val out = ArrayList<JSONObject>()
        // Non-object entries are skipped.
        a?.let { for (i in 0 until it.length()) it.optJSONObject(i)?.let(out::add) }
        return out
    }

    private fun handle(text: String) {
        // Malformed JSON is dropped without any event.
        val o = try { JSONObject(text) } catch (e: Exception) { return }
        var ev: String? = null
        when (o.optString("type")) {
            "history" -> {
                val got = RoomMsg.list(o.optJSONArray("messages"))
                // When a list is already loaded, history is merged through add and `more` keeps
                // its value; otherwise the list is replaced.
                if (loaded && messages.isNotEmpty()) {
                    got.forEach { add(it) }
                } else {
                    messages.clear(); messages.addAll(got)
                    more = o.optBoolean("more")
                }
                loaded = true; ev = "history"
            }
            "new_message" -> {
                val rm = RoomMsg.of(o.optJSONObject("message") ?: return)
                add(rm)
                if (rm.mine) {
                    // The user's own post counts toward the daily limit and, for non-moderators,
                    // starts the slow-mode wait: slowMode 30 gives now + 30000 ms.
                    todayCount++
                    if (slowMode > 0 && !moderator) slowUntil = System.currentTimeMillis() + slowMode * 1000L
                }
                // A post from someone else clears the typing indicator.
                if (typing.isNotEmpty() && !rm.mine) typing = ""
                ev = "new"
            }
            "message_deleted" -> {
                val mid = o.optInt("message_id")
                messages.removeAll { it.id == mid }; ev = "deleted"
            }
            "message_edited" -> {
                val ne = RoomMsg.of(o.optJSONObject("message") ?: return)
                val idx = messages.indexOfFirst { it.id == ne.id }
                // Edits to messages not in the list are ignored; the seen count is kept from the
                // old copy.
                if (idx < 0) return
                ne.seen = messages[idx].seen; messages[idx] = ne
                ev = "seen"
            }
            "seen_update" -> {
                val arr = o.optJSONArray("items") ?: return
                var changed = false
                for (i in 0 until arr.length()) {
                    val it = arr.optJSONObject(i) ?: continue
                    val m = messages.firstOrNull { it2 -> it2.id == it.optInt("message_id") }
                    val c = it.optInt("count")
                    if (m != null && c != m.seen) { m.seen = c; changed = true }
                }
                // No event is sent when no seen count changed.
                if (!changed) return; ev = "seen"
            }
            "pins_update" -> { pins = pinList(o.optJSONArray("pins")); ev = "pins" }
            "room_config" -> {
                // Only name keeps its old value when absent; missing booleans become false.
                name = o.optString("name", name)
                locked = o.optBoolean("locked")
                staff = o.optBoolean("staff")
                allowImages = o.optBoolean("allow_images")
                allowFiles = o.optBoolean("allow_files")
                maxFileMb = o.optInt("max_file_size_mb", 10)
                dailyLimit = o.optInt("daily_limit", 0)
                todayCount = o.optInt("today_count", 0)
                // is_locked overrides locked when present.
                val a = if (o.has("is_locked")) o.optBoolean("is_locked") else locked
                locked = a
                role = o.optString("role", "member")
                me = o.optInt("me", me)
                rights = HashSet<String>().also { s ->
                    o.optJSONArray("rights")?.let { a -> for (i in 0 until a.length()) s.add(a.optString(i)) }
                }
                moderator = o.optBoolean("moderator")
                slowMode = o.optInt("slow_mode", 0)
                val sw = o.optInt("slow_wait", 0)
                // slow_wait is seconds remaining, turned into an absolute deadline; 0 clears it.
                slowUntil = if (sw > 0) System.currentTimeMillis() + sw * 1000L else 0L
                muted = o.optBoolean("muted")
                // isNull is true for missing or null, giving 0; otherwise seconds are converted to
                // milliseconds.
                mutedUntil = if (o.isNull("muted_until")) 0L else o.optLong("muted_until") * 1000L
                requests = o.optInt("requests", 0)
                notifyMuted = o.optBoolean("notify_muted")
                // Pins are replaced only when the frame contains a pins array.
                o.optJSONArray("pins")?.let { pins = pinList(it) }
                ev = "status"
            }
            "poll_update" -> {
                mergePoll(o.optJSONObject("poll") ?: return); ev = "poll"
            }
            "typing_update" -> {
                val arr = o.optJSONArray("typing_users")
                // Shows only the first typing user, by full_name, falling back to username.
                typing = if (arr != null && arr.length() > 0) {
                    val u = arr.optJSONObject(0)
                    (u?.optString("full_name").orEmpty().ifEmpty { u?.optString("username").orEmpty() }) ?: ""
                } else ""
                typingAt = System.currentTimeMillis(); ev = "status"
            }
            "user_joined", "user_left" -> {
                val set = HashSet<Int>()
                o.optJSONArray("online_users")?.let { a ->
                    for (i in 0 until a.length()) a.optJSONObject(i)?.let { set.add(it.optInt("id")) }
                }
                // Counts distinct ids; entries without an id all count as 0.
                onlineCount = set.size; ev = "status"
            }
            "banned", "access_denied" -> {
                denied = o.optString("message").ifEmpty { "به این اتاق دسترسی نداری." }
                // running=false plus a non-null denied keeps dropped from reconnecting.
                running = false; ev = "status"
            }
            "error" -> ev = "error:" + o.optString("message", "انجام نشد.")
            "action_result" -> {
                o.optJSONObject("poll")?.let { mergePoll(it) }
                lastResult = o
                // A successful poll_create also starts the slow-mode wait for non-moderators.
                if (o.optBoolean("ok") && o.optString("action") == "poll_create" && slowMode > 0 && !moderator)
                    slowUntil = System.currentTimeMillis() + slowMode * 1000L
                ev = "result"
            }
            "success", "report_result" -> ev = "notice:" + o.optString("message", "")
        }
        // At most one event per frame; branches that return early notify nothing.
        ev?.let { listener?.invoke(it) }
    }

    /**
     * Distinct online user count from the latest join or leave frame; reset on room switch.
     */
    var onlineCount = 0
}
