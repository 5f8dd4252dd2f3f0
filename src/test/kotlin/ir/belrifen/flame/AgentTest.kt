/*
 * Runs the assistant, file sharing, the direct link and chat rooms end to end under Robolectric,
 * against a FlameServer started for each test that the app finds through the flame.server
 * property. Each test starts from a MainActivity signed in by Drive.signIn and reaches its screen
 * through a profile entry. The started activity is then built from the intent the shadow recorded.
 * pick answers the latest startActivityForResult with a chosen Uri, and file shares a cache file
 * through FileProvider. down clears Agent and FileProvider's cached roots so that no state carries
 * into the next test.
 */
package ir.belrifen.flame

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.widget.EditText
import ir.belrifen.flame.stub.FlameServer
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList

/** A phone folder the user opened, holding one file. */
class Docs : ContentProvider() {
    override fun onCreate() = true
    /**
     * Every query gets the same single row, whatever its uri or selection. The projection must
     * name exactly four columns, meant as document id, name, type and size in that order, or
     * addRow throws.
     */
    override fun query(uri: Uri, cols: Array<String>?, sel: String?, args: Array<String>?, order: String?) =
        MatrixCursor(cols).apply { addRow(arrayOf("root/a.txt", "a.txt", "text/plain", 3L)) }
    override fun getType(uri: Uri): String? = null
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Opening for write-with-truncate fails here, so the app has to write through another mode
        // and still leave no old bytes; the end of the assistant test checks exactly that.
        if (mode == "wt") throw java.io.FileNotFoundException("this folder does not truncate")   // as some providers do
        // Every document is the one a.txt in this provider's cacheDir, the same file the test
        // writes directly.
        return ParcelFileDescriptor.open(File(context!!.cacheDir, "a.txt"), ParcelFileDescriptor.parseMode(mode))
    }
    /**
     * Writes through the resolver are ignored: inserts give no Uri, and deletes and updates report
     * zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, sel: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, sel: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class AgentTest {
    private lateinit var server: FlameServer
    private lateinit var main: MainActivity

    /**
     * The server and the property come before the activity is built, so the activity and the
     * sign-in both talk to this server.
     */
    @Before fun up() {
        server = FlameServer().start(); System.setProperty("flame.server", server.url)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Drive.signIn(server, main, "09121111111")
    }
    /**
     * forgetFileRoots is needed because FileProvider's static cache would otherwise keep the
     * previous test's folders.
     */
    @After fun down() { Agent.clear(); Drive.forgetFileRoots(); System.clearProperty("flame.server"); server.stop() }

    /** Opens a profile entry and builds the screen it starts. */
    private fun <T : Activity> fromProfile(entry: String, type: Class<T>): T {
        // Switches to the profile tab and waits, since its entries can appear only after the
        // looper runs.
        Drive.tap(main.window.decorView, "من")
        Drive.until("entry") { main.texts().contains(entry) }
        Drive.tap(main.window.decorView, entry)
        // nextStartedActivity removes the intent it returns, so each call to fromProfile must
        // follow exactly one start.
        return Robolectric.buildActivity(type, shadowOf(main).nextStartedActivity).setup().get()
    }

    private fun pick(act: Activity, data: Uri) {
        // Takes the most recent startActivityForResult and returns RESULT_OK with the Uri as data,
        // the way a document picker would.
        val asked = shadowOf(act).nextStartedActivityForResult
        shadowOf(act).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(data))
    }

    private fun file(act: Activity, name: String, text: String): Uri {
        // The file sits under cacheDir/apk, which this authority must cover; for a path outside
        // its roots, getUriForFile throws IllegalArgumentException.
        val f = File(act.cacheDir, "apk/$name").apply { parentFile!!.mkdirs(); writeText(text) }
        return androidx.core.content.FileProvider.getUriForFile(act, "ir.belrifen.flame.files", f)
    }

    @Test
    fun aFileSentToAUsernameIsDownloadedByThatUser() {
        // Signing the recipient in once makes the server know that account and its username before
        // anything is sent to it.
        Drive.token(server, "09122222222")
        val share = fromProfile("اشتراکِ فایل", ShareActivity::class.java)
        Drive.until("box") { share.texts().contains("📤 فرستادنِ فایل") }
        Drive.tap(share.window.decorView, "📤 فرستادنِ فایل")
        pick(share, file(share, "notes.txt", "جزوه‌ی فیزیک"))
        Drive.type(Drive.dialog(), "nobody")
        Drive.tap(Drive.dialog(), "فرستادن")
        // The unknown name is refused. Its message is searched for among the latest dialog's
        // views, so the dialog stays available for the next name.
        Drive.until("unknown user") { Drive.views(Drive.dialog()).any { it is android.widget.TextView && it.text == "کاربری با این نام پیدا نشد." } }
        Drive.type(Drive.dialog(), server.username("09122222222"))
        Drive.tap(Drive.dialog(), "فرستادن")
        Drive.until("sent") { share.texts().contains("«notes.txt» برای کاربر 2222 فرستاده شد ✓ و در «فرستاده‌ها» هست.") }

        // The recipient now signs in again through Api and its token replaces the sender's in
        // main's Prefs, so a freshly built ShareActivity acts as the recipient.
        Prefs.saveToken(main, Drive.token(server, "09122222222"))
        Agent.clear()
        val inbox = Robolectric.buildActivity(ShareActivity::class.java, ShareActivity.intent(main)).setup().get()
        // The inbox entry must name the sender by its username and offer a download.
        Drive.until("received") { inbox.texts().any { "از کاربر 1111 (@" + server.username("09121111111") + ")" in it } && inbox.texts().contains("دانلود") }
        Drive.tap(inbox.window.decorView, "دانلود")
        Drive.until("saved") { inbox.texts().contains("ذخیره شد در پوشه‌ی دانلود (BelriFen) ✓") }
    }

    @Test
    fun theAssistantListsThePhoneFolderAndStreamsItsAnswer() {
        // Registers Docs under the authority the tree Uri below uses, so the picked folder
        // resolves to it.
        Robolectric.setupContentProvider(Docs::class.java, "test.docs")
        val chat = fromProfile("دستیار", AgentActivity::class.java)
        Drive.tap(chat.window.decorView, "📁")
        pick(chat, DocumentsContract.buildTreeDocumentUri("test.docs", "root"))
        Drive.until("folder") { chat.texts().contains("📁 root") }
        Drive.type(chat.window.decorView, "خرید نان")
        Drive.tap(chat.window.decorView, "ارسال")
        // The answer must mention the listed a.txt and end with the note summary, and one file
        // change must be offered for undo.
        Drive.until("answered") { chat.texts().any { "a.txt" in it && it.endsWith("notes.md حالا 1 یادداشت دارد: خرید نان") } &&
            chat.texts().contains("↩️ برگرداندنِ تغییرِ ۱ فایل") }

        // an edit that shortens the file leaves none of the old end behind
        File(chat.cacheDir, "a.txt").writeText("abc\n")
        val fs = PhoneFs(chat, DocumentsContract.buildTreeDocumentUri("test.docs", "root"))
        // Writing the two-byte result over the four-byte file without truncating would leave old
        // bytes after it, and the read below would then show more than the single line x.
        fs.run("edit_file", JSONObject().put("path", "a.txt").put("old_string", "abc").put("new_string", "x"))
        assertEquals("1\tx", fs.run("read_file", JSONObject().put("path", "a.txt")))
    }

    @Test
    fun aReopenedThreadAsksBeforeAddingUndoesAndStops() {
        val first = fromProfile("دستیار", AgentActivity::class.java)
        Drive.type(first.window.decorView, "خرید نان")
        Drive.tap(first.window.decorView, "ارسال")
        Drive.until("answered") { first.texts().contains("notes.md حالا 1 یادداشت دارد: خرید نان") }

        // With an empty thread argument the screen shows the list of earlier threads, which the
        // next wait checks for.
        val list = Robolectric.buildActivity(AgentActivity::class.java, AgentActivity.intent(main, "")).setup().get()
        Drive.until("threads") { list.texts().contains("گفتگوهای پیشین") }
        Drive.tap(list.window.decorView, "خرید نان")
        // Tapping a thread title starts a new AgentActivity for that thread, which must rebuild
        // the earlier answer.
        val chat = Robolectric.buildActivity(AgentActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        Drive.until("rebuilt") { chat.texts().contains("notes.md حالا 1 یادداشت دارد: خرید نان") }
        Drive.type(chat.window.decorView, "شیر")
        Drive.tap(chat.window.decorView, "ارسال")
        // On a reopened thread the second message is not applied at once: the assistant waits for
        // the add choice.
        Drive.until("asked") { chat.texts().contains("افزودن") }
        Drive.tap(chat.window.decorView, "افزودن")
        Drive.until("added") { chat.texts().contains("notes.md حالا 2 یادداشت دارد: خرید نان شیر") &&
            chat.texts().contains("↩️ برگرداندنِ تغییرِ ۱ فایل") }
        // Undo removes only the latest message's change, as the single-file undo label shows.
        Drive.tap(chat.window.decorView, "↩️ برگرداندنِ تغییرِ ۱ فایل")
        Drive.until("undone") { chat.texts().contains("تغییرهای این پیام برگردانده شد.") }

        Drive.type(chat.window.decorView, "تخم‌مرغ")
        Drive.tap(chat.window.decorView, "ارسال")
        Drive.until("asked again") { chat.texts().contains("جایگزینی") }
        // The third message waits on a replace choice; stopping instead must end the run and
        // remove the working indicator.
        Drive.tap(chat.window.decorView, "توقف")
        Drive.until("stopped") { chat.texts().contains("متوقف شد.") && !chat.texts().contains("دستیار در حالِ کار است…") }
    }

    @Test
    fun theDirectLinkRefusesAWrongCodeThenCarriesFilesBothWays() {
        // Port 0 takes any free loopback port, with a backlog of two for the two attempts.
        val pc = ServerSocket(0, 2, InetAddress.getLoopbackAddress())
        val got = ByteArrayOutputStream()
        val heard = CopyOnWriteArrayList<String>()
        var wire: DirectWire? = null
        val events = object : DirectWire.Events {
            override fun received(name: String, path: String) { heard.add(name) }
            override fun dropped(name: String, reason: String) {}
            override fun open(name: String, size: Long) = object : DirectWire.Sink {
                override fun write(src: ByteArray, off: Int, len: Int) = got.write(src, off, len)
                override fun finish() = "pc"
                override fun drop() {}
            }
            override fun progress(out: Boolean, name: String, done: Long, total: Long) {}
            override fun closed(reason: String) {}
        }
        // The phone always types 123456. So the first accepted connection, started with 999999,
        // must be refused, and the second one links. Failures are swallowed so the loop reaches
        // the second accept, and wire keeps the last DirectWire made.
        Thread { for (code in listOf("999999", "123456")) try {
            wire = DirectWire(pc.accept(), events).also { it.start(code.toByteArray(), true, "PC") } } catch (_: Exception) {} }.start()

        val direct = fromProfile("اشتراکِ فایل", ShareActivity::class.java).let { share ->
            Drive.until("box") { share.texts().contains("🔗 اتصالِ مستقیم با کامپیوترِ خودم") }
            Drive.tap(share.window.decorView, "🔗 اتصالِ مستقیم با کامپیوترِ خودم")
            Robolectric.buildActivity(DirectActivity::class.java, shadowOf(share).nextStartedActivity).setup().get()
        }
        fun connect() {
            val fields = Drive.views(direct.window.decorView).filterIsInstance<EditText>()
            // The first field takes the host and port, the second the pairing code.
            fields[0].setText("127.0.0.1:" + pc.localPort); fields[1].setText("123456")
            Drive.tap(direct.window.decorView, "🔗 وصل شو")
        }
        connect()
        Drive.until("refused") { direct.texts().contains("کد درست نیست.") }
        connect()
        Drive.until("linked") { direct.texts().contains("وصل به «PC»") }

        Drive.tap(direct.window.decorView, "📤 فرستادنِ فایل به کامپیوتر")
        pick(direct, file(direct, "notes.txt", "جزوه"))
        Drive.until("sent") { heard.contains("notes.txt") && direct.texts().contains("📤 «notes.txt» فرستاده شد ✓") }
        // The sink's bytes must equal the picked file's text exactly, decoded as UTF-8.
        assertEquals("جزوه", got.toString(Charsets.UTF_8))
        // Sends five bytes from the computer side. The phone must save them and report them by
        // name.
        wire!!.send("back.txt", 5, ByteArrayInputStream("hello".toByteArray()))
        Drive.until("received") { direct.texts().contains("📥 «back.txt» در پوشه‌ی دانلود (BelriFen) ذخیره شد ✓") }
        wire!!.close(); pc.close()
    }

    @Test
    fun aChatRoomLinkOpensTheRoomWhereMessagesGoBothWays() {
        val heard = CopyOnWriteArrayList<String>()
        // A second account joins room 5 over a WebSocket with its bearer token and records the
        // text of every message it hears.
        val other = OkHttpClient().newWebSocket(Request.Builder().url(server.url.replace("http", "ws") + "/ws/chat-app/5/")
            .header("Authorization", "Bearer " + Drive.token(server, "09122222222")).build(), object : WebSocketListener() {
            override fun onMessage(webSocket: okhttp3.WebSocket, text: String) {
                JSONObject(text).optJSONObject("message")?.let { heard.add(it.optString("text")) }
            }
        })
        // The deep link names room 5. MainActivity must start a ChatActivity for it after the
        // looper runs.
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("belrifen://open?to=chat:5"))).setup()
            .also { Drive.idle() }.get().let { link ->
                val room = Robolectric.buildActivity(ChatActivity::class.java, shadowOf(link).nextStartedActivity).setup().get()
                Drive.type(room.window.decorView, "سلام")
                // The tap is repeated on every poll until the sent line appears, so a tap made
                // before the room is ready is tried again.
                Drive.until("sent") { Drive.tap(room.window.decorView, "ارسال"); room.texts().contains("تو: سلام") }
                assertEquals(5, ChatActivity.openRoom)
                Drive.until("heard") { "سلام" in heard }
                other.send(JSONObject().put("type", "message").put("text", "درود").toString())
                Drive.until("answer shown") { room.texts().contains("کاربر 2222: درود") }
                // the echo of a last post here, still on its way as another room opens, counts for this room alone
                RoomChatLive.send(JSONObject().put("type", "message").put("text", "دیر"))
                // Spins until the main looper has queued work, so the switch to room 6 happens
                // while that post is still pending.
                while (shadowOf(android.os.Looper.getMainLooper()).isIdle) Thread.sleep(10)
                RoomChatLive.start(room, 6)
                Drive.idle()
                // The late echo belongs to room 5, so the counter for the newly started room 6
                // stays at zero.
                assertEquals(0, RoomChatLive.todayCount)
            }
        other.close(1000, null)
    }
}
