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
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

@RunWith(RobolectricTestRunner::class)
class RoomTest {
    private lateinit var server: FlameServer

    @Before fun up() { server = FlameServer().start(); System.setProperty("flame.server", server.url) }
    @After fun down() { RoomManager.leave(null); Drive.idle(); Drive.forgetFileRoots(); System.clearProperty("flame.server"); server.stop() }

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
        val host = Drive.token(server, "09122222222")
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

    @Test
    fun theBoardAFileAndMediaTheHostSharesReachTheOthers() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Drive.signIn(server, main, "09121111111")
        val host = Prefs.token(main)!!
        val meeting = Api.createMeeting(host, "آمار", 60, 5, false, mapOf("whiteboard" to true, "files" to true))
        val room = Robolectric.buildActivity(RoomActivity::class.java, RoomActivity.forClass(main, "آمار", meeting.slug)).setup().get()
        Drive.until("connected") { room.texts().contains("در کلاس هستی") }

        // Another phone in the class, listening to what the room sends.
        val heard = CopyOnWriteArrayList<JSONObject>()
        val other = io.livekit.android.LiveKit.create(main)
        val listen = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Default).launch {
            other.events.events.collect { if (it is io.livekit.android.events.RoomEvent.DataReceived) heard.add(JSONObject(String(it.data))) }
        }
        val guest = Api.guestJoin(meeting.guestPath, "سارا").first
        kotlinx.coroutines.runBlocking { other.connect("", Api.guestToken(meeting.guestPath, guest).token) }
        fun board(a: String) = heard.any { it.optString("t") == "wb" && JSONObject(it.optString("d")).optString("a") == a }

        Drive.tap(room.window.decorView, "بیشتر")
        Drive.tap(Drive.dialog(), "بازکردنِ تخته")
        Drive.until("board open for all") { room.texts().contains("تخته") && board("on") }

        val pdf = java.io.File(room.cacheDir, "apk/notes.pdf").apply { parentFile!!.mkdirs(); writeBytes(PDF.toByteArray()) }
        Drive.tap(room.window.decorView, "بیشتر")
        Drive.tap(Drive.dialog(), "فایل‌های کلاس")
        Drive.until("no files yet") { Drive.views(Drive.dialog()).any { it is android.widget.TextView && it.text == "هنوز فایلی نیست." } }
        Drive.tap(Drive.dialog(), "افزودنِ فایل")
        val pick = shadowOf(room).nextStartedActivityForResult
        Drive.forgetFileRoots()
        shadowOf(room).receiveResult(pick.intent, android.app.Activity.RESULT_OK,
            Intent().setData(androidx.core.content.FileProvider.getUriForFile(room, "ir.belrifen.flame.files", pdf)))
        Drive.until("uploaded") { Api.classFiles(host, meeting.slug).map { it.kind to it.name } == listOf("pdf" to "notes.pdf") }

        Drive.tap(room.window.decorView, "بیشتر")
        Drive.tap(Drive.dialog(), "فایل‌های کلاس")
        Drive.until("listed") { Drive.views(Drive.dialog()).any { it is android.widget.TextView && it.text == "notes.pdf" } }
        Drive.tap(Drive.dialog(), "notes.pdf")
        // PdfRenderer's native side does not run under Robolectric, so the page itself is not drawn here.
        val id = Api.classFiles(host, meeting.slug)[0].id
        Drive.until("fetched for the stage") { room.texts().contains("در حال بازکردنِ PDF…") &&
            java.io.File(room.cacheDir, "room_files/pdf_$id.pdf").length() == pdf.length() && board("off") }

        val song = java.io.File(room.cacheDir, "song.mp3").apply { writeBytes(ByteArray(64)) }
        val f = Api.uploadFile(host, meeting.slug, song, "song.mp3", "audio/mpeg", "song", "", "")
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(room,
            Uri.parse(server.url + "/live/api/classes/${meeting.slug}/file/${f.id}/?tk=${f.tk}"), mapOf("Authorization" to "Bearer $host")),
            org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60_000, 0))
        Drive.tap(room.window.decorView, "بیشتر")
        Drive.tap(Drive.dialog(), "فایل‌های کلاس")
        Drive.until("listed") { Drive.views(Drive.dialog()).any { it is android.widget.TextView && it.text == "song.mp3" } }
        Drive.tap(Drive.dialog(), "song.mp3")
        Drive.until("played for all") { room.texts().contains("🎵 song.mp3") && heard.any { it.optString("t") == "smedia" &&
            it.optString("a") == "play" && it.optInt("id") == f.id } }
        listen.cancel(); other.disconnect()
    }

    private companion object {
        /** A one-page PDF. */
        val PDF = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n" +
            "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n"
    }
}
