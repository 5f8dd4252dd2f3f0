/*
 * Runs the guest join flow for a `/live/g/<id>` link: it pulls a lowercase UUID from the intent,
 * loads room info on a worker thread, and either resumes a token saved for that id or asks for a
 * name and joins. While the host decides, it polls every 3 seconds, then hands off to
 * RoomActivity. The `step` value is the single source for the screen, and `render()` rebuilds it
 * from scratch after each change. Worker threads post results back with `runOnUiThread` and drop
 * them if the activity is destroyed or `link` has changed. The `pollGen` counter retires old poll
 * loops.
 */
package ir.belrifen.flame

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView

/**
 * نقطهٔ ورود میهمان: وقتی کاربر لینکِ `/live/g/<guestId>` را باز می‌کند.
 * نام می‌پرسد، ثبت‌نام می‌کند، منتظرِ تأیید می‌ماند (polling)، و با approved به کلاس می‌رود.
 * بدونِ حسابِ کاربری. اگر میزبان ردّ کند یا جلسه تمام شود، پیام مناسب نشان می‌دهد.
 */
class GuestActivity : Activity() {

    companion object {
        const val EXTRA_LINK = "link"

        /**
         * `find` searches anywhere in the text, so a full URL with a scheme, host or query still
         * matches as long as it contains `/live/g/` followed by an 8-4-4-4-12 hex UUID.
         * `extractLink` turns null into an empty string, so it returns null there. It lowercases
         * the id, so uppercase links compare equal to saved ones.
         */
        private val LINK_RE = Regex(
            "/live/g/([0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12})")

        /** استخراجِ guestId از داده‌ی دیپ‌لینک (`/live/g/<id>`). */
        fun extractLink(text: String?): String? = LINK_RE.find(text.orEmpty())?.groupValues?.get(1)?.lowercase()
    }

    /**
     * Each value maps to exactly one branch in `render()`. BLOCKED is an end state that shows
     * `notice` and offers only a way back to the main screen.
     */
    private enum class Step { LOADING, NAME, JOINING, WAITING, BLOCKED }

    private lateinit var palette: Palette
    private lateinit var ui: Ui
    private lateinit var content: LinearLayout
    private val handler = Handler(Looper.getMainLooper())

    /**
     * The guest id currently being handled. Every background callback compares its captured id
     * with this field to discard replies meant for an earlier link.
     */
    private var link: String? = null
    private var guestToken: String? = null
    private var info: Api.GuestRoomInfo? = null
    private var step = Step.LOADING
    private var notice: String? = null
    /**
     * `polling` is the poll loop's run flag. `pollGen` is a generation number: each `startPolling`
     * takes a fresh value, and a loop exits once `pollGen` moves past its own value, even if
     * `polling` is true again. Both are volatile because worker threads read them.
     */
    @Volatile private var polling = false
    @Volatile private var pollGen = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        palette = Themes.resolve(this)
        ui = Ui(this, palette)
        window.statusBarColor = palette.bg
        window.navigationBarColor = palette.surface

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(palette.bg)
            fitsSystemWindows = true
            // Right-to-left layout is forced no matter what the device locale is.
            layoutDirection = View.LAYOUT_DIRECTION_RTL
        }
        val scroll = ScrollView(this)
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        content.setPadding(ui.dp(22), ui.dp(24), ui.dp(22), ui.dp(28))
        scroll.addView(content, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT))
        root.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT))
        setContentView(root)

        start(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later `getIntent()` calls see the new link rather than
        // the original launch link.
        setIntent(intent)
        start(intent)
    }

    private fun start(i: Intent?) {
        // Deep-link data wins over the `EXTRA_LINK` extra. The extra is used as it stands, without
        // going through the regex, so it must already be a bare id.
        val l = extractLink(i?.data?.toString()) ?: i?.getStringExtra(EXTRA_LINK)
        if (l == null) {
            link = null
            step = Step.BLOCKED
            notice = "این لینک جلسه معتبر نیست."
            render(); return
        }
        // کاربر همین جلسه را مستقیم باز کرده → همان RoomActivity را بکش بالا/بساز، نه مهمان.
        val src = RoomManager.source
        // If a room is already active for this same id, the existing RoomActivity is brought
        // forward, so the guest does not join a second time.
        if (RoomManager.active && src?.link == l) {
            startActivity(Intent(this, RoomActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
            finish()
            return
        }
        // A different id invalidates any poll loop for the old id by bumping the generation.
        // Reopening the same id leaves a running loop alone.
        if (l != link) { pollGen++; polling = false; info = null }
        link = l
        step = Step.LOADING
        notice = null
        render()
        loadInfo(l)
    }

    /**
     * Only WAITING restarts polling. `onPause` clears `polling`, so the old loop stops at its next
     * check, and `onResume` then starts a new generation.
     */
    override fun onResume() { super.onResume(); if (step == Step.WAITING) startPolling() }
    override fun onPause() { polling = false; super.onPause() }
    override fun onDestroy() { polling = false; handler.removeCallbacksAndMessages(null); super.onDestroy() }

    // ---------- work ----------

    private fun loadInfo(l: String) {
        // Results go into locals and are copied into vals before posting, so the UI lambda
        // captures fixed values.
        Thread {
            var gi: Api.GuestRoomInfo? = null
            var st: String? = null
            var err: String? = null
            try {
                gi = Api.guestInfo(l)
                // اگر قبلاً درخواست داده‌ایم، وضعیتِ همان توکن را بپرس.
                val saved = Prefs.guestToken(applicationContext, l)
                // A saved token is only checked when the room exists and has not ended. Otherwise
                // `st` stays null and the flow falls through to the name form.
                if (saved != null && gi != null && !gi.ended) {
                    st = Api.guestStatus(l, saved)
                    guestToken = saved
                }
            } catch (e: Api.ApiException) {
                // Server errors (ApiException) show their own message. Any other exception shows a
                // generic connectivity message.
                err = e.message
            } catch (e: Exception) {
                err = "اینترنت یا سرور در دسترس نبود. دوباره تلاش کن."
            }
            val fErr = err
            val fInfo = gi
            val fSt = st
            runOnUiThread {
                if (isDestroyed || link != l) return@runOnUiThread
                // Null info with no exception is treated the same as an invalid link.
                if (fErr != null || fInfo == null) {
                    step = Step.BLOCKED
                    notice = fErr ?: "این لینک جلسه معتبر نیست."
                    render()
                    return@runOnUiThread
                }
                info = fInfo
                if (fInfo.ended) {
                    step = Step.BLOCKED
                    notice = "این جلسه پایان یافته است."
                    render()
                    return@runOnUiThread
                }
                // A null status means no saved token, and that case goes straight to NAME. The
                // saved token is cleared only when the server returned some status other than
                // approved or waiting.
                when (fSt) {
                    "approved" -> enterRoom()
                    "waiting" -> { step = Step.WAITING; render(); startPolling() }
                    else -> {
                        if (fSt != null) Prefs.clearGuestToken(applicationContext, l)
                        guestToken = null
                        step = Step.NAME
                        render()
                    }
                }
            }
        }.start()
    }

    private fun submitName(name: String) {
        val l = link ?: return
        val n = name.trim()
        // The check is on trimmed length, so " a " becomes "a", which is length 1: a notice is
        // shown and no request is sent.
        if (n.length < 2) { notice = "نامت را بنویس (حداقل ۲ حرف)."; render(); return }
        // The name is saved before the request. A failed join re-renders NAME, and the field
        // refills from this saved value, so what was typed is kept.
        Prefs.setGuestName(applicationContext, n)
        step = Step.JOINING; notice = null; render()
        Thread {
            var res: Pair<String, String>? = null
            // `ex` starts as the generic message. Success sets it to null, ApiException replaces
            // it with the server text, and any other exception leaves the generic one.
            var ex: String? = "اینترنت یا سرور در دسترس نبود."
            try { res = Api.guestJoin(l, n); ex = null }
            catch (e: Api.ApiException) { ex = e.message }
            catch (e: Exception) { /* keep generic */ }
            val fRes = res
            val fEx = ex
            runOnUiThread {
                if (isDestroyed || link != l) return@runOnUiThread
                if (fRes == null) { step = Step.NAME; notice = fEx ?: "ثبتِ درخواست انجام نشد."; render(); return@runOnUiThread }
                // The pair is (token, status). Saving the token per link lets a later reopen
                // resume through `loadInfo` instead of joining again.
                val (tok, ps) = fRes
                guestToken = tok
                Prefs.saveGuestToken(applicationContext, l, tok)
                if (ps == "approved") enterRoom() else { step = Step.WAITING; render(); startPolling() }
            }
        }.start()
    }

    private fun startPolling() {
        // The guard stops a second loop from starting. Without a link or token the call does
        // nothing, and the screen stays on WAITING.
        if (polling) return
        val l = link ?: return
        val tok = guestToken ?: return
        polling = true
        val gen = ++pollGen
        Thread {
            var failures = 0
            while (polling && gen == pollGen) {
                var s: String? = null
                try {
                    s = Api.guestStatus(l, tok)
                    // `failures` counts consecutive errors only; any successful reply resets it to
                    // 0.
                    failures = 0
                } catch (e: Exception) {
                    failures++
                }
                // A null status (the call failed) or "waiting" keeps the loop going. Any other
                // status ends the thread after one UI post.
                if (s != null && s != "waiting") {
                    val fS = s
                    runOnUiThread {
                        // The generation is checked again on the UI thread, because a cancel can
                        // happen between the post and the moment it runs.
                        if (isDestroyed || pollGen != gen) return@runOnUiThread
                        polling = false
                        when (fS) {
                            "approved" -> enterRoom()
                            "ended" -> {
                                // On "ended" the saved token is kept. Only the fallback branch
                                // below clears it.
                                step = Step.BLOCKED
                                notice = "این جلسه پایان یافته است."
                                render()
                            }
                            else -> {
                                // Any other status counts as a rejection. Clearing the token makes
                                // the next open of this link ask for a name again.
                                Prefs.clearGuestToken(applicationContext, l)
                                step = Step.BLOCKED
                                notice = "میزبان ورودت را تأیید نکرد."
                                render()
                            }
                        }
                    }
                    return@Thread
                }
                // Twenty consecutive failures with a 3-second sleep between them give up after at
                // least about a minute, plus request time.
                if (failures >= 20) {
                    runOnUiThread {
                        if (isDestroyed || pollGen != gen) return@runOnUiThread
                        polling = false
                        step = Step.BLOCKED
                        notice = "ارتباط با سرور قطع شد. دوباره لینک را باز کن."
                        render()
                    }
                    return@Thread
                }
                // An interrupt ends the loop without changing the screen.
                try { Thread.sleep(3000) } catch (e: InterruptedException) { return@Thread }
            }
        }.start()
    }

    private fun enterRoom() {
        val l = link ?: return
        val tok = guestToken ?: return
        // Polling is stopped before the hand-off. The title falls back to a default when info has
        // not loaded.
        polling = false
        startActivity(RoomActivity.forGuest(this, info?.title ?: "جلسه", l, tok))
        finish()
    }

    // ---------- view ----------

    private fun render() {
        // Everything is rebuilt on each call, so no view state carries over between steps.
        content.removeAllViews()
        content.addView(ui.text("پایکورس", 20f, palette.accent, bold = true, center = true))

        // The room header appears on every step once info has loaded. The host line is left out
        // when it is empty.
        info?.let { ii ->
            content.addView(ui.text(ii.title, 22f, palette.text, bold = true, center = true, topDp = 16))
            if (ii.host.isNotEmpty()) content.addView(ui.text("میزبان: ${ii.host}", 14f, palette.muted, center = true, topDp = 4))
        }

        when (step) {
            Step.LOADING ->
                content.addView(ui.text("در حال بررسیِ لینک…", 15f, palette.muted, center = true, topDp = 36))

            Step.JOINING ->
                content.addView(ui.text("در حال ثبتِ درخواست…", 15f, palette.muted, center = true, topDp = 36))

            Step.NAME -> {
                content.addView(ui.text("برای ورود، نامت را بنویس. نیازی به حسابِ کاربری نیست.", 14f, palette.muted, center = true, topDp = 8))
                notice?.let { content.addView(ui.text(it, 14f, palette.danger, center = true, topDp = 12)) }
                val nameInput = EditText(this).apply {
                    hint = "نامِ شما"
                    setText(Prefs.guestName(this@GuestActivity))
                    setSingleLine(true)
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
                    imeOptions = EditorInfo.IME_ACTION_DONE
                    textSize = 17f
                    setTextColor(palette.text)
                    setHintTextColor(palette.muted)
                    gravity = Gravity.START or Gravity.CENTER_VERTICAL
                    minHeight = ui.dp(54)
                    setPadding(ui.dp(14), ui.dp(8), ui.dp(14), ui.dp(8))
                    background = ui.rounded(palette.surface, 14, palette.border, 1)
                    layoutParams = ui.lp(18)
                    // The keyboard's Done action submits exactly like the button does.
                    setOnEditorActionListener { _, actionId, _ ->
                        if (actionId == EditorInfo.IME_ACTION_DONE) { submitName(text.toString()); true } else false
                    }
                }
                content.addView(nameInput)
                // Until info is known, the hint assumes host approval is required.
                val approvalNeeded = info?.requireApproval ?: true
                val hint = if (approvalNeeded) "بعد از ثبت، میزبان باید ورودت را تأیید کند."
                else "بعد از ثبت مستقیم وارد می\u200cشوی."
                content.addView(ui.text(hint, 13f, palette.muted, topDp = 8))
                content.addView(ui.action("درخواستِ ورود", null, true, topDp = 16) {
                    submitName(nameInput.text.toString())
                })
            }

            Step.WAITING -> {
                val card = ui.card(28)
                card.addView(ui.text("منتظرِ تأییدِ میزبان", 18f, palette.text, bold = true, center = true))
                card.addView(ui.text(
                    "درخواستت فرستاده شد. همین\u200cجا بمان؛ به محضِ تأیید خودکار وارد کلاس می\u200cشوی. می\u200cتوانی از اپ بیرون بروی و برگردی.",
                    14f, palette.muted, center = true, topDp = 8))
                content.addView(card)
                // Cancelling clears the saved token and bumps the generation, so the running loop
                // exits and any reply already posted is ignored.
                content.addView(ui.linkButton("انصراف", topDp = 20) {
                    link?.let { Prefs.clearGuestToken(applicationContext, it) }
                    polling = false; pollGen++
                    finish()
                })
            }

            Step.BLOCKED -> {
                val card = ui.card(28)
                card.addView(ui.text(notice ?: "ورود ممکن نیست.", 16f, palette.warn, center = true))
                content.addView(card)
                // BLOCKED offers no retry. The only way out leads to MainActivity.
                content.addView(ui.action("بازگشت به اپ", null, false, topDp = 16) { openMain() })
            }
        }
    }

    private fun openMain() {
        // Starting MainActivity and then finishing means this guest screen is not left behind it
        // in the back stack.
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
