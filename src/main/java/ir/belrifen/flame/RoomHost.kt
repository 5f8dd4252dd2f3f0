/*
 * Polls the class state every five seconds on a background thread while the host screen runs, then
 * applies each result on the main thread. Results update the waiting-guest and raised-hand lists,
 * sync the remaining time, raise alerts for new entries and notify the listener. start must come
 * first, because without a context, fetches and actions return at once. A generation counter
 * raised by stop makes old poll loops and late results drop themselves. Host actions run the same
 * way, report to their callback and then trigger an immediate refresh.
 */
package ir.belrifen.flame

import android.content.Context
import android.os.Handler
import android.os.Looper

object RoomHost {

    private var appCtx: Context? = null
    private var slug: String = ""
    private var running = false
    /**
     * True while a fetch thread is out; it is set before the thread starts and cleared only in the
     * main-thread post.
     */
    private var busy = false
    private val main = Handler(Looper.getMainLooper())
    /**
     * Generation number: each loop tick and each posted result carries the value it started with
     * and is ignored once stop has raised it.
     */
    private var gen = 0

    var waiting: List<WaitingGuest> = emptyList()
        private set
    var hands: List<HandRow> = emptyList()
        private set

    /** Total things the host must act on (waiting + raised hands). */
    val pendingCount: Int get() = waiting.size + hands.size

    /** Fired on the UI thread after each fresh snapshot. */
    var listener: (() -> Unit)? = null

    /** Optional: receives a short line for each newly waiting guest or raised hand. */
    var alert: ((String) -> Unit)? = null

    /**
     * Ids and keys from the previous snapshot; alerts fire only for entries missing here.
     */
    private var seenWaiting = emptySet<Int>()
    private var seenHands = emptySet<String>()
    /**
     * Suppresses alerts for the first snapshot after start, so entries already present when the
     * screen opens stay silent.
     */
    private var first = true

    fun start(ctx: Context, slug: String) {
        // stop raises gen before loop(gen) runs, so an earlier loop or result is invalidated.
        // Example: gen 3, stop makes it 4, the new loop runs with 4, and a pending loop(3)
        // returns.
        stop()
        appCtx = ctx.applicationContext
        this.slug = slug
        running = true
        first = true
        seenWaiting = emptySet()
        seenHands = emptySet()
        loop(gen)
    }

    fun stop() {
        running = false
        gen++
        busy = false
        // Drops pending loop ticks and result posts; anything posted later is dropped by the gen
        // check.
        main.removeCallbacksAndMessages(null)
        waiting = emptyList()
        hands = emptyList()
    }

    /** Re-fetch immediately (after an action so the list updates at once). */
    fun refreshNow() {
        // Uses the current generation but does not schedule anything, so the five-second loop
        // keeps its own timing.
        if (running) fetchOnce(gen)
    }

    private fun loop(g: Int) {
        if (!running || g != gen) return
        // If a fetch is still busy this tick does nothing, but the next tick is still scheduled.
        fetchOnce(g)
        main.postDelayed({ loop(g) }, 5000L)
    }

    private fun fetchOnce(g: Int) {
        val ctx = appCtx ?: return
        if (busy) return      // skip if previous poll still running (no pile-up)
        busy = true
        // Taken before the thread starts, so this request keeps the slug it started with.
        val roomSlug = slug
        Thread {
            // Null means no data: the lists stay null unless the reply is 200 and marks the user
            // as host.
            var secondsLeft: Int? = null
            var outW: List<WaitingGuest>? = null
            var outH: List<HandRow>? = null
            try {
                val token = Prefs.token(ctx)
                if (token != null) {
                    val resp = Api.classState(token, roomSlug)

                    // Sync the remaining time reported by the server.
                    if (resp.status == 200 && !resp.json.isNull("seconds_left")) {
                        // A fallback of -1 is filtered out on the main thread, so only values of
                        // zero or more reach RoomManager.
                        secondsLeft = resp.json.optInt("seconds_left", -1)
                    }

                    // For a non-host reply the lists stay null, and the earlier waiting and hands
                    // lists are kept rather than cleared.
                    if (resp.status == 200 && resp.json.optBoolean("is_host", false)) {
                        val wl = mutableListOf<WaitingGuest>()
                        val hl = mutableListOf<HandRow>()

                        val guests = resp.json.optJSONArray("guests")
                        if (guests != null) {
                            for (i in 0 until guests.length()) {
                                val o = guests.optJSONObject(i) ?: continue
                                val gid = o.optInt("id", 0)
                                val nm = o.optString("name", "")
                                if (gid <= 0) continue
                                // A waiting guest is never also listed as a hand; a guest's raised
                                // hand counts only when its status is approved.
                                when {
                                    o.optBoolean("waiting", false) ->
                                        wl.add(WaitingGuest(gid, nm))
                                    o.optBoolean("hand_raised", false) &&
                                        o.optString("status", "") == "approved" ->
                                        hl.add(HandRow(0, gid, nm, o.optBoolean("mic", false)))
                                }
                            }
                        }

                        val parts = resp.json.optJSONArray("participants")
                        if (parts != null) {
                            for (i in 0 until parts.length()) {
                                val o = parts.optJSONObject(i) ?: continue
                                // Hosts, participants without a raised hand and user ids of zero
                                // or less are skipped.
                                if (o.optBoolean("is_host", false)) continue
                                if (!o.optBoolean("hand_raised", false)) continue
                                val uid = o.optInt("user_id", 0)
                                if (uid <= 0) continue
                                hl.add(
                                    HandRow(uid, 0, o.optString("name", ""), o.optBoolean("mic", false))
                                )
                            }
                        }

                        outW = wl
                        outH = hl
                    }
                }
            } catch (e: Exception) {
                // swallow; next poll retries
            }

            val secs = secondsLeft
            val w = outW
            val h = outH
            main.post {
                // Cleared before the generation check, so even a dropped result frees the busy
                // flag.
                busy = false
                if (!running || g != gen) return@post
                if (secs != null && secs >= 0) RoomManager.updateSecondsLeft(secs)
                if (w == null || h == null) return@post

                waiting = w
                hands = h

                // Example: guest 7 is present at the first poll and raises no alert; guest 9
                // appears at a later poll and alerts, while guest 7 does not.
                if (!first) {
                    w.forEach { if (it.id !in seenWaiting) alert?.invoke("🚪 ${it.name} پشتِ در است") }
                    h.forEach { if (it.key !in seenHands) alert?.invoke("✋ ${it.name} دست بلند کرد") }
                }
                first = false
                // The sets are replaced, not merged, so someone who leaves and comes back is
                // alerted again.
                seenWaiting = w.map { it.id }.toSet()
                seenHands = h.map { it.key }.toSet()

                listener?.invoke()
            }
        }.start()
    }

    // ----- host actions -----

    fun guestAction(guestId: Int, action: String, done: (error: String?) -> Unit) {
        act(done) { t -> Api.guestAction(t, slug, guestId, action) }
    }

    /** Toggle a mic on/off for a user or guest, then refresh. */
    fun toggleMic(row: HandRow, done: (error: String?) -> Unit) {
        // Guests get a "mic" guest action, while users get a grant with micOn flipped, so micOn
        // true sends false.
        if (row.isGuest) {
            act(done) { t -> Api.guestAction(t, slug, row.guestId, "mic") }
        } else {
            act(done) { t -> Api.grant(t, slug, row.userId, "mic", !row.micOn) }
        }
    }

    /**
     * Runs call on a new thread with the saved token. A non-200 reply becomes the server's message
     * or a fallback that includes the status code, and any exception becomes a connectivity
     * message. done then runs on the main thread, followed by a refresh. Without a context it
     * returns without calling done.
     */
    private fun act(done: (error: String?) -> Unit, call: (String) -> Api.Resp) {
        val ctx = appCtx ?: return
        Thread {
            var err: String? = null
            try {
                // A missing token throws, so the catch below reports it with the same message as
                // any other failure.
                val token = Prefs.token(ctx) ?: throw Api.AuthException()
                val r = call(token)
                if (r.status != 200) {
                    val m = r.message()
                    err = if (m.isNotEmpty()) m else "انجام نشد (${r.status})."
                }
            } catch (e: Exception) {
                err = "اینترنت را بررسی کن و دوباره بزن."
            }
            val finalErr = err
            main.post {
                // done runs before the refresh, so the caller sees the action's result before the
                // next snapshot.
                done(finalErr)
                refreshNow()
            }
        }.start()
    }
}
