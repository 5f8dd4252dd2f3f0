/*
 * Robolectric tests of live classes against a FlameServer, with the other side played by raw chat
 * WebSockets, direct Api calls and a second LiveKit Room in this process. The first test drives
 * the host's RoomActivity through chat, a raised hand, a mic grant and a guest's admission. The
 * second walks a guest from the link's waiting screen into a RoomActivity, or back to MainActivity
 * when blocked. The third shares the board, a PDF and an audio file, then checks what the other
 * side receives and can fetch. Each test gets its own server, and down() leaves the room and
 * drains the looper before stopping it.
 */
package ir.belrifen.flame

import android.content.Intent
import android.net.Uri
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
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

    /** Another phone's class chat socket, opened by the class slug or, for a guest, by its link. */
    private fun chat(path: String, bearer: String, heard: MutableList<String>): WebSocket =
        OkHttpClient().newWebSocket(Request.Builder().url(server.url.replace("http", "ws") + "/ws/class-chat/" + path + "/")
            .header("Authorization", "Bearer $bearer").build(),
            object : WebSocketListener() {
                // Only each frame's text field is kept; optString gives an empty string when a
                // frame has none.
                override fun onMessage(webSocket: WebSocket, text: String) { heard.add(JSONObject(text).optString("text")) }
            })

    /** Types into the room's chat field as a keyboard does, then sends it; the field sits right of the button. */
    private fun say(room: RoomActivity, text: String) {
        // single() fails the test unless the room shows exactly one text field.
        val field = Drive.views(room.window.decorView).filterIsInstance<EditText>().single()
        val send = Drive.views(room.window.decorView).first { it is TextView && it.text == "ارسال" }
        // The field must be wider than the button and start to its right; the message reports both
        // positions when that breaks.
        assertTrue("field ${field.width}px, button at ${send.x}", field.width > send.width && send.x < field.x)
        field.requestFocus()
        // Text goes in through the focused field's InputConnection, as a soft keyboard's does,
        // rather than through setText.
        field.onCreateInputConnection(EditorInfo())!!.commitText(text, 1)
        Drive.tap(room.window.decorView, "ارسال")
    }

    @Test
    fun theHostChatsWithAParticipantGivesItTheMicAndAdmitsAGuestWhoseHandReachesTheRoom() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Drive.signIn(server, main, "09121111111")
        // The meeting is created on the server with the host's token. Its slug opens the room
        // here, and its guestPath serves the guest joins later.
        val meeting = Api.createMeeting(Prefs.token(main)!!, "جبر", 60, 5, true, emptyMap())
        val room = Robolectric.buildActivity(RoomActivity::class.java, RoomActivity.forClass(main, "جبر", meeting.slug)).setup().get()
        Drive.until("connected") { room.texts().contains("در کلاس هستی") }

        val student = Drive.token(server, "09123333333")
        Api.classToken(student, meeting.slug)
        val heard = CopyOnWriteArrayList<String>()
        val ws = chat(meeting.slug, student, heard)
        // The send is repeated on every poll until the host's room shows it, since the socket may
        // not be through yet. The sender appears as «کاربر 3333», ending in the phone's last four
        // digits.
        Drive.until("student in chat") { ws.send(JSONObject().put("type", "message").put("text", "سلام استاد").toString()) &&
            room.texts().contains("کاربر 3333: سلام استاد") }
        say(room, "خوش آمدی")
        Drive.until("host's answer heard") { "خوش آمدی" in heard }
        ws.close(1000, null)

        Api.classHand(student, meeting.slug, true)
        Drive.until("student's hand shown") { room.texts().contains("میزبان (1)") }
        Drive.tap(room.window.decorView, "میزبان (1)")
        Drive.tap(Drive.dialog(), "دادنِ میکروفن")
        // The grant is checked on both sides: the server lists a participant with mic true, and
        // the host's single hand entry has micOn.
        Drive.until("mic given") { Api.classState(student, meeting.slug).json.getJSONArray("participants").let { a ->
            (0 until a.length()).any { a.getJSONObject(it).optBoolean("mic") } } && RoomHost.hands.single().micOn }
        Drive.tap(room.window.decorView, "میزبان (1)")
        // With the mic given, the same dialog now offers to close it.
        assertTrue(Drive.views(Drive.dialog()).any { it is TextView && it.text == "بستنِ میکروفن" })

        val (guestToken, status) = Api.guestJoin(meeting.guestPath, "سارا")
        // A guest joining by link waits for approval, which raises the host's count to 2.
        assertEquals("waiting", status)
        Drive.until("guest waiting") { room.texts().contains("میزبان (2)") }
        Drive.tap(room.window.decorView, "میزبان (2)")
        Drive.tap(Drive.dialog(), "پذیرفتنِ سارا")
        Drive.until("admitted") { Api.guestStatus(meeting.guestPath, guestToken) == "approved" }
        Api.guestHand(meeting.guestPath, guestToken, true)
        Drive.until("hand shown") { RoomHost.hands.size == 2 }
        Drive.tap(room.window.decorView, "میزبان (2)")
        assertTrue(Drive.views(Drive.dialog()).any { it is TextView && it.text == "✋ سارا" })
    }

    @Test
    fun aGuestWaitsByLinkThenEntersWhenAdmittedOrGoesBackToTheAppWhenBlocked() {
        val host = Drive.token(server, "09122222222")
        val meeting = Api.createMeeting(host, "هندسه", 60, 5, true, emptyMap())
        val link = Uri.parse(server.url + meeting.guestPath)
        // Each call opens a new GuestActivity on the link, gives a name and waits until the
        // waiting state shows.
        fun ask(name: String): GuestActivity {
            val g = Robolectric.buildActivity(GuestActivity::class.java, Intent(Intent.ACTION_VIEW, link)).setup().get()
            Drive.until("name asked") { g.texts().contains("درخواستِ ورود") }
            Drive.type(g.window.decorView, name)
            Drive.tap(g.window.decorView, "درخواستِ ورود")
            Drive.until("waiting") { g.texts().contains("منتظرِ تأییدِ میزبان") }
            return g
        }
        // Finds the waiting guest's id in the host's class state by name. first throws if no guest
        // has that name, so the two names used differ.
        fun waiting(name: String) = Api.classState(host, meeting.slug).json.getJSONArray("guests").let { a ->
            (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("name") == name }.getInt("id") }

        val blocked = ask("مزاحم")
        Api.guestAction(host, meeting.slug, waiting("مزاحم"), "block")
        Drive.until("refused") { blocked.texts().contains("میزبان ورودت را تأیید نکرد.") }
        Drive.tap(blocked.window.decorView, "بازگشت به اپ")
        assertEquals(MainActivity::class.java.name, shadowOf(blocked).nextStartedActivity.component!!.className)

        val guest = ask("سارا")
        Api.guestAction(host, meeting.slug, waiting("سارا"), "approve")
        // Approval finishes the guest screen. The activity it started is then built as the room,
        // with the intent it was given.
        Drive.until("sent to the room") { guest.isFinishing }
        val next = shadowOf(guest).nextStartedActivity
        val room = Robolectric.buildActivity(RoomActivity::class.java, next).setup().get()
        Drive.until("in the room") { room.texts().contains("در کلاس هستی") }
        assertTrue(room.texts().contains("هندسه"))
        Api.guestAction(host, meeting.slug, waiting("سارا"), "mic")
        Drive.until("the host's mic reaches the guest") { RoomManager.canPublish }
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
        // A second LiveKit Room joins as the guest. Rooms under the same name in this process pass
        // data messages to each other, so it hears what the host's room sends.
        val other = io.livekit.android.LiveKit.create(main)
        val listen = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Default).launch {
            // Collection runs on Dispatchers.Default, so heard is a CopyOnWriteArrayList read from
            // the test thread.
            other.events.events.collect { if (it is io.livekit.android.events.RoomEvent.DataReceived) heard.add(JSONObject(String(it.data))) }
        }
        val guest = Api.guestJoin(meeting.guestPath, "سارا").first
        kotlinx.coroutines.runBlocking { other.connect("", Api.guestToken(meeting.guestPath, guest).token) }
        // A board message has t = "wb" and carries its action inside d, a JSON string parsed again
        // here.
        fun board(a: String) = heard.any { it.optString("t") == "wb" && JSONObject(it.optString("d")).optString("a") == a }

        Drive.tap(room.window.decorView, "بیشتر")
        Drive.tap(Drive.dialog(), "بازکردنِ تخته")
        Drive.until("board open for all") { room.texts().contains("تخته") && board("on") }

        // The PDF goes under cache/apk so FileProvider can give it a content URI for the
        // ir.belrifen.flame.files authority.
        val pdf = java.io.File(room.cacheDir, "apk/notes.pdf").apply { parentFile!!.mkdirs(); writeBytes(PDF.toByteArray()) }
        Drive.tap(room.window.decorView, "بیشتر")
        Drive.tap(Drive.dialog(), "فایل‌های کلاس")
        Drive.until("no files yet") { Drive.views(Drive.dialog()).any { it is TextView && it.text == "هنوز فایلی نیست." } }
        Drive.tap(Drive.dialog(), "افزودنِ فایل")
        // The picker the room launches is caught here and answered below with the PDF's URI, as a
        // picker would answer.
        val pick = shadowOf(room).nextStartedActivityForResult
        Drive.forgetFileRoots()
        shadowOf(room).receiveResult(pick.intent, android.app.Activity.RESULT_OK,
            Intent().setData(androidx.core.content.FileProvider.getUriForFile(room, "ir.belrifen.flame.files", pdf)))
        Drive.until("uploaded") { Api.classFiles(host, meeting.slug).map { it.kind to it.name } == listOf("pdf" to "notes.pdf") }

        Drive.tap(room.window.decorView, "بیشتر")
        Drive.tap(Drive.dialog(), "فایل‌های کلاس")
        Drive.until("listed") { Drive.views(Drive.dialog()).any { it is TextView && it.text == "notes.pdf" } }
        Drive.tap(Drive.dialog(), "notes.pdf")
        // PdfRenderer's native side does not run under Robolectric, so the page itself is not drawn here.
        val id = Api.classFiles(host, meeting.slug)[0].id
        // Opening the file downloads it to room_files/pdf_<id>.pdf at full length, and the board
        // is closed for everyone with off.
        Drive.until("fetched for the stage") { room.texts().contains("در حال بازکردنِ PDF…") &&
            java.io.File(room.cacheDir, "room_files/pdf_$id.pdf").length() == pdf.length() && board("off") }

        val song = java.io.File(room.cacheDir, "song.mp3").apply { writeBytes(ByteArray(64)) }
        val f = Api.uploadFile(host, meeting.slug, song, "song.mp3", "audio/mpeg", "song", "", "")
        // Robolectric's MediaPlayer shadow needs media info for the exact data source the room's
        // player uses. Here that is the file URL with its ticket and the host's bearer header,
        // with a 60 000 ms duration.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(room,
            Uri.parse(server.url + "/live/api/classes/${meeting.slug}/file/${f.id}/?tk=${f.tk}"), mapOf("Authorization" to "Bearer $host")),
            org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60_000, 0))
        Drive.tap(room.window.decorView, "بیشتر")
        Drive.tap(Drive.dialog(), "فایل‌های کلاس")
        Drive.until("listed") { Drive.views(Drive.dialog()).any { it is TextView && it.text == "song.mp3" } }
        Drive.tap(Drive.dialog(), "song.mp3")
        Drive.until("played for all") { room.texts().contains("🎵 song.mp3") && heard.any { it.optString("t") == "smedia" &&
            it.optString("a") == "play" && it.optInt("id") == f.id } }
        // What the others' players ask for, with the signal's ticket: a signed-in student and the guest.
        val tk = java.net.URLEncoder.encode(heard.first { it.optString("t") == "smedia" }.optString("tk"), "UTF-8")
        fun fetch(path: String, bearer: String) = OkHttpClient().newCall(Request.Builder().url(server.url + path + "?tk=" + tk)
            .header("Authorization", "Bearer $bearer").build()).execute().use { it.code to it.body!!.bytes().size }
        val student = Drive.token(server, "09123333333")
        Api.classToken(student, meeting.slug)
        assertEquals(200 to 64, fetch("/live/api/classes/${meeting.slug}/file/${f.id}/", student))
        val link = GuestActivity.extractLink(server.url + meeting.guestPath)!!
        // The guest gets the same 64 bytes through the /g/ path, with the link part from
        // extractLink and a media token made for the guest.
        assertEquals(200 to 64, fetch("/live/api/g/$link/file/${f.id}/", Api.guestMediaToken(link, guest)))
        listen.cancel(); other.disconnect()
    }

    private companion object {
        /** A one-page PDF. */
        val PDF = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n" +
            "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n"
    }
}
