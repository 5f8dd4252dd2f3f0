/*
 * Keeps one shared whiteboard and one shared PDF viewer per room in a singleton, kept in step with
 * peers through JSON messages sent with RoomManager.sendJson and received in onData. Incoming
 * payloads arrive either whole ("wb") or split into chunks ("wbc") that are reassembled, and
 * handle then applies the action (on, off, item, sync, undo, clear, pdf, pdfoff) to items and the
 * flags before calling changed so the listener can redraw. Local calls such as addLocal, undo and
 * clear change the same state and send the matching action. PDF download and page rendering run on
 * one background executor, and their results come back to the main looper through handler. A
 * generation counter, gen, lets stale background work drop its result, and renderer and pfd are
 * shared between threads under lock.
 */
package ir.belrifen.flame

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Base64

import java.io.File

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.math.max

import org.json.JSONArray
import org.json.JSONObject

/**
 * وایت‌بورد و PDF مشترک اتاق.
 * همه‌چیز از مسیر پیام‌های داده‌ی RoomManager می‌گذرد:
 *   wb (یک‌قطعه) / wbc (تکه‌تکه).
 *
 * این singleton وضعیت بورد (`items`) و وضعیت PDF را نگه می‌دارد.
 */
object RoomBoard {

    /** یک آیتمِ بورد: خط (نقاط) یا تصویر، همراه با JSON خامش. */
    class Item(
        val raw: JSONObject,
        val pts: FloatArray,           // مجموعه‌ی x,y (جفت‌شده) در بازه‌ی ۰..۱
        val color: Int,
        val width: Float,              // پهنای قلم
        val eraser: Boolean,
        val bmp: Bitmap?,              // bmp null یعنی خطی/دست آزاد
        val bx: Float, val by: Float, val bw: Float, val bh: Float,  // جای تصویر
    )

    // --- وضعیت قابلِ‌مشاهده ---

    var boardOn = false
        private set
    // rev با هر بازنویسیِ کل فهرست (sync/undo/clear) بالا می‌رود.
    val items = ArrayList<Item>()
    /**
     * Also bumped by reset. Adding a single item does not bump it, so a change in rev marks a
     * wholesale change to the list.
     */
    var rev = 0
        private set

    var pdfOn = false
        private set
    /** PDF را این گوشی پخش می‌کند؟ */
    @Volatile var pdfMine = false
        private set
    /**
     * A value of 0 means no PDF is open. onParticipantJoined and openPdf only act on ids above
     * zero.
     */
    var pdfFileId = 0
    /**
     * The ticket is passed to the download and echoed in every outgoing "pdf" message. A ticket
     * longer than 300 characters is stored as empty.
     */
    private var pdfTk = ""
    /**
     * The page number is 1-based, and renderPage opens index pdfPage - 1.
     */
    var pdfPage = 1
        private set
    /**
     * Stays 0 until the renderer has opened the file, and pdfGo refuses to turn pages while it is
     * 0.
     */
    var pdfPages = 0
        private set
    var pdfLoading = false
        private set
    var pdfError: String? = null
        private set

    /** آخرین صفحه‌ی رندرشده‌ی PDF. */
    var pdfBitmap: Bitmap? = null
        private set
    // پهنای رندرِ PDF (هنگام رندر بین ۴۸۰ تا ۲۰۰۰ محدود می‌شود).
    var renderWidth = 1080

    /** اجازه‌ی نوشتن روی بورد (ویژگی whiteboard). */
    val canWrite: Boolean get() = RoomManager.hasFeature("whiteboard")
    val canPresent: Boolean get() = RoomManager.isHost || canWrite

    /** با هر تغییرِ بورد یا PDF صدا زده می‌شود. */
    var listener: (() -> Unit)? = null
    /**
     * Callers on the io thread post to handler first, so the listener runs on the main looper for
     * PDF results.
     */
    private fun changed() { listener?.invoke() }

    /**
     * This is the maximum number of characters in one message payload. For example, a
     * 15000-character payload is sent as (15000+6999)/7000 = 3 chunks of 7000, 7000 and 1000
     * characters.
     */
    private const val CHUNK = 7000
    private const val MAX_ITEMS = 3000
    private const val MAX_POINTS = 20000

    private val handler = Handler(Looper.getMainLooper())
    /** فقط یک رشته برای دانلود و رندر PDF. */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Guards renderer and pfd, and is also held for the whole page render, so closeRenderer cannot
     * close a renderer while a page is being drawn.
     */
    private val lock = Any()

    /** رندرر روی همان فایل باز می‌ماند تا ورق‌زدن به بازگشودنِ فایل نیفتد. */
    private var renderer: PdfRenderer? = null
    private var pfd: ParcelFileDescriptor? = null
    /** نسل PDF فعلی: کارِ پس‌زمینه‌ای که نسلش عوض شده باشد کنار می‌کشد. */
    private var gen = 0

    // تکه‌های دریافتیِ wbc به تفکیک id بسته.
    private val chunks = HashMap<String, Array<String?>>()

    // ── دریافت ──────────────────────────────────────────────────────────

    /** اگر [allowed] نباشد، پیام نادیده گرفته می‌شود. */
    fun onData(ctx: Context, j: JSONObject, allowed: Boolean) {
        if (!allowed) return
        when (j.optString("t", "")) {
            "wb" -> {
                val d = j.optString("d", "")
                if (d.isNotEmpty()) handle(ctx, d)
            }
            "wbc" -> {
                val id = j.optString("id", "")
                val n = j.optInt("n", 0)
                val i = j.optInt("i", -1)
                // Capping n at 400 limits a reassembled payload to 400 × 7000 characters.
                // Out-of-range or missing fields drop the chunk.
                if (id.isEmpty() || n <= 0 || n > 400 || i < 0 || i >= n) return
                // بیش از ۸ بسته‌ی ناقص: با رسیدنِ یک id تازه همه‌ی بقایا دور ریخته می‌شوند.
                if (chunks.size > 8 && id !in chunks) chunks.clear()
                val arr = chunks.getOrPut(id) { arrayOfNulls(n) }
                // تعدادِ تکه‌ها باید با بسته‌ی موجود یکی باشد.
                if (arr.size != n) return
                // A repeated index overwrites the earlier text. A chunk without "p" stores "",
                // which still counts as received.
                arr[i] = j.optString("p", "")
                if (arr.all { it != null }) {
                    chunks.remove(id)
                    handle(ctx, arr.joinToString(""))
                }
            }
            else -> {}
        }
    }

    private fun handle(ctx: Context, raw: String) {
        // An unparseable payload is ignored with no state change.
        val o = try { JSONObject(raw) } catch (_: Exception) { return }
        when (o.optString("a", "")) {
            "on" -> { boardOn = true; changed() }
            "off" -> { boardOn = false; changed() }
            "pdf" -> {
                val fid = o.optInt("id", 0)
                // The PDF opens with broadcast false, so this device does not become the one
                // sharing it.
                if (fid > 0) openPdf(ctx, fid, o.optInt("pg", 1), false, o.optString("tk", ""))
            }
            "pdfoff" -> closePdf(false)
            "item" -> {
                val raw2 = o.optJSONObject("it")
                val it = if (raw2 != null) parseItem(raw2) else null
                // An item beyond MAX_ITEMS is dropped silently, and no listener call is made.
                if (it != null && items.size < MAX_ITEMS) { items.add(it); changed() }
            }
            "sync" -> {
                // The list is replaced, not merged. Invalid entries are skipped, and the board is
                // forced on even if it was off.
                items.clear()
                o.optJSONArray("items")?.let { a ->
                    for (i in 0 until minOf(a.length(), MAX_ITEMS)) {
                        val ri = a.optJSONObject(i) ?: continue
                        parseItem(ri)?.let { items.add(it) }
                    }
                }
                boardOn = true; rev++
                changed()
            }
            "undo" -> { if (items.isNotEmpty()) items.removeAt(items.size - 1); rev++; changed() }
            "clear" -> { items.clear(); rev++; changed() }
        }
    }

    /**
     * Any malformed colour string falls back to the same value as the default "c" used in
     * parseItem.
     */
    private fun parseColor(c: String): Int = try { Color.parseColor(c) } catch (_: Exception) { 0xFF34D399.toInt() }

    /** آیتم را اعتبارسنجی می‌کند و می‌سازد: تصویر (img) یا خط (p)؛ نامعتبر = null. */
    private fun parseItem(raw: JSONObject): Item? {
        try {
            // A non-empty "img" takes priority, so that item is built as an image and any "p"
            // points are ignored.
            raw.optString("img", "").let { img ->
                if (img.isNotEmpty()) {
                    val comma = img.indexOf(',')
                    // The string must be an image data URL containing a comma and at most
                    // 3,000,000 characters. The Base64 after the comma is decoded.
                    if (!img.startsWith("data:image") || comma < 0 || img.length > 3_000_000) return null
                    val bytes = try { Base64.decode(img.substring(comma + 1), Base64.DEFAULT) } catch (_: Exception) { return null }
                    // Decoded at a power-of-two sample size that keeps both sides within 2048 px, so
                    // a small file with huge dimensions cannot exhaust memory.
                    val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, o)
                    var scale = 1
                    while (maxOf(o.outWidth, o.outHeight) / scale > 2048) scale *= 2
                    val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
                        BitmapFactory.Options().apply { inSampleSize = scale }) ?: return null
                    // The image position and size come through unclamped, unlike line points.
                    return Item(raw, FloatArray(0), Color.TRANSPARENT, 0f, false, bmp,
                        raw.optDouble("x", 0.0).toFloat(), raw.optDouble("y", 0.0).toFloat(),
                        raw.optDouble("w", 0.0).toFloat(), raw.optDouble("h", 0.0).toFloat())
                }
            }
            val p = raw.optJSONArray("p") ?: return null
            // A line needs between 1 and MAX_POINTS points.
            if (p.length() < 1 || p.length() > MAX_POINTS) return null
            // Points are flattened into x,y pairs, each clamped to 0..1. For example, the point
            // [0.2, 1.5] becomes 0.2, 1.0.
            val pts = FloatArray(p.length() * 2)
            for (i in 0 until p.length()) {
                // One non-array point rejects the whole item.
                val pt = p.optJSONArray(i) ?: return null
                pts[i * 2] = pt.optDouble(0, 0.0).toFloat().coerceIn(0f, 1f)
                pts[i * 2 + 1] = pt.optDouble(1, 0.0).toFloat().coerceIn(0f, 1f)
            }
            // The pen width defaults to 4 and is clamped to 1..30. An "e" that is not zero marks
            // the item as an eraser stroke.
            val pen = raw.optDouble("w", 4.0).toFloat().coerceIn(1f, 30f)
            val colHex = raw.optString("c", "#34d399")
            return Item(raw, pts, parseColor(colHex), pen, raw.optInt("e", 0) != 0, null, 0f, 0f, 0f, 0f)
        } catch (_: Exception) {
            return null
        }
    }

    // ── ارسال ───────────────────────────────────────────────────────────

    private fun send(obj: JSONObject) {
        val s = obj.toString()
        if (s.length <= CHUNK) { RoomManager.sendJson(JSONObject().put("t", "wb").put("d", s)); return }
        // A random base-36 id groups the chunks, and receivers reassemble by this id.
        val id = (Math.random() * 1e9).toInt().toString(36)
        // Ceiling division: each chunk is the next CHUNK characters, and the last one holds the
        // remainder.
        val n = (s.length + CHUNK - 1) / CHUNK
        for (i in 0 until n) {
            RoomManager.sendJson(JSONObject().put("t", "wbc").put("id", id).put("i", i).put("n", n)
                .put("p", s.substring(i * CHUNK, minOf(s.length, (i + 1) * CHUNK))))
        }
    }

    private fun sendSync() {
        // Each item's original JSON is resent, so receivers apply the same parseItem checks.
        val arr = JSONArray(); for (it in items) arr.put(it.raw)
        send(JSONObject().put("a", "sync").put("items", arr))
    }

    // ── وایت‌بورد ────────────────────────────────────────────────────────────

    fun openBoard() {
        if (!canWrite) return
        // The board and the PDF are exclusive, so an open PDF is closed and peers are told first.
        if (pdfOn) closePdf(true)
        boardOn = true
        send(JSONObject().put("a", "on"))
        // The full list follows "on" so peers that joined or missed items match this device.
        sendSync()
        changed()
    }

    fun closeBoard() {
        if (!canWrite) return
        // Items are kept, so reopening the board shows them again.
        boardOn = false
        send(JSONObject().put("a", "off"))
        changed()
    }

    /** آیتمِ کشیده‌شده روی این گوشی را اضافه می‌کند و برای بقیه می‌فرستد. */
    fun addLocal(raw: JSONObject) {
        if (!canWrite || items.size >= MAX_ITEMS) return
        // The item is parsed locally first, so an invalid item is neither stored nor sent.
        val it = parseItem(raw) ?: return
        items.add(it)
        send(JSONObject().put("a", "item").put("it", raw))
        changed()
    }

    fun undo() {
        if (!canWrite) return
        // rev is bumped and "undo" is sent even when the list is already empty.
        if (items.isNotEmpty()) items.removeAt(items.size - 1)
        rev++
        send(JSONObject().put("a", "undo"))
        changed()
    }

    fun clear() {
        if (!canWrite) return
        items.clear()
        rev++
        send(JSONObject().put("a", "clear"))
        changed()
    }

    // ── PDF ─────────────────────────────────────────────────────────────────────

    private fun closeRenderer() {
        synchronized(lock) {
            try { renderer?.close() } catch (_: Exception) {}
            try { pfd?.close() } catch (_: Exception) {}
            renderer = null
            pfd = null
        }
    }

    /**
     * PDF را روی همین گوشی می‌گشاید (دانلود + رندر در io).
     * [broadcast] = برای بقیه هم فرستاده شود.
     */
    fun openPdf(ctx: Context, fileId: Int, page: Int, broadcast: Boolean, ticket: String = "") {
        if (fileId <= 0) return
        // Without a RoomManager.source, nothing can be downloaded, so the call does nothing.
        val src = RoomManager.source ?: return
        // فقط کسی که اجازه‌ی ارائه دارد پخش می‌کند.
        if (broadcast && !canPresent) return
        pdfMine = broadcast
        // PDF و بوردِ سفید هم‌زمان باز نمی‌مانند.
        if (boardOn) { boardOn = false; if (broadcast) send(JSONObject().put("a", "off")) }
        // همان فایل و بدون خطا: فقط صفحه عوض می‌شود.
        if (pdfOn && pdfFileId == fileId && pdfError == null) {
            // If the renderer is still loading, only the page is recorded, and the clamp applied
            // once loading finishes uses it.
            if (renderer != null) goTo(page, broadcast) else { pdfPage = page.coerceAtLeast(1); changed() }
            return
        }
        // Each open takes a new generation, and every earlier download or render that sees a
        // mismatch drops its result.
        val my = ++gen
        closeRenderer()
        pdfOn = true
        pdfFileId = fileId
        pdfTk = if (ticket.length > 300) "" else ticket
        pdfPage = page.coerceAtLeast(1)
        pdfPages = 0
        pdfLoading = true
        pdfError = null
        pdfBitmap = null
        changed()

        val app = ctx.applicationContext
        // The ticket is captured here so the background task uses the value from this call.
        val tk = pdfTk
        io.execute {
            try {
                val file = fileFor(app, src, fileId, tk)
                // A superseded download still finishes and stays cached, but it is not opened.
                if (my != gen) return@execute
                val fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
                val r = try { PdfRenderer(fd) } catch (e: Exception) { fd.close(); throw e }
                handler.post {
                    // If a newer open or close has happened meanwhile, the fresh renderer and
                    // descriptor are closed instead of kept.
                    if (my != gen) { try { r.close(); fd.close() } catch (_: Exception) {}; return@post }
                    synchronized(lock) { renderer = r; pfd = fd }
                    pdfPages = r.pageCount
                    // A requested page past the end is pulled back. For example, page 9 of a
                    // 5-page file becomes 5.
                    pdfPage = pdfPage.coerceIn(1, max(1, pdfPages))
                    // The broadcast is sent only after the page count is known, so peers receive
                    // the clamped page.
                    if (broadcast) {
                        send(JSONObject().put("a", "pdf").put("id", fileId).put("pg", pdfPage)
                            .put("tk", pdfTk))
                    }
                    renderPage(my)
                }
            } catch (e: Exception) {
                val msg = when {
                    e is Api.AuthException -> "از حساب در این گوشی خارج شدی (شاید با گوشیِ دیگری وارد شدی)؛ دوباره وارد شو."
                    e is Api.ApiException && e.message != null -> e.message ?: ""
                    else -> "باز کردنِ PDF ناموفق بود."
                }
                handler.post {
                    if (my == gen) { pdfLoading = false; pdfError = msg; changed() }
                }
            }
        }
    }

    /**
     * فایل PDF را در کش نگه می‌دارد: مهمان با توکن رسانه‌ی جلسه و عضو با توکن ورود دانلود می‌کند.
     * دانلود در فایل .part انجام می‌شود و بعد تغییر نام می‌گیرد.
     */
    private fun fileFor(ctx: Context, src: JoinSource, fileId: Int, tk: String): File {
        val dir = File(ctx.cacheDir, "room_files").apply { mkdirs() }
        val out = File(dir, "pdf_$fileId.pdf")
        // Any non-empty cached file for this id is reused without downloading it again.
        if (out.exists() && out.length() > 0) return out
        val tmp = File(dir, "pdf_$fileId.part")
        try {
            if (src.isGuest) {
                val link = src.link ?: throw Api.ApiException("دوباره وارد جلسه شو.")
                val guestToken = src.guestToken ?: throw Api.ApiException("دوباره وارد جلسه شو.")
                val token = Api.guestMediaToken(link, guestToken)
                Api.downloadGuestFile(link, token, fileId, tmp, tk)
            } else {
                val token = Prefs.token(ctx) ?: throw Api.AuthException()
                val slug = src.slug ?: throw Api.ApiException("دوباره وارد اپ شو.")
                Api.downloadFile(token, slug, fileId, tmp, tk)
            }
            // The file only appears under its final name after a complete download. The finally
            // block removes a leftover .part file whether the download succeeded or failed.
            if (!tmp.renameTo(out)) throw Api.ApiException("ذخیره\u200cی فایل انجام نشد.")
        } finally {
            if (tmp.exists()) tmp.delete()
        }
        return out
    }

    private fun renderPage(my: Int) {
        // Needs an open renderer. The page and width are read on the caller's thread before the
        // work is handed to io.
        val r = renderer ?: return
        val pg = pdfPage
        // پهنای رندر محدود می‌شود.
        val w = renderWidth.coerceIn(480, 2000)
        pdfLoading = true; changed()
        io.execute {
            val bmp = try {
                synchronized(lock) {
                    // Checked again under the lock: the render is skipped if the PDF was replaced,
                    // the renderer swapped, or the page changed while queued.
                    if (my != gen || renderer != r || pg != pdfPage) return@synchronized null
                    val page = r.openPage(pg - 1)
                    try {
                        // The height keeps the page's aspect ratio. For example, w = 1080 and a
                        // 612×792 page give h = 1397, capped at 4000.
                        val h = (w * (page.height.toFloat() / max(1, page.width))).toInt().coerceIn(1, 4000)
                        val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                        // The bitmap is filled white first so transparent page areas do not show
                        // through.
                        b.eraseColor(Color.WHITE)
                        page.render(b, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        b
                    } finally { page.close() }
                }
            } catch (_: Exception) { null }
            handler.post {
                if (my != gen || pg != pdfPage) return@post
                pdfLoading = false
                // A failed render keeps the previous bitmap. An error is shown only when there is
                // no bitmap to show.
                if (bmp != null) { pdfBitmap = bmp; pdfError = null }
                else if (pdfBitmap == null) pdfError = "نمایشِ این صفحه ممکن نشد."
                changed()
            }
        }
    }

    private fun goTo(page: Int, broadcast: Boolean) {
        val p = page.coerceIn(1, max(1, pdfPages))
        // A render is queued only when the clamped page differs. The broadcast and the listener
        // call still happen when it does not.
        if (p != pdfPage) { pdfPage = p; renderPage(gen) }
        if (broadcast) send(JSONObject().put("a", "pdf").put("id", pdfFileId).put("pg", pdfPage)
            .put("tk", pdfTk))
        changed()
    }

    fun pdfGo(delta: Int) {
        // Only the host or the sharer can turn pages, and only after the page count is known.
        if (!pdfOn || !canDrivePdf || pdfPages <= 0) return
        goTo(pdfPage + delta, true)
    }
    /** میزبان یا پخش‌کننده‌ی PDF می‌تواند ورق بزند. */
    val canDrivePdf: Boolean get() = RoomManager.isHost || pdfMine

    fun closePdf(broadcast: Boolean) {
        if (!pdfOn) return
        // Bumping gen makes any in-flight download or render discard its result.
        gen++
        closeRenderer()
        pdfOn = false
        pdfFileId = 0
        pdfTk = ""
        pdfPages = 0
        pdfLoading = false
        pdfError = null
        pdfBitmap = null
        // The permission is captured before pdfMine is cleared, because canDrivePdf depends on it.
        // Only the host or the sharer sends "pdfoff".
        val sent = canDrivePdf
        pdfMine = false
        if (broadcast && sent) send(JSONObject().put("a", "pdfoff"))
        changed()
    }

    /** همه‌ی وضعیت بورد و PDF را بی‌صدا پاک می‌کند. */
    fun reset() {
        gen++
        pdfMine = false
        // A delayed resync from onParticipantJoined is dropped. Queued PDF results still run and,
        // seeing the new gen, close what they opened. No message is sent and the listener is not
        // called.
        handler.removeCallbacksAndMessages(this)
        closeRenderer()
        boardOn = false
        items.clear()
        chunks.clear()
        rev++
        pdfOn = false
        pdfFileId = 0
        pdfTk = ""
        pdfPages = 0
        pdfLoading = false
        pdfError = null
        pdfBitmap = null
    }

    /** با ورودِ شرکت‌کننده‌ی تازه، پس از کمی تأخیر وضعیت بورد و PDF را دوباره می‌فرستد. */
    fun onParticipantJoined() {
        // The delay gives the new participant 1200 ms before the state is sent. The phase check
        // skips sending if the room is no longer connected.
        handler.postAtTime({
            if (RoomManager.phase != RoomManager.Phase.CONNECTED) return@postAtTime
            // Only the host resends the board, so a join does not trigger one sync from every
            // writer.
            if (boardOn && canWrite && RoomManager.isHost) sendSync()
            if (pdfOn && pdfMine && pdfFileId > 0)
                send(JSONObject().put("a", "pdf").put("id", pdfFileId).put("pg", pdfPage)
                    .put("tk", pdfTk))
        }, this, android.os.SystemClock.uptimeMillis() + 1200)
    }
}
