/*
 * Shows one saved chapter offline in a WebView, or a text reason when the chapter cannot be
 * opened. When the chapter opens, its JSON is embedded into the bundled reader.html template, and
 * the page loads under a fixed base URL. A request interceptor serves that URL's host from
 * Offline.asset and answers every other non-inline request with an empty 404. Page script reports
 * seen blocks, scroll depth, answers and copy requests through Bridge. onResume/onPause time the
 * foreground session, and each pause hands progress to Offline on a background thread.
 */
package ir.belrifen.flame

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import java.io.ByteArrayInputStream
import java.util.Collections

/**
 * خواندنِ آفلاینِ یک فصلِ ذخیره‌شده در یک WebView.
 *
 * منابعِ صفحه از [Offline.asset] می‌آیند و هر درخواستِ دیگری پاسخِ 404 می‌گیرد.
 * اگر فصل باز نشود، دلیلش به‌جایِ محتوا نشان داده می‌شود.
 */
class ReaderActivity : Activity() {

    companion object {
        /**
         * The host uses the reserved .invalid name, so its requests are answered only by
         * shouldInterceptRequest.
         */
        private const val BASE = "https://offline.belrifen.invalid/"
        private const val HOST = "offline.belrifen.invalid"
        /**
         * onCreate reads the id back under the same "chapter" key, getting 0 when it is absent.
         */
        fun intent(ctx: Context, chapterId: Int): Intent =
            Intent(ctx, ReaderActivity::class.java).putExtra("chapter", chapterId)
    }

    private lateinit var p: Palette
    private lateinit var ui: Ui
    private var web: WebView? = null
    private var chapterId = 0

    /**
     * Bridge methods run on a WebView background thread, so this set is synchronized and scroll
     * below is volatile.
     */
    private val seen: MutableSet<Int> = Collections.synchronizedSet(HashSet())
    @Volatile private var scroll = 0
    /**
     * Foreground seconds not yet queued; reset to 0 after each pause hands them off.
     */
    private var seconds = 0
    /**
     * elapsedRealtime at onResume; 0 means no session is being timed.
     */
    private var resumedAt = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        p = Themes.resolve(this)
        ui = Ui(this, p)
        chapterId = intent.getIntExtra("chapter", 0)
        // نوارِ وضعیت و ناوبری هم‌رنگِ پس‌زمینه.
        window.statusBarColor = p.bg
        window.navigationBarColor = p.bg

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(p.bg); fitsSystemWindows = true
        }
        // نوارِ بالا: دکمهٔ بازگشت و یک برچسب.
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(ui.dp(12), ui.dp(6), ui.dp(12), ui.dp(6))
            addView(ui.linkButton("‹ بازگشت", 0) { finish() }.apply {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ui.dp(48))
            })
            addView(ui.text("بی‌اینترنت · رمزشده روی همین گوشی", 12f, p.muted).apply {
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    .apply { marginStart = ui.dp(10) }
                textAlignment = View.TEXT_ALIGNMENT_VIEW_END
            })
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // An id of 0 or below gets a fixed message; otherwise an empty reason from lockReason
        // means the chapter may open.
        val reason = if (chapterId > 0) Offline.lockReason(this, chapterId) else "فصل مشخص نیست."
        val chapter = if (reason.isEmpty()) Offline.chapterJson(this, chapterId) else null
        if (chapter == null) {
            // فصل باز نشد: دلیل به‌جایِ محتوا نشان داده می‌شود.
            val msg = if (reason.isNotEmpty()) reason
                      else "این فصل باز نشد؛ یک‌بار با اینترنت دوباره ذخیره‌اش کن."
            root.addView(ui.text(msg, 15f, p.muted, center = true, maxLines = 60)
                .apply { setPadding(ui.dp(24), 0, ui.dp(24), 0) })
            setContentView(root); return
        }

        web = WebView(this).apply {
            setBackgroundColor(p.bg)
            settings.apply {
                javaScriptEnabled = true; cacheMode = WebSettings.LOAD_NO_CACHE
                allowFileAccess = false; allowContentAccess = false
                domStorageEnabled = false; databaseEnabled = false
                setSupportZoom(true); builtInZoomControls = true; displayZoomControls = false
                setGeolocationEnabled(false)
                @Suppress("DEPRECATION") saveFormData = false
            }
            isLongClickable = true
            // Page script reaches Bridge as window.PyOffline.
            addJavascriptInterface(Bridge(), "PyOffline")
            webViewClient = object : WebViewClient() {
                // فقط منابعِ همین فصل از میزبانِ آفلاین پاسخ داده می‌شوند.
                override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                    val uri = request.getUrl()
                    if (uri.host == HOST) {
                        // Tried first as the encoded path, then decoded: "/img/a%20b.png" falls
                        // back to "/img/a b.png".
                        val pathInContainer = uri.encodedPath ?: "/"
                        // "/" is the base page itself, supplied by loadDataWithBaseURL, so it is
                        // left to the default handling.
                        if (pathInContainer == "/") return null
                        val body = Offline.asset(this@ReaderActivity, chapterId, pathInContainer)
                            ?: Offline.asset(this@ReaderActivity, chapterId, uri.path ?: pathInContainer)
                        if (body != null) {
                            // Example: "/css/Main.CSS" gives extension "css" and "text/css"; an
                            // unknown or missing extension falls back to application/octet-stream.
                            val mime = MimeTypeMap.getSingleton()
                                .getMimeTypeFromExtension(
                                    MimeTypeMap.getFileExtensionFromUrl(pathInContainer)
                                        ?.lowercase()
                                ) ?: "application/octet-stream"
                            return WebResourceResponse(mime, null, ByteArrayInputStream(body))
                        }
                    }
                    // داده‌های inline مجازند؛ هر چیزِ دیگری پاسخِ 404 تهی می‌گیرد.
                    return if (uri.scheme == "data" || uri.scheme == "about" || uri.scheme == "blob") null
                    else WebResourceResponse("text/plain", "utf-8", 404, "Not Found",
                        HashMap<String, String>(), ByteArrayInputStream(ByteArray(0)))
                }
                // هیچ ناوبری‌ای مجاز نیست.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = true
            }
        }
        // Full width; height 0 with weight 1 lets the WebView fill the space under the top bar.
        root.addView(web, LinearLayout.LayoutParams(MATCH_PARENT, 0).apply { weight = 1f })
        setContentView(root)

        // دادهٔ فصل جایِ /*DATA*/null در قالب می‌نشیند؛ «</» و U+2028 / U+2029 گریز داده می‌شوند.
        chapter.put("dark", p.dark)
        chapter.put("n_fa", fa(chapter.optInt("n")))
        // Assets are kept out of the page data; the page fetches them through the interceptor
        // instead.
        chapter.remove("assets")
        val tpl = assets.open("reader.html").bufferedReader().use { it.readText() }
        // Escaping "</" stops a "</script>" inside the data from closing the template's script tag
        // early.
        val js = chapter.toString().replace("</", "<\\/")
            .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")
        // The base URL makes relative links in the page resolve under HOST, where the interceptor
        // serves them.
        web!!.loadDataWithBaseURL(BASE, tpl.replace("/*DATA*/null", js), "text/html", "utf-8", null)
    }

    // زمانِ خواندن فقط در پیش‌زمینه شمرده می‌شود.
    override fun onStart() { super.onStart(); AppLock.onStart(this) }
    override fun onStop() { super.onStop(); AppLock.onStop(this) }
    override fun onResume() { super.onResume(); resumedAt = SystemClock.elapsedRealtime(); web?.onResume() }
    override fun onPause() {
        super.onPause(); web?.onPause()
        // web is null when the chapter failed to open, so nothing is recorded then.
        if (web != null && resumedAt > 0L) {
            // Clearing resumedAt first keeps a repeated onPause without onResume from counting the
            // same time twice.
            val started = resumedAt; resumedAt = 0L
            // Example: 125,900 ms in the foreground adds 125 seconds; any one session is capped at
            // 3600.
            seconds += ((SystemClock.elapsedRealtime() - started) / 1000).toInt().coerceIn(0, 3600)
            // Iterating a synchronizedSet needs its lock, so a snapshot is copied under it.
            val blocks = synchronized(seen) { ArrayList(seen) }
            val sec = seconds; seconds = 0
            // Values are captured as locals so the thread does not read activity fields after this
            // point.
            val appCtx = applicationContext; val cid = chapterId; val sc = scroll
            // ثبت و ارسالِ پیشرفت بیرون از نخِ اصلی.
            Thread({
                Offline.queueProgress(appCtx, cid, blocks, sc, sec)
                // Any flush exception is swallowed, so the thread ends quietly.
                if (Offline.online(appCtx)) try { Offline.flush(appCtx) } catch (e: Exception) { }
            }).start()
        }
    }
    /**
     * Loading about:blank and clearing the cache precede destroy, and the field is nulled so later
     * onPause calls skip it.
     */
    override fun onDestroy() { web?.apply {
        loadUrl("about:blank"); clearCache(true); destroy() }; web = null; super.onDestroy() }

    /** رابطِ JS، فقط داده؛ هیچ فراخوانیِ شبکه‌ای اینجا نیست. */
    private inner class Bridge {
        @JavascriptInterface fun seen(id: Int) { seen.add(id) }
        /**
         * Keeps only the maximum: with scroll 40, a report of 130 stores 100, and a report of 30
         * is ignored.
         */
        @JavascriptInterface fun scroll(percent: Int) { if (percent > scroll) scroll = percent.coerceIn(0, 100) }
        @JavascriptInterface fun answer(block: Int, chosen: Int) {
            Offline.queueAnswer(applicationContext, block, chosen)
        }
        @JavascriptInterface
        fun copy(text: String) {
            // The clipboard is set on the main thread, because this method is called from the
            // WebView's thread.
            runOnUiThread {
                try {
                    val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText(
                        "code", text.take(20_000)))
                } catch (e: Exception) { }
            }
        }
    }
}
