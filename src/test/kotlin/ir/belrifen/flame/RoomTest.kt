package ir.belrifen.flame

import android.content.Intent
import android.net.Uri
import ir.belrifen.flame.stub.FlameServer
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class RoomTest {
    private lateinit var server: FlameServer

    @Before fun up() { server = FlameServer().start(); System.setProperty("flame.server", server.url) }
    @After fun down() { RoomManager.leave(null); Drive.idle(); System.clearProperty("flame.server"); server.stop() }

    private fun token(phone: String): String {
        Api.requestCode(phone)
        return Api.verifyCode(phone, server.lastCode(phone)!!)
    }

    /** A guest's chat socket, as another phone's RoomChat would open it. */
    private fun chat(link: String, guestToken: String, heard: MutableList<String>): WebSocket =
        OkHttpClient().newWebSocket(Request.Builder().url(server.url.replace("http", "ws") + "/ws/class-chat/g/" +
            link.trimEnd('/').substringAfterLast('/') + "/").header("Authorization", "Bearer $guestToken").build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) { heard.add(JSONObject(text).optString("text")) }
            })

    @Test
    fun theHostAdmitsAGuestWhoseChatAndHandReachTheRoom() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Drive.signIn(server, main, "09121111111")
        val meeting = Api.createMeeting(Prefs.token(main)!!, "جبر", 60, 5, true, emptyMap())
        val room = Robolectric.buildActivity(RoomActivity::class.java, RoomActivity.forClass(main, "جبر", meeting.slug)).setup().get()
        Drive.until("connected") { room.texts().contains("در کلاس هستی") }

        val (guestToken, status) = Api.guestJoin(meeting.guestPath, "سارا")
        assertEquals("waiting", status)
        Drive.until("guest waiting") { room.texts().contains("میزبان (1)") }
        Drive.tap(room.window.decorView, "میزبان (1)")
        Drive.tap(Drive.dialog(), "پذیرفتنِ سارا")
        Drive.until("admitted") { Api.guestStatus(meeting.guestPath, guestToken) == "approved" }

        val heard = CopyOnWriteArrayList<String>()
        val ws = chat(meeting.guestPath, guestToken, heard)
        Drive.until("guest in chat") { ws.send(JSONObject().put("type", "message").put("text", "سلام استاد").toString()) &&
            room.texts().contains("سارا: سلام استاد") }
        Drive.type(room.window.decorView, "خوش آمدی")
        Drive.tap(room.window.decorView, "ارسال")
        Drive.until("host's answer heard") { "خوش آمدی" in heard }
        ws.close(1000, null)

        Api.guestHand(meeting.guestPath, guestToken, true)
        Drive.until("hand shown") { room.texts().contains("میزبان (1)") }
        Drive.tap(room.window.decorView, "میزبان (1)")
        assertTrue(Drive.views(Drive.dialog()).any { it is android.widget.TextView && it.text == "✋ سارا" })
    }

    @Test
    fun aGuestWaitsByLinkThenEntersWhenAdmittedOrGoesBackToTheAppWhenBlocked() {
        val host = token("09122222222")
        val meeting = Api.createMeeting(host, "هندسه", 60, 5, true, emptyMap())
        val link = Uri.parse(server.url + meeting.guestPath)
        fun ask(name: String): GuestActivity {
            val g = Robolectric.buildActivity(GuestActivity::class.java, Intent(Intent.ACTION_VIEW, link)).setup().get()
            Drive.until("name asked") { g.texts().contains("درخواستِ ورود") }
            Drive.type(g.window.decorView, name)
            Drive.tap(g.window.decorView, "درخواستِ ورود")
            Drive.until("waiting") { g.texts().contains("منتظرِ تأییدِ میزبان") }
            return g
        }
        fun waiting(name: String) = Api.classState(host, meeting.slug).json.getJSONArray("guests").let { a ->
            (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("name") == name }.getInt("id") }

        val blocked = ask("مزاحم")
        Api.guestAction(host, meeting.slug, waiting("مزاحم"), "block")
        Drive.until("refused") { blocked.texts().contains("میزبان ورودت را تأیید نکرد.") }
        Drive.tap(blocked.window.decorView, "بازگشت به اپ")
        assertEquals(MainActivity::class.java.name, shadowOf(blocked).nextStartedActivity.component!!.className)

        val guest = ask("سارا")
        Api.guestAction(host, meeting.slug, waiting("سارا"), "approve")
        Drive.until("sent to the room") { guest.isFinishing }
        val next = shadowOf(guest).nextStartedActivity
        val room = Robolectric.buildActivity(RoomActivity::class.java, next).setup().get()
        Drive.until("in the room") { room.texts().contains("در کلاس هستی") }
        assertTrue(room.texts().contains("هندسه"))
    }
}
