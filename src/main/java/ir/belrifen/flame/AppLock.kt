/*
 * Locks the app behind the phone's fingerprint or screen lock, with a 30-second grace period after
 * leaving. The hosting activity reports its start and stop through onStart and onStop. These
 * count the started activities, compare the elapsed-realtime clock with lastActive and, if
 * needed, call lock. lock lays a full-screen cover over the activity's content and opens the
 * prompt at once through ask. The asking flag keeps a second prompt from opening while one is
 * showing. Success clears the cover and restarts the clock. All state lives in this singleton, so
 * every activity that reports to it shares one lock.
 */
package ir.belrifen.flame

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

/* قفلِ اپ با اثرانگشت/قفلِ گوشی: وقتی Prefs.lockEnabled روشن است، با
 * باز شدنِ اپ یا برگشت پس از دستِ‌کم ۳۰ ثانیه، پرده‌ای (با آرم و متن)
 * روی برنامه می‌آید و تا تأییدِ اثرانگشت/PIN گوشی می‌ماند. */
object AppLock {
    /**
     * Example: left at 100000 ms and back at 125000 ms is 25000, under this limit, so no lock;
     * back at 131000 ms is 31000, so the cover appears.
     */
    private const val GRACE_MS = 30_000L
    /**
     * Stays true from lock until a successful prompt or reset. While it is true, onStop leaves
     * lastActive alone, so the next onStart locks again.
     */
    private var locked = false
    /**
     * True while a prompt is open. A tap on the unlock button during the automatic prompt is then
     * ignored.
     */
    private var asking = false
    /**
     * Kept so that the success path, reset and a later lock can detach it from whatever parent it
     * was added to.
     */
    private var cover: android.view.View? = null
    /**
     * Zero means no activity has been recorded yet, so the first onStart after launch always
     * locks. Elapsed realtime keeps counting through sleep and ignores wall-clock changes.
     */
    private var lastActive = 0L
    /**
     * Activities of the app that are started now. A start while another one is still started is
     * in-app navigation, since the new activity starts before the old one stops.
     */
    internal var started = 0

    /* آیا روی این گوشی «قفل استاندارد» قابل استفاده است (اندروید ۹+
     * با اثرانگشت/PIN ثبت‌شده)؟ */
    fun available(ctx: Context): Boolean {
        // Below API 28 there is no BiometricPrompt, so the lock is reported as unusable.
        if (android.os.Build.VERSION.SDK_INT < 28) return false
        return try {
            if (android.os.Build.VERSION.SDK_INT >= 30)
                // From API 30 on, a PIN or pattern alone is enough, because device credentials are
                // accepted next to weak biometrics. A null manager makes the comparison false.
                ctx.getSystemService(android.hardware.biometrics.BiometricManager::class.java)
                    ?.canAuthenticate(android.hardware.biometrics.BiometricManager.Authenticators
                        .BIOMETRIC_WEAK or android.hardware.biometrics.BiometricManager
                        .Authenticators.DEVICE_CREDENTIAL) ==
                    android.hardware.biometrics.BiometricManager.BIOMETRIC_SUCCESS
            else if (android.os.Build.VERSION.SDK_INT == 29)
                // On API 29 the no-argument check looks at biometrics only, so a phone with just a
                // PIN reports false.
                ctx.getSystemService(android.hardware.biometrics.BiometricManager::class.java)
                    ?.canAuthenticate() ==
                    android.hardware.biometrics.BiometricManager.BIOMETRIC_SUCCESS
            else {
                // On API 28 the fingerprint hardware must exist and hold at least one enrolled
                // finger.
                val fm = ctx.getSystemService(
                    android.hardware.fingerprint.FingerprintManager::class.java)
                fm != null && fm.isHardwareDetected && fm.hasEnrolledFingerprints()
            }
        } catch (e: Exception) { false }
    }

    /* پیامِ کوتاهِ علتِ در دسترس نبودنِ قفل */
    fun unavailableReason(ctx: Context): String = when {
        // Any SDK from 28 up gets the fingerprint-enrolment message, whatever the actual cause
        // was.
        android.os.Build.VERSION.SDK_INT < 28 ->
            "این قابلیت به اندروید ۹ یا بالاتر نیاز دارد."
        else ->
            "اثرانگشتی روی گوشی ثبت نشده. اول از تنظیماتِ گوشی اثرانگشتت را اضافه کن."
    }

    /* دیالوگِ اثرانگشت/PIN استاندارد.  onFail('') یعنی کاربر خودش
     * لغو کرده؛ رشتهٔ پُر یعنی خطا — فراخواننده خودش تصمیم می‌گیرد
     * چه کند. */
    fun authenticate(
        act: Activity,
        subtitle: String,
        onOk: () -> Unit,
        onFail: (String) -> Unit = {},
    ) {
        // The reason string is never empty, so the caller sees an error rather than a user cancel.
        if (android.os.Build.VERSION.SDK_INT < 28) {
            onFail(unavailableReason(act)); return
        }
        try {
            // Dialog buttons and callbacks are delivered on the main thread.
            val exec = act.mainExecutor
            val b = android.hardware.biometrics.BiometricPrompt.Builder(act)
                .setTitle("پایکورس").setSubtitle(subtitle)
                /* روی اندروید ۱۱+ قفلِ خودِ گوشی (PIN/الگو) هم کنارِ
                 * اثرانگشت روی همین دیالوگ مجاز است؛ پایین‌تر به‌جایش
                 * دکمهٔ «انصراف» می‌ماند. */
            if (android.os.Build.VERSION.SDK_INT >= 30) {
                // With device credentials allowed, the platform forbids a negative button, so none
                // is set here.
                b.setAllowedAuthenticators(
                    android.hardware.biometrics.BiometricManager.Authenticators
                        .BIOMETRIC_WEAK or android.hardware.biometrics.BiometricManager
                        .Authenticators.DEVICE_CREDENTIAL)
            } else {
                // Before API 30 the prompt needs a negative button to build. Tapping it reports an
                // empty string, which counts as a user cancel.
                b.setNegativeButton("انصراف", exec) { _, _ -> onFail("") }
            }
            // The CancellationSignal is not kept, so this code cannot dismiss the prompt.
            // onAuthenticationFailed is not overridden, so a rejected finger leaves the prompt
            // open.
            b.build().authenticate(android.os.CancellationSignal(), exec,
                object : android.hardware.biometrics.BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(
                    r: android.hardware.biometrics.BiometricPrompt.AuthenticationResult) = onOk()
                // A null message becomes an empty string, so the caller handles it like a user
                // cancel.
                override fun onAuthenticationError(code: Int, msg: CharSequence?) =
                    onFail(msg?.toString() ?: "")
            })
        } catch (_: Exception) {
            // Thrown exceptions, such as a builder rejecting its settings, end up here with a
            // fixed message.
            onFail("تأییدِ اثرانگشت شروع نشد.")
        }
    }

    /* اگر قفل روشن است و اپ قفل مانده یا از آخرین فعالیت دستِ‌کم
     * GRACE_MS گذشته (یا هنوز فعالیتی ثبت نشده)، پرده را بگذار */
    fun onStart(act: Activity) {
        val inApp = started++ > 0
        // With the setting off, lastActive is not touched either.
        if (!Prefs.lockEnabled(act)) return
        val now = SystemClock.elapsedRealtime()
        val wasAway = !inApp && (lastActive == 0L || now - lastActive >= GRACE_MS)
        // If the app was left while still locked, the cover is rebuilt on the newly started
        // activity, even inside the grace period.
        if (!locked && !wasAway) return
        lock(act)
    }

    /* تا وقتی اپ قفل نیست، زمانِ آخرین فعالیت ثبت می‌شود. */
    fun onStop(act: Activity) {
        if (started > 0) started--
        // Frozen while locked, so an unlock is needed before the grace period can apply again.
        if (!locked) lastActive = SystemClock.elapsedRealtime()
    }

    /**
     * Unlocks without a prompt and stamps the time, so an onStart within 30 seconds will not lock.
     */
    fun reset() {
        locked = false
        asking = false
        cover?.let { (it.parent as? ViewGroup)?.removeView(it) }
        cover = null
        lastActive = SystemClock.elapsedRealtime()
    }

    private fun lock(act: Activity) {
        locked = true
        // Detaches an earlier cover, perhaps on another activity, so at most one cover exists.
        if (cover?.parent != null) (cover!!.parent as ViewGroup).removeView(cover)
        val pal = Themes.resolve(act)
        val u = Ui(act, pal)
        val root = FrameLayout(act).apply {
            setBackgroundColor(pal.bg)
            // Catches touches so that views underneath cannot be reached through the cover.
            isClickable = true
            isFocusable = true
            layoutDirection = android.util.LayoutDirection.RTL
        }
        val box = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(u.dp(32), u.dp(32), u.dp(32), u.dp(32))
            addView(u.logo(72), LinearLayout.LayoutParams(u.dp(72), u.dp(72)))
            addView(u.text("اپ قفل است", 20f, pal.text, true, true, 16))
            addView(u.text("برای ادامه اثرانگشتت را تأیید کن.", 14f, pal.muted, false, true, 6))
            addView(u.action("باز کردن با اثرانگشت", null, true, 24) { ask(act) })
            // Closes this activity and those below it in the task. The lock state stays set.
            addView(u.linkButton("خروج از اپ") { act.finishAffinity() })
        }
        root.addView(box, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER))
        // Added after the existing content, so it draws on top of it.
        act.addContentView(root, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        cover = root
        // Below API 28, authenticate fails at once. The cover then stays until reset or exit.
        ask(act)   // دیالوگ بی‌درنگ باز می‌شود
    }

    private fun ask(act: Activity) {
        if (asking) return
        asking = true
        // On success all four fields are cleared together. On failure only asking is cleared.
        authenticate(act, "برای باز کردنِ اپ تأیید کن", onOk = {
            asking = false
            locked = false
            lastActive = SystemClock.elapsedRealtime()
            cover?.let { (it.parent as? ViewGroup)?.removeView(it) }
            cover = null
        }, onFail = {
            asking = false   // پرده همان‌جاست؛ «باز کردن» دوباره می‌پرسد
        })
    }
}
