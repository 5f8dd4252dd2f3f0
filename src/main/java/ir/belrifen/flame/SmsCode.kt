/*
 * Reads a one-time code from an incoming SMS through the Google Play Services SMS User Consent
 * flow and hands it to onCode. start asks for consent listening, then registers a receiver that
 * launches the consent intent for result with request code REQ on a successful retrieval
 * broadcast. The host activity must forward its activity results to onResult, which pulls the code
 * out of the approved message text. start calls stop first, so repeated starts keep at most one
 * registered receiver.
 */
package ir.belrifen.flame

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

/** خودکارپرکنِ کد با SMS Retriever (فقط روی دستگاه‌های دارای Google Play Services). */
class SmsCode(private val act: Activity, private val onCode: (String) -> Unit) {
    private var receiver: BroadcastReceiver? = null

    fun start() {
        stop()
        /* SMS User Consent API؛ خواندنِ پیامک با تأییدِ کاربر */
        try { SmsRetriever.getClient(act).startSmsUserConsent(null) } catch (_: Exception) { return }
        val r = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                if (i.action != SmsRetriever.SMS_RETRIEVED_ACTION) return
                val ex = i.extras ?: return
                val st = ex.get(SmsRetriever.EXTRA_STATUS) as? Status ?: return
                if (st.statusCode != CommonStatusCodes.SUCCESS) return
                val intent: Intent? =
                    if (Build.VERSION.SDK_INT >= 33)
                        ex.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT, Intent::class.java)
                    else @Suppress("DEPRECATION") ex.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT)
                // intent نباشد → هیچی
                intent ?: return
                try { act.startActivityForResult(intent, REQ) } catch (_: Exception) {}
            }
        }
        val f = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
        @Suppress("DEPRECATION") // exported؛ فقط فرستندهٔ دارای مجوزِ SEND
        try {
            if (Build.VERSION.SDK_INT >= 33)
                // Only senders holding the SEND permission can reach this receiver, and the
                // exported flag is given because the broadcast comes from outside the app.
                act.registerReceiver(r, f, "com.google.android.gms.auth.api.phone.permission.SEND",
                    null, Context.RECEIVER_EXPORTED)
            else act.registerReceiver(r, f, "com.google.android.gms.auth.api.phone.permission.SEND", null)
            receiver = r
        } catch (_: Exception) { receiver = null }
    }
    fun stop() {
        receiver?.let { try { act.unregisterReceiver(it) } catch (_: Exception) {} }; receiver = null
    }
    fun onResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQ) return false
        if (resultCode == Activity.RESULT_OK && data != null) {
            // A missing message becomes an empty string, which extract turns into null, so onCode
            // is not called.
            val msg = data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE) ?: ""
            extract(msg)?.let { onCode(it) }
        }
        // Any result with request code REQ counts as handled, even a cancelled or empty one.
        return true
    }
    companion object {
        const val REQ = 4207
        // دقیقاً ۶ رقم + انواع عدد فارسی/عربی (۰-۹ / ۰-۹ / ۰-۹)، با lookaround روی همهٔ اسکریپت‌ها
        // تا کدِ وسطِ یک شمارهٔ طولانی به‌عنوان کد گرفته نشود
        private val SIX = Regex("(?<![0-9۰-۹٠-٩])[0-9۰-۹٠-٩]{6}(?![0-9۰-۹٠-٩])")
        // fallback: بازهٔ گسترده‌تر، فقط اگر ۶ رقم پیدا نشد (مثلاً پیامکِ ایرانی با کدِ ۸ رقمی/۵ رقمی)
        private val ANY = Regex("[0-9۰-۹٠-٩]{4,8}")
        fun extract(msg: String): String? {
            // For "ref 1234567, code 482913" SIX skips the seven digits because of the lookarounds
            // and matches 482913; ANY is tried only when no standalone six-digit run exists.
            val e = Wallet.digits((SIX.find(msg) ?: ANY.find(msg))?.value ?: return null)
            return e.takeIf { it.isNotEmpty() }
        }
    }
}
