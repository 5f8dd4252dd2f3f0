/*
 * Keeps per-account offline copies of course chapters and their media, plus a queue of progress
 * and answers recorded without a connection. download fetches a chapter's text and assets through
 * Api and writes them into Vault under keys "ch:<id>" and "as:<id>:<path>". It then records a
 * manifest entry in a JSON index that also holds the "seen" high-water time. refresh renews or
 * drops index entries using the server's reply, lockReason checks an entry and "seen" before a
 * chapter is opened, and flush drains the queue in batches. Index and queue changes happen inside
 * synchronized(lock), while the network calls run outside it.
 */
package ir.belrifen.flame

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.security.MessageDigest
import kotlin.comparisons.compareBy
import org.json.JSONArray
import org.json.JSONObject

/**
 * Offline mode. A student can store chapters the server hands out for offline reading
 * and open them without a connection:
 *   - everything is kept in the [Vault] under an id derived from the account token, so
 *     another account never inherits it;
 *   - a high-water clock ("seen") is kept, so rolling the device clock back cannot
 *     re-open chapters whose offline window has ended;
 *   - progress and answers made offline are queued and sent up by [flush].
 *
 * [lock] serialises access so two threads never write the index or pending queue at once.
 */
object Offline {
    /**
     * Limit passed to Api.fetchAsset for every asset: 3 * 1024 * 1024 = 3,145,728 bytes.
     */
    private const val MAX_ASSET = 3 * 1024 * 1024
    /**
     * 48 hours is 172,800,000 ms; lockReason reports a rollback only when now falls more than this
     * below "seen", so smaller clock corrections still pass.
     */
    private const val ROLLBACK_MS = 48 * 60 * 60 * 1000L   // beyond this, time went back
    /**
     * download refuses a new id once this many are listed; re-downloading an id already stored is
     * still allowed.
     */
    const val MAX_STORED = 60

    /**
     * Cached index object, valid only while indexOwner matches the caller's owner; load sets both
     * and wipe clears both.
     */
    @Volatile private var index: JSONObject? = null
    @Volatile private var indexOwner: String? = null
    private val lock = Any()

    /** Stable id of the signed-in account; downloads are tied to it, never cross it. */
    fun owner(ctx: Context): String? {
        // No token means no owner, and every public method then treats the user as signed out.
        val token = Prefs.token(ctx) ?: return null
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("belrifen-offline\u0000$token".toByteArray(Charsets.UTF_8))
        // The hash input is a fixed prefix, a NUL and the token, so the id changes whenever the
        // token does; the first 12 of 32 digest bytes become 24 lowercase hex characters.
        return digest.take(12).joinToString("") { "%02x".format(it) }
    }

    /**
     * True only for an active network that reports internet capability; any exception while asking
     * is reported as online.
     */
    fun online(ctx: Context): Boolean = try {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val net = cm.activeNetwork
        val caps = if (net == null) null else cm.getNetworkCapabilities(net)
        caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    } catch (_: Exception) { true }

    // ---- index ----

    private fun load(ctx: Context, owner: String): JSONObject {
        // A cached index is reused only for the same owner; a different account forces a fresh
        // read from Vault.
        index?.let { if (indexOwner == owner) return it }
        val raw = Vault.read(ctx, owner, "index")
        // A missing or unparseable index becomes an empty object, so a corrupt file resets the
        // list instead of throwing.
        val obj = raw?.let { runCatching { JSONObject(String(it, Charsets.UTF_8)) }.getOrNull() } ?: JSONObject()
        // Guarantees "chapters" exists, which is what lets later getJSONObject("chapters") calls
        // skip a null check.
        if (obj.optJSONObject("chapters") == null) obj.put("chapters", JSONObject())
        // The returned object is the cache itself, so callers mutate it in place and must call
        // save to persist the change.
        index = obj
        indexOwner = owner
        return obj
    }

    /**
     * Writes the whole index at once; the cache needs no update because it already is this object.
     */
    private fun save(ctx: Context, owner: String, o: JSONObject) {
        Vault.write(ctx, owner, "index", o.toString().toByteArray(Charsets.UTF_8))
    }

    // ---- reads ----

    fun list(ctx: Context): List<OfflineChapter> {
        // Builds one OfflineChapter per index entry; a key that is not an integer becomes id 0.
        val owner = owner(ctx) ?: return emptyList()
        synchronized(lock) {
            val chapters = load(ctx, owner).optJSONObject("chapters") ?: return emptyList()
            val out = ArrayList<OfflineChapter>()
            val keys = chapters.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val c = chapters.optJSONObject(key) ?: continue
                out.add(
                    OfflineChapter(
                        key.toIntOrNull() ?: 0,
                        c.optInt("course_id"),
                        c.optString("course"),
                        c.optString("title"),
                        c.optInt("n"),
                        c.optLong("until"),
                        c.optLong("at")
                    )
                )
            }
            // Ordered by course name, then by chapter number n within a course.
            out.sortWith(compareBy({ it.course }, { it.n }))
            return out
        }
    }

    fun has(ctx: Context, id: Int): Boolean {
        val owner = owner(ctx) ?: return false
        synchronized(lock) {
            // Checks only the manifest, not whether the "ch:" entry is present in Vault.
            return load(ctx, owner).optJSONObject("chapters")?.has(id.toString()) == true
        }
    }

    /**
     * Goes through list, so the owner lookup and locking are the same as there.
     */
    fun ids(ctx: Context): Set<Int> = list(ctx).map { it.id }.toSet()

    /**
     * Why a stored chapter cannot be opened right now, as a Persian message, or an empty
     * string when it can. Also moves the high-water clock forward.
     */
    fun lockReason(ctx: Context, id: Int): String {
        val owner = owner(ctx) ?: return "اول وارد حسابت شو."
        synchronized(lock) {
            val state = load(ctx, owner)
            val c = state.optJSONObject("chapters")?.optJSONObject(id.toString())
                ?: return "این فصل روی گوشی ذخیره نیست."
            val now = System.currentTimeMillis()
            val high = state.optLong("seen")
            // Example: with "seen" at noon on day 10, noon on day 8 is exactly 48 hours back and
            // passes, while 11:00 on day 8 is refused.
            if (high > 0 && now < high - ROLLBACK_MS)
                return "ساعتِ گوشی عقب رفته است؛ یک‌بار به اینترنت وصل شو تا فصل‌ها دوباره باز شوند."
            // "seen" only moves forward, so a rollback is measured from the latest time observed;
            // a failed save is ignored and the cached value still advances.
            if (now > high) {
                state.put("seen", now)
                try { save(ctx, owner, state) } catch (_: Exception) {}
            }
            // "until" is in seconds and "seen"/now in milliseconds; an entry without "until" reads
            // as 0 and is always expired.
            if (c.optLong("until") * 1000 < now)
                return "مهلتِ خواندنِ بی‌اینترنتِ این فصل تمام شده؛ یک‌بار به اینترنت وصل شو تا تمدید شود."
            // An empty string is the only result that means the chapter may be opened.
            return ""
        }
    }

    /**
     * Reads the stored chapter text without taking the lock and without consulting lockReason.
     */
    fun chapterJson(ctx: Context, id: Int): JSONObject? {
        val owner = owner(ctx) ?: return null
        val raw = Vault.read(ctx, owner, "ch:$id") ?: return null
        return runCatching { JSONObject(String(raw, Charsets.UTF_8)) }.getOrNull()
    }

    /** One asset, or null if it is not stored for this chapter. Path is relative. */
    fun asset(ctx: Context, id: Int, path: String): ByteArray? {
        val owner = owner(ctx) ?: return null
        // Uses the same key format that download writes, so the path must match the manifest entry
        // exactly.
        return Vault.read(ctx, owner, "as:$id:$path")
    }

    // ---- download ----

    /** Downloads one chapter's text and media. Throws on any failure. */
    fun download(ctx: Context, id: Int) {
        val token = Prefs.token(ctx) ?: throw Api.ApiException("اول وارد حسابت شو.")
        val owner = owner(ctx) ?: throw Api.ApiException("اول وارد حسابت شو.")
        // Only ids not yet in the manifest count against MAX_STORED.
        if (!has(ctx, id) && list(ctx).size >= MAX_STORED)
            throw Api.ApiException("جای فصل‌های ذخیره‌شده پر است؛ چند فصلِ خوانده‌شده را پاک کن.")
        val raw = Api.offlineChapter(token, id)
        val data = JSONObject(raw)
        // At this point nothing has been written yet, so a refused chapter leaves storage
        // unchanged.
        if (!data.optBoolean("ok")) throw Api.ApiException("این فصل ذخیره نشد.")
        val assets = data.optJSONArray("assets") ?: JSONArray()

        // Persist only what actually arrived; the manifest records that exact set.
        val kept = JSONArray()
        for (i in 0 until assets.length()) {
            val path = assets.optString(i)
            // A null from fetchAsset skips that path, and it is left out of kept and of the
            // manifest.
            val bytes = Api.fetchAsset(token, path, MAX_ASSET) ?: continue
            Vault.write(ctx, owner, "as:$id:$path", bytes)
            kept.put(path)
        }
        Vault.write(ctx, owner, "ch:$id", raw.toByteArray(Charsets.UTF_8))
        synchronized(lock) {
            val state = load(ctx, owner)
            // Drop assets from a previous revision that this download did not refresh.
            val old = state.getJSONObject("chapters").optJSONObject(id.toString())
            // Example: previous assets [a, b, c] and kept [b, c, d] delete only a; d was already
            // written above.
            old?.optJSONArray("assets")?.let { prev ->
                val keep = HashSet<String>()
                for (i in 0 until kept.length()) keep.add(kept.optString(i))
                for (i in 0 until prev.length()) {
                    if (!keep.contains(prev.optString(i)))
                        Vault.delete(ctx, owner, "as:$id:${prev.optString(i)}")
                }
            }
            // Replaces the entry wholesale; "at" is local time in milliseconds while "until" stays
            // in server seconds.
            state.getJSONObject("chapters").put(
                id.toString(),
                JSONObject()
                    .put("course_id", data.optInt("course_id"))
                    .put("course", data.optString("course"))
                    .put("title", data.optString("title"))
                    .put("n", data.optInt("n"))
                    .put("until", data.optLong("until"))
                    .put("rev", data.optString("rev"))
                    .put("at", System.currentTimeMillis())
                    .put("assets", kept)
            )
            if (System.currentTimeMillis() > state.optLong("seen"))
                state.put("seen", System.currentTimeMillis())
            // Unlike remove and lockReason, a failing save here propagates to the caller.
            save(ctx, owner, state)
        }
    }

    /** Removes one chapter's stored files and its manifest entry. */
    private fun removeLocked(ctx: Context, owner: String, idx: JSONObject, id: Int) {
        // Caller holds lock and saves afterwards; this only edits idx and deletes Vault entries.
        val chapters = idx.getJSONObject("chapters")
        val meta = chapters.optJSONObject(id.toString())
        // Deletes only the assets the manifest lists for this id.
        meta?.optJSONArray("assets")?.let { arr ->
            for (i in 0 until arr.length()) Vault.delete(ctx, owner, "as:$id:${arr.optString(i)}")
        }
        Vault.delete(ctx, owner, "ch:$id")
        chapters.remove(id.toString())
    }

    fun remove(ctx: Context, id: Int) {
        val owner = owner(ctx) ?: return
        synchronized(lock) {
            val state = load(ctx, owner)
            removeLocked(ctx, owner, state, id)
            // A failed save is ignored; the cached index already shows the removal.
            try { save(ctx, owner, state) } catch (_: Exception) {}
        }
    }

    // ---- re-validation ----

    /**
     * Asks the server which stored chapters may still be kept: drops the rest,
     * refreshes each kept chapter's expiry and moves the high-water clock to the
     * server's time.
     */
    fun refresh(ctx: Context) {
        val token = Prefs.token(ctx) ?: return
        val owner = owner(ctx) ?: return
        // ids takes the lock by itself; the server call below runs without it.
        val cur = ids(ctx).toList()
        if (cur.isEmpty()) return
        val res = JSONObject(Api.offlineCheck(token, cur))
        // A reply without ok true leaves the index untouched.
        if (!res.optBoolean("ok")) return
        synchronized(lock) {
            val state = load(ctx, owner)
            val chapters = state.getJSONObject("chapters")
            res.optJSONArray("keep")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val k = arr.optJSONObject(i) ?: continue
                    // Ids the server keeps that are no longer in the index are skipped.
                    val meta = chapters.optJSONObject(k.optInt("id").toString()) ?: continue
                    meta.put("until", k.optLong("until"))
                }
            }
            // "drop" runs after "keep", so an id listed in both ends up removed.
            res.optJSONArray("drop")?.let { arr ->
                for (i in 0 until arr.length()) removeLocked(ctx, owner, state, arr.optInt(i))
            }
            val now = res.optLong("now") * 1000
            // The server's "now" is in seconds; it replaces "seen" even when lower, which is how a
            // device whose clock ran ahead can open chapters again.
            state.put("seen", if (now > 0) now else System.currentTimeMillis())
            save(ctx, owner, state)
        }
    }

    // ---- offline activity queue ----

    private fun pending(ctx: Context, owner: String): JSONObject {
        // Read from Vault on every call rather than cached; corrupt data becomes an empty queue.
        val raw = Vault.read(ctx, owner, "pending")
        val o = runCatching { if (raw != null) JSONObject(String(raw, Charsets.UTF_8)) else JSONObject() }
            .getOrElse { JSONObject() }
        if (o.optJSONArray("items") == null) o.put("items", JSONArray())
        if (o.optJSONArray("answers") == null) o.put("answers", JSONArray())
        return o
    }

    fun queueProgress(ctx: Context, chapter: Int, blocks: Collection<Int>, scroll: Int, seconds: Int) {
        val owner = owner(ctx) ?: return
        // A visit with no blocks and under 3 seconds queues nothing.
        if (blocks.isEmpty() && seconds < 3) return
        synchronized(lock) {
            try {
                val p = pending(ctx, owner)
                val arr = p.getJSONArray("items")
                // Split the dwell time (capped at 14400s) into records of at most 300s;
                // the block set rides only on the first record.
                var left = seconds.coerceIn(0, 14400)
                var first = true
                // Runs at least once, so zero seconds with blocks still yields one record; 700
                // seconds yields 300, 300 and 100, with blocks only on the first. A queue already
                // holding 400 records takes no more, and the rest of a long dwell is lost.
                while ((first || left > 0) && arr.length() < 400) {
                    val take = minOf(left, 300); left -= take
                    val item = JSONObject().put("chapter", chapter).put("scroll", scroll.coerceIn(0, 100))
                        .put("seconds", take)
                    item.put("blocks", if (first) JSONArray(blocks.toList()) else JSONArray())
                    arr.put(item)
                    first = false
                }
                // Any exception, including from this write, drops the record silently.
                Vault.write(ctx, owner, "pending", p.toString().toByteArray(Charsets.UTF_8))
            } catch (_: Exception) {}
        }
    }

    fun queueAnswer(ctx: Context, block: Int, chosen: Int) {
        val owner = owner(ctx) ?: return
        synchronized(lock) {
            try {
                val p = pending(ctx, owner)
                // Beyond 400 queued answers, further answers are discarded.
                if (p.getJSONArray("answers").length() >= 400) return
                p.getJSONArray("answers").put(JSONObject().put("block", block).put("chosen", chosen))
                Vault.write(ctx, owner, "pending", p.toString().toByteArray(Charsets.UTF_8))
            } catch (_: Exception) {}
        }
    }

    fun pendingCount(ctx: Context): Int {
        val owner = owner(ctx) ?: return 0
        synchronized(lock) {
            val p = pending(ctx, owner)
            // Counts both queues together.
            return p.getJSONArray("items").length() + p.getJSONArray("answers").length()
        }
    }

    /**
     * Sends queued progress up in batches, stopping as soon as the server asks the app to retry.
     * One flush runs at a time, so two never send and trim the same prefix.
     */
    @Synchronized fun flush(ctx: Context) {
        val token = Prefs.token(ctx) ?: return
        val owner = owner(ctx) ?: return
        // At most 10 rounds, each sending up to 20 items and 20 answers.
        repeat(10) {
            val payload = JSONObject(); val itemsSent: Int; val answersSent: Int
            synchronized(lock) {
                val p = pending(ctx, owner)
                val items = p.getJSONArray("items")
                val answers = p.getJSONArray("answers")
                if (items.length() == 0 && answers.length() == 0) return
                // Answers join a batch only when every remaining item fits in it; 25 items and 5
                // answers go out as 20 items, then 5 items plus 5 answers.
                val a = JSONArray(); val n = minOf(20, items.length())
                for (i in 0 until n) a.put(items.get(i))
                val aa = JSONArray()
                if (a.length() == items.length()) {
                    val m = minOf(20, answers.length())
                    for (i in 0 until m) aa.put(answers.get(i))
                }
                itemsSent = a.length(); answersSent = aa.length()
                payload.put("items", a).put("answers", aa)
            }
            // Called outside the lock so queueProgress and queueAnswer can keep appending
            // meanwhile.
            val res = JSONObject(Api.offlineProgress(token, payload))
            if (!res.optBoolean("ok")) return
            // Counts are clamped to what was sent, and the first that many entries are treated as
            // delivered.
            val doneItems = minOf(res.optInt("items"), itemsSent)
            val doneAnswers = minOf(res.optInt("answers"), answersSent)
            synchronized(lock) {
                // The queue is re-read because entries appended during the call sit after the sent
                // prefix and must survive.
                val p = pending(ctx, owner)
                val items = p.getJSONArray("items")
                val answers = p.getJSONArray("answers")
                val newItems = JSONArray()
                for (i in doneItems until items.length()) newItems.put(items.get(i))
                val newAnswers = JSONArray()
                for (i in doneAnswers until answers.length()) newAnswers.put(answers.get(i))
                Vault.write(ctx, owner, "pending",
                    JSONObject().put("items", newItems).put("answers", newAnswers)
                        .toString().toByteArray(Charsets.UTF_8))
            }
            // A retry flag from the server ends this round; so does a call that made no
            // progress in either half, which otherwise could never drain.
            if (res.optBoolean("retry")) return
            if (doneItems == 0 && doneAnswers == 0) return
        }
    }

    /** Best-effort background upload when connectivity returns. Never throws. */
    fun syncNow(ctx: Context) {
        // The background thread keeps only the application context.
        val app = ctx.applicationContext
        if (Prefs.token(app) == null || !online(app)) return
        // flush runs before refresh, and each has its own catch so a failed flush still lets
        // refresh run.
        Thread {
            try { flush(app) } catch (_: Exception) {}
            try { refresh(app) } catch (_: Exception) {}
        }.start()
    }

    fun wipe(ctx: Context) {
        synchronized(lock) {
            // The cache is cleared under the lock so a later load cannot return the wiped index.
            index = null; indexOwner = null
            Vault.wipe(ctx.applicationContext)
            VideoStore.wipe(ctx.applicationContext)
        }
    }

    /**
     * Reports Vault's total only; VideoStore usage is not included.
     */
    fun bytes(ctx: Context): Long = Vault.totalBytes(ctx)
}
