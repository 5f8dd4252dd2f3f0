/*
 * The direct link with the user's own computer on the same network, over DirectWire: the user
 * types the address and the code the computer shows, the phone opens the TCP link and starts the
 * handshake, and then files go both ways with no server in between. Files that arrive are kept in
 * Download/BelriFen (Share.output). Wire callbacks come on its threads and are posted here.
 */
package ir.belrifen.flame

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket

class DirectActivity : Activity(), DirectWire.Events {
    companion object {
        private const val REQ_FILE = 4202
        fun intent(ctx: Context) = Intent(ctx, DirectActivity::class.java)
    }

    private lateinit var p: Palette
    private lateinit var ui: Ui
    private lateinit var form: LinearLayout
    private lateinit var linked: LinearLayout
    private lateinit var address: EditText
    private lateinit var code: EditText
    @Volatile private var wire: DirectWire? = null
    private var note = ""
    private var progress = ""
    private val done = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        p = Themes.resolve(this)
        ui = Ui(this, p)
        window.statusBarColor = p.bg
        window.navigationBarColor = p.bg
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(16), ui.dp(12), ui.dp(16), ui.dp(28))
        }
        column.addView(ui.text("اتصالِ مستقیم با کامپیوترِ خودم", 17f, p.text, bold = true))
        form = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        form.addView(ui.text("در برنامه‌ی کامپیوتر «اتصالِ گوشی» را بزن و نشانی و کدی را که نشان می‌دهد این‌جا بنویس. هر دو باید روی یک شبکه باشند.",
            13f, p.muted, top = 6))
        address = field("نشانی، مثلاً 192.168.1.5:7070")
        code = field("کد")
        form.addView(ui.action("🔗 وصل شو", null, true, 12) { connect() })
        column.addView(form)
        linked = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        column.addView(linked)
        setContentView(ScrollView(this).apply { setBackgroundColor(p.bg); fitsSystemWindows = true; addView(column) })
        render()
    }

    private fun field(hint: String) = EditText(this).apply {
        this.hint = hint; isSingleLine = true; textDirection = View.TEXT_DIRECTION_LTR
        setTextColor(p.text); setHintTextColor(p.muted)
        layoutParams = ui.lp(10)
        form.addView(this)
    }

    override fun onStart() { super.onStart(); AppLock.onStart(this) }
    override fun onStop() { super.onStop(); AppLock.onStop(this) }
    override fun onDestroy() { wire?.close(); super.onDestroy() }

    private fun render() {
        val w = wire
        form.visibility = if (w == null) View.VISIBLE else View.GONE
        linked.removeAllViews()
        if (note.isNotEmpty()) linked.addView(ui.text(note, 14f, if (w == null) p.danger else p.success, top = 10))
        if (w == null) return
        linked.addView(ui.text("وصل به «" + w.peerName + "»", 15f, p.text, bold = true, top = 12))
        linked.addView(ui.action("📤 فرستادنِ فایل به کامپیوتر", null, true, 12) { pickFile() })
        if (progress.isNotEmpty()) linked.addView(ui.text(progress, 12f, p.muted, top = 8))
        for (line in done) linked.addView(ui.text(line, 14f, p.text, top = 8))
        linked.addView(ui.linkButton("قطعِ اتصال", 16) { w.close() })
    }

    private fun connect() {
        val addr = address.text.toString().trim()
        val host = addr.substringBeforeLast(':')
        val port = addr.substringAfterLast(':', "").toIntOrNull()
        val secret = code.text.toString().trim()
        if (host.isEmpty() || port == null || secret.isEmpty()) { note = "نشانی (با شماره‌ی درگاه) و کد را کامل بنویس."; render(); return }
        note = "در حالِ وصل شدن…"; render()
        Thread {
            var err: String? = null
            val s = Socket()
            try {
                s.connect(InetSocketAddress(host, port), 8000)
                DirectWire(s, this).also { it.start(secret.toByteArray(Charsets.UTF_8), false, Build.MODEL) }.let { wire = it }
            } catch (e: IOException) {
                s.close()
                err = if (e.message == "wrong key") "کد درست نیست." else "به کامپیوتر وصل نشد؛ نشانی و شبکه را بررسی کن."
            }
            runOnUiThread { if (!isDestroyed) { note = err ?: ""; render() } }
        }.start()
    }

    private fun pickFile() {
        val pick = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
        try { @Suppress("DEPRECATION") startActivityForResult(pick, REQ_FILE) }
        catch (e: Exception) { Snack.show(this, "برنامه‌ای برای انتخابِ فایل پیدا نشد.", true) }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        val w = wire
        if (requestCode != REQ_FILE || resultCode != RESULT_OK || uri == null || w == null) return
        val (name, size) = Share.describe(this, uri)
        Thread {
            val line = try {
                contentResolver.openInputStream(uri)!!.use { if (w.send(name, size, it)) "📤 «$name» فرستاده شد ✓" else "«$name» لغو شد." }
            } catch (e: IOException) { "«$name» فرستاده نشد." }
            runOnUiThread { if (!isDestroyed) { done.add(line); progress = ""; render() } }
        }.start()
    }

    private fun post(change: () -> Unit) = runOnUiThread { if (!isDestroyed) { change(); render() } }

    override fun received(name: String, path: String) = post { done.add("📥 «$name» در پوشه‌ی دانلود (BelriFen) ذخیره شد ✓"); progress = "" }

    override fun dropped(name: String, reason: String) = post {
        done.add("«$name» نیامد: " + when (reason) { "cancelled" -> "کامپیوتر لغوش کرد."; "short" -> "کامل نرسید."
            "write" -> "ذخیره نشد."; else -> "اتصال قطع شد." }); progress = ""
    }

    override fun open(name: String, size: Long): DirectWire.Sink {
        val (uri, out) = try { Share.output(this, name) } catch (e: Exception) { throw IOException(e) }
        return object : DirectWire.Sink {
            val o: OutputStream = out
            override fun write(src: ByteArray, off: Int, len: Int) = o.write(src, off, len)
            override fun finish(): String { o.close(); return uri.toString() }
            override fun drop() { try { o.close(); contentResolver.delete(uri, null, null) } catch (_: Exception) {} }
        }
    }

    override fun progress(out: Boolean, name: String, done: Long, total: Long) = post {
        progress = (if (out) "📤 " else "📥 ") + name + " · " + Share.size(done) + " از " + Share.size(total)
    }

    override fun closed(reason: String) = post {
        wire = null
        note = when (reason) { "peer" -> "کامپیوتر اتصال را بست."; "lost" -> "اتصال قطع شد."; else -> "" }
    }
}
