/*
 * Keeps one chat socket at a time. start calls stop first, then opens the socket. Its listener
 * parses each frame on the socket's thread and posts it to the main thread, which appends it to
 * lines, counts it in RoomStats and calls listener. send writes outgoing frames, and stop closes
 * the socket and clears the history.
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
 * The chat of a live class: one WebSocket for the class slug, or for a guest link with its guest
 * token. Frames are {type:"message", name, text, mine}; messages are kept for the room screen.
 */
object RoomChat {
    class Line(val name: String, val text: String, val mine: Boolean)

    private val main = Handler(Looper.getMainLooper())
    private var ws: WebSocket? = null
    val lines = ArrayList<Line>()
    var listener: (() -> Unit)? = null

    fun start(ctx: Context, slug: String, link: String? = null, guestToken: String? = null) {
        stop()
        // Only the last path segment of the link is used: "…/g/abc/" becomes "abc" after trimming
        // the slash.
        val url = if (link != null) wsBase() + "/ws/class-chat/g/" + link.trimEnd('/').substringAfterLast('/') + "/"
            else wsBase() + "/ws/class-chat/$slug/"
        // With no token, it returns after stop, so ws stays null and send gives false.
        val bearer = guestToken ?: Prefs.token(ctx) ?: return
        val req = Request.Builder().url(url).header("Authorization", "Bearer $bearer")
            .header("User-Agent", "BelriFenApp/1.39.0").build()
        ws = wsClient.newWebSocket(req, object : WebSocketListener() {
            override fun onMessage(w: WebSocket, text: String) {
                val o = try { JSONObject(text) } catch (_: Exception) { return }
                if (o.optString("type") != "message") return
                main.post {
                    // Drops frames from a socket replaced by a later start or closed by stop.
                    if (ws !== w) return@post
                    lines.add(Line(o.optString("name"), o.optString("text"), o.optBoolean("mine")))
                    RoomStats.messages++
                    listener?.invoke()
                }
            }
            override fun onFailure(w: WebSocket, t: Throwable, r: Response?) {}
        })
    }

    fun send(text: String): Boolean = ws?.send(JSONObject().put("type", "message").put("text", text).toString()) ?: false

    fun stop() {
        ws?.close(1000, null); ws = null
        lines.clear()
    }
}
