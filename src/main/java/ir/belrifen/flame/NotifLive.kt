/*
 * Holds one authenticated OkHttp WebSocket to the notifications endpoint. Each JSON text message
 * is parsed on the main thread into either an unread count or an item, which is handed to onCount
 * or onItem. start opens the first connection and stop closes it, and both bump gen. Every
 * listener callback captures the generation it was created with, so events from a superseded
 * socket are dropped. When the socket fails or closes, dropped schedules connect again with a
 * doubling delay, unless the code signals an auth failure.
 */
package ir.belrifen.flame

import android.content.Context
import android.os.Handler
import android.os.Looper
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Live notification socket (/ws/notifications-app/): keeps the unread count
 * and forwards new items, reconnecting with backoff until stopped.
 */
object NotifLive {

    /**
     * Listener callbacks arrive on OkHttp threads, and posting to this handler moves every state
     * check and callback onto the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    private var ws: WebSocket? = null
    /**
     * Counts consecutive drops since the last successful open and drives the backoff exponent.
     */
    private var attempt = 0
    /** Bumped on every start/stop; callbacks from an older connection are ignored. */
    private var gen = 0
    private var running = false
    private var appCtx: Context? = null

    /** Last `unread` the server pushed, -1 = none yet. */
    var unread = -1

    /** Fires on every server `notification_count` broadcast. */
    var onCount: ((Int) -> Unit)? = null
    /** Fires on every server `notification_item`. */
    var onItem: ((JSONObject) -> Unit)? = null

    fun start(ctx: Context) {
        // A second start while running is ignored, so the existing socket and its generation stay
        // in place.
        if (running) return
        appCtx = ctx.applicationContext
        running = true
        attempt = 0
        connect(++gen)
    }

    fun stop() {
        running = false
        // Bumping gen makes pending reconnects and late callbacks from the closed socket see a
        // stale generation and do nothing.
        gen++
        try { ws?.close(1000, null) } catch (_: Exception) {}
        ws = null
    }

    private fun connect(g: Int) {
        val ctx = appCtx ?: return
        // A reconnect scheduled before stop, or before a newer start, finds a different gen and
        // quits.
        if (!running || g != gen) return
        // Without a stored token no socket is opened and no retry is scheduled, while running
        // stays true, so nothing reconnects until stop and then start are called.
        val tok = Prefs.token(ctx) ?: return
        val url = wsBase() + "/ws/notifications-app/"
        val req = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $tok")
            .header("User-Agent", "BelriFenApp/1.39.0")
            .build()
        ws = wsClient.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // A successful open resets the backoff, so the next drop waits 2 s again.
                main.post { if (g == gen) attempt = 0 }
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                main.post {
                    if (g != gen) return@post
                    try {
                        val o = JSONObject(text)
                        when (o.optString("type")) {
                            "notification_count" -> {
                                // A missing unread field is read as 0, not as the -1 initial
                                // value.
                                unread = o.optInt("unread", 0)
                                onCount?.invoke(unread)
                            }
                            "notification_item" -> o.optJSONObject("item")?.let { onItem?.invoke(it) }
                        }
                    } catch (_: Exception) {}
                }
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // A failure without an HTTP response passes code 0, which is not an auth code and
                // so leads to a retry.
                dropped(g, response?.code ?: 0)
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                dropped(g, code)
            }
        })
    }

    private fun dropped(g: Int, code: Int) {
        main.post {
            if (g != gen || !running) return@post
            // Auth failures (HTTP 401/403, close codes 4401/4403): no reconnect
            if (code == 401 || code == 403 || code == 4401 || code == 4403) return@post
            // The delay is 2000 ms shifted left by attempt capped at 4, then capped at 30 s.
            // Attempts 0 to 3 give 2, 4, 8 and 16 s, and from attempt 4 on 2000 shl 4 = 32000 is
            // cut to 30000.
            val delay = (2000L shl attempt.coerceAtMost(4)).coerceAtMost(30000L)
            attempt++
            main.postDelayed({ connect(g) }, delay)
        }
    }
}
