/*
 * Confirms identity through BiometricPrompt before an action. When the phone has no lock, or runs
 * below API 28, it runs the action straight away. ask configures the prompt per API level. It
 * calls onOk only after success and only while the activity is alive. Errors other than cancels
 * show a short error snackbar.
 */
package ir.belrifen.flame

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal

/* =========================================================================
   تأییدِ هویت با اثرانگشت/PIN/الگوی گوشی (BiometricPrompt، اندروید ۹+).
   اگر گوشی قفلی نداشته باشد، بی‌پرسش ادامه می‌دهد.
   ========================================================================= */
object BioLock {

    fun available(ctx: Context): Boolean {
        if (Build.VERSION.SDK_INT < 28) return false
        // هر قفلی که گوشی داشته باشد: رمز / الگو / اثرانگشت / چهره
        val km = ctx.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // True for any PIN, pattern or password; a finger or face can only be enrolled behind one.
        return km.isDeviceSecure
    }

    /* با تأیید، onOk روی نخِ اصلی صدا می‌خورد. */
    fun ask(act: Activity, title: String, onOk: () -> Unit) {
        // Nothing to verify against, so the caller's action proceeds unprompted.
        if (Build.VERSION.SDK_INT < 28 || !available(act)) { onOk(); return } // قفلی نیست: ادامه
        val bp = BiometricPrompt.Builder(act)
            .setTitle(title)
            .setSubtitle("برای ادامه هویتت را تأیید کن")
        if (Build.VERSION.SDK_INT >= 30)      // 11+: اثرانگشت + PIN گوشی
            bp.setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_WEAK or
                    BiometricManager.Authenticators.DEVICE_CREDENTIAL)
        else if (Build.VERSION.SDK_INT >= 29) // 10: گزینهٔ PIN گوشی
            // On API 29 the prompt offers the phone's PIN instead of a negative button.
            bp.setDeviceCredentialAllowed(true)
        else                                   // 9: دکمهٔ رد
            bp.setNegativeButton("بیخیال", act.mainExecutor) { _, _ -> }
        try {
            bp.build().authenticate(
                CancellationSignal(), act.mainExecutor,
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(r: BiometricPrompt.AuthenticationResult) =
                        act.runOnUiThread { if (!act.isDestroyed) onOk() }
                    override fun onAuthenticationError(code: Int, msg: CharSequence?) =
                        act.runOnUiThread {
                            /* لغوِ کاربر (USER_CANCELED=10) و لغوِ سیستم
                             * (CANCELED=5) بی‌پیام می‌گذرند. */
                            if (!act.isDestroyed && code != 10 && code != 5)
                                Snack.show(act, "تأیید نشد: ${msg ?: ""}", true)
                        }
                })
        } catch (e: Exception) {
            // Raised when building or starting the prompt throws. onOk is not called.
            Snack.show(act, "قفلِ گوشی در دسترس نیست.", true)
        }
    }
}
