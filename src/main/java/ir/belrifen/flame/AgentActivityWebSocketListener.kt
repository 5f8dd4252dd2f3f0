/*
 * Routes OkHttp WebSocket callbacks for one agent message onto AgentActivity's main handler, so
 * all activity state is touched on that thread. Each posted callback first checks that its
 * generation still equals activity.wsGen, which discards events from a socket that has since been
 * replaced. Each text frame is parsed as JSON and passed to onEvent, then may run phone tools,
 * update the repo chip and schedule a render. An "end" event closes the socket, and close or
 * failure is reported to dropped with this generation.
 */
package ir.belrifen.flame

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

internal class AgentActivityWebSocketListener(private val activity: AgentActivity, private val generation: Int, private val msg: AgentActivity.Msg) : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
        activity.main.post {
            // Ignore callbacks from a socket that has since been replaced
            if (generation == activity.wsGen) {
                activity.wsAttempt = 0; activity.paintBar()
            }
        }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        activity.main.post {
            if (generation != activity.wsGen) return@post
            val obj = try {
                JSONObject(text)
            } catch (e: Exception) {
                // A frame that is not valid JSON is skipped without touching any activity state.
                return@post
            }
            activity.onEvent(msg, obj)
            if (obj.optString("kind") == "local_tool") activity.runPhoneTools(msg)
            if (msg.repo.isNotEmpty() && msg.repo != activity.threadRepo) {
                activity.threadRepo = msg.repo; activity.paintRepoChip()
            }
            activity.scheduleRender()
            if (obj.optString("kind") == "end") {
                activity.closeSocket(); activity.refreshChanges()
            }
        }
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { activity.dropped(msg, generation, code) }
    /**
     * With no HTTP response, dropped receives 0 as the code.
     */
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { activity.dropped(msg, generation, response?.code ?: 0) }
}
