/*
 * Checks the server for a newer app build, offers it in a dialog, downloads the APK into the cache
 * and opens the system installer only after the file's size and SHA-256 match what the server
 * reported. check and checkNow fetch Api.appVersion on a background thread and route the result to
 * show on the UI thread. show starts download, download calls install, and install either launches
 * the installer or saves the file in ready for resumePending. The flags checking, showing and
 * downloading are shared by all of these, so only one check, dialog or download runs at a time.
 * notifyIfNew does the same version test without UI and posts at most one notification per server
 * version code.
 */
package ir.belrifen.flame

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest
import java.util.Locale

/** آپدیتِ اپ: نسخهٔ سرور را با نسخهٔ نصب‌شده مقایسه می‌کند، APK را در پوشهٔ نهان دانلود می‌کند
 *  و پس از تأیید SHA-256 نصب‌کنندهٔ سیستم را باز می‌کند. */
object Updater {

    /**
     * Minimum gap between automatic checks, measured against elapsedRealtime so that changing the
     * wall clock cannot skip or repeat it.
     */
    private const val CHECK_EVERY_MS = 3L * 60 * 60 * 1000   // حداکثر هر ۳ ساعت یک‌بار استعلام
    private const val SNOOZE_MS = 12L * 60 * 60 * 1000        // «بعداً» تا ۱۲ ساعت
    private const val CHANNEL = "app_update"
    private const val K_NOTIFIED = "upd_notified_code"
    private const val K_SNOOZE_CODE = "upd_snooze_code"
    private const val K_SNOOZE_UNTIL = "upd_snooze_until"

    /**
     * Written only on the UI thread, after a fetch succeeds, so a failed fetch does not start the
     * 3-hour wait.
     */
    private var checkedAt = 0L
    @Volatile private var checking = false
    @Volatile private var downloading = false
    @Volatile private var showing = false
    /**
     * Set only when install permission is missing, and cleared by resumePending once that
     * permission is granted.
     */
    private var ready: File? = null             // فایلِ آماده تا اعطای «نصب از منابع ناشناخته»

    /** فقط وقتی کدِ نسخهٔ سرور از کدِ این نسخه (۹۳) بیشتر باشد true است. */
    private fun newer(l: Api.AppLatest?): Boolean = l != null && l.code > 93

    /** بررسی پس از باز شدن عادیِ اپ: با گارد frequency + snooze. */
    fun check(act: Activity, force: Boolean = false) {
        val t = Prefs.token(act) ?: return
        if (checking || showing || downloading) return
        // Zero means no successful check yet in this process, so the first automatic call always
        // goes to the network.
        if (!force && checkedAt != 0L && SystemClock.elapsedRealtime() - checkedAt < CHECK_EVERY_MS) return
        checking = true
        Thread {
            var l: Api.AppLatest? = null
            var ok = false
            try { l = Api.appVersion(t); ok = true } catch (_: Exception) { }
            act.runOnUiThread {
                checking = false
                // checking was already cleared above, so a destroyed activity still leaves later
                // checks free to run.
                if (act.isDestroyed || act.isFinishing) return@runOnUiThread
                if (ok) checkedAt = SystemClock.elapsedRealtime()
                when {
                    // آپدیتِ اجباری: کدِ این نسخه زیرِ حداقلِ اعلام‌شدهٔ سرور است.
                    ok && 93 < Api.minCode -> show(act, l, required = true)
                    !newer(l) -> {}
                    // The !! is safe because newer(l) returned true here, which implies l is
                    // non-null.
                    !force && snoozed(act, l!!.code) -> {}
                    else -> show(act, l!!)
                }
            }
        }.start()
    }

    /** بررسیِ دستی از دکمهٔ «بررسی نسخهٔ جدید» (بدون گارد frequency/snooze). */
    fun checkNow(act: Activity) {
        val t = Prefs.token(act) ?: return
        if (checking || showing || downloading) return
        checking = true
        Snack.show(act, "در حال بررسیِ نسخه…")
        Thread {
            var l: Api.AppLatest? = null
            var ok = false
            try { l = Api.appVersion(t); ok = true } catch (_: Exception) { l = null }
            act.runOnUiThread {
                checking = false
                if (act.isDestroyed || act.isFinishing) return@runOnUiThread
                if (ok) checkedAt = SystemClock.elapsedRealtime()
                when {
                    !ok -> Snack.show(act, "بررسی نشد؛ اینترنت را بررسی کن.", true)
                    // آپدیتِ اجباری بر پیامِ «آخرین نسخه» مقدم است.
                    93 < Api.minCode -> show(act, l, required = true)
                    newer(l) -> show(act, l!!)
                    else -> Snack.show(act, "آخرین نسخه را داری.")
                }
            }
        }.start()
    }

    /**
     * A snooze hides only the exact code that was postponed. For example, snoozing code 95 until
     * T+12h still lets code 96 appear at once.
     */
    private fun snoozed(ctx: Context, code: Int): Boolean {
        val p = Prefs.of(ctx)
        return p.getInt(K_SNOOZE_CODE, 0) == code &&
            System.currentTimeMillis() < p.getLong(K_SNOOZE_UNTIL, 0)
    }

    private fun snooze(ctx: Context, code: Int) {
        Prefs.of(ctx).edit().putInt(K_SNOOZE_CODE, code)
            .putLong(K_SNOOZE_UNTIL, System.currentTimeMillis() + SNOOZE_MS).apply()
    }

    private fun openStore(act: Activity) {
        // Tries the store URL first, then the page URL, then a built-in address.
        val url = Api.storeUrl.ifEmpty { Api.pageUrl.ifEmpty { "https://courses.example/app/" } }
        try {
            act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {
            Snack.show(act, "برنامه‌ای برای بازکردنِ لینک پیدا نشد.", true)
        }
    }

    private fun show(act: Activity, l: Api.AppLatest?, required: Boolean = false) {
        // آپدیتِ اجباری با لمسِ بیرون بسته نمی‌شود و دکمهٔ «بعداً» هم ندارد.
        showing = true
        val dlg = AppDialog(act)
        if (required) {
            dlg.title("به‌روزرسانی لازم است")
            dlg.message("این نسخه (${Wallet.fa("1.39.0")}) دیگر پشتیبانی نمی‌شود. برای ادامه، نسخه‌ی تازه را نصب کن.")
            dlg.cancelable(false)
        } else {
            dlg.title("نسخه‌ی تازه‌ی اپ آمده 🎉")
        }
        val latest = l
        if (latest == null) {
            // اطلاعاتِ نسخه در دست نیست؛ فقط صفحهٔ دریافتِ اپ باز شود.
            dlg.button("دریافتِ نسخه‌ی تازه", AppDialog.Kind.PRIMARY, !required) { openStore(act) }
            if (!required) dlg.button("بعداً", AppDialog.Kind.SECONDARY) { latest?.let { snooze(act, it.code) } }
            dlg.onDismiss { showing = false }
            dlg.show(); return
        }
        // Locale.US gives an ASCII decimal point before the text reaches Wallet.fa. For example,
        // 12.34 is formatted as "12.3".
        val mb = Wallet.fa(String.format(Locale.US, "%.1f", latest.sizeMb))
        if (!required) dlg.message("نسخه‌ی ${Wallet.fa(latest.name)} آماده است (حجم حدود $mb مگابایت). نسخه‌ی فعلیِ تو ${Wallet.fa("1.39.0")} است.")
        for (note in latest.notes) dlg.add(dlg.ui.text("• $note", 13f, dlg.p.text, top = 4))
        // وضعیتِ دانلود داخلِ همان مدال.
        val status = dlg.ui.text("", 13f, dlg.p.muted, center = true, top = 12).apply { visibility = View.GONE }
        val bar = ProgressBarView(act, dlg.p.border, dlg.p.accent).apply { visibility = View.GONE }
        dlg.add(status)
        bar.layoutParams = dlg.ui.lp(6, ViewGroup.LayoutParams.MATCH_PARENT, dlg.ui.dp(6))
        dlg.add(bar)
        // The button lambda captures this variable, so it can dismiss the dialog even though the
        // dialog exists only after show() returns below.
        var modal: Dialog? = null                // بعد از show() پر می‌شود تا پس از دانلود بسته شود
        dlg.button("دانلود و نصب", AppDialog.Kind.PRIMARY, false) {
            if (!downloading) download(act, latest, status, bar) { modal?.dismiss() }
        }
        if (!required) dlg.button("بعداً", AppDialog.Kind.SECONDARY) { snooze(act, latest.code) }
        dlg.onDismiss { showing = false }
        modal = dlg.show()
    }

    /**
     * One file per version code under cacheDir/apk. The directory is created on demand, so
     * download can write into it on the first run.
     */
    private fun apkFile(ctx: Context, code: Int) =
        File(File(ctx.cacheDir, "apk").apply { mkdirs() }, "app-update-$code.apk")

    private fun verified(f: File, l: Api.AppLatest): Boolean {
        // The length check is skipped when the server size is 0 or less, leaving the hash as the
        // only test.
        if (!f.isFile || (l.size > 0 && f.length() != l.size)) return false
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { ins -> val buf = ByteArray(65536); var n: Int
            while (ins.read(buf).also { n = it } >= 0) md.update(buf, 0, n) }
        // Bytes are rendered as two lowercase hex digits each and compared ignoring case, so an
        // uppercase sha256 from the server also matches.
        return md.digest().joinToString("") { "%02x".format(it) }.equals(l.sha256, ignoreCase = true)
    }

    private fun download(
        act: Activity, l: Api.AppLatest, status: TextView, bar: ProgressBarView,
        closeModal: () -> Unit,
    ) {
        val t = Prefs.token(act) ?: return
        downloading = true
        status.visibility = View.VISIBLE; bar.visibility = View.VISIBLE
        status.text = "در حال دانلود…"
        // A negative fraction is passed while no total is known. It stays that way if the server
        // never reports a positive total.
        bar.frac = -1f
        val f = apkFile(act, l.code)
        // فایل‌های دیگرِ همان پوشه پاک می‌شوند و فقط فایلِ این نسخه می‌ماند.
        Thread {
            var err: String? = null
            try {
                // Removes builds left from other version codes but keeps this code's file. A file
                // that is already complete and verified then skips the network entirely.
                f.parentFile?.listFiles()?.forEach { if (it != f) it.delete() }
                if (!verified(f, l)) {
                    Api.downloadApp(t, f) { got, total ->
                        act.runOnUiThread {
                            if (total > 0) {
                                // For example, got 3,500,000 and total 7,000,000 give a fraction
                                // of 0.5 and the text 50. The percentage uses integer division, so
                                // it rounds down.
                                bar.frac = got.toFloat() / total
                                status.text = "در حال دانلود… " + Wallet.fa("${got * 100 / total}") + "٪"
                            }
                        }
                    }
                }
                // A second check runs after the download, and a mismatched file is deleted so the
                // next attempt starts fresh.
                if (!verified(f, l)) { f.delete(); err = "فایل درست دریافت نشد؛ دوباره امتحان کن." }
            } catch (_: Api.AuthException) {
                err = "از حساب در این گوشی خارج شدی (شاید با گوشیِ دیگری وارد شدی)؛ دوباره وارد شو."
            } catch (e: Api.ApiException) {
                err = e.message
            } catch (_: Exception) {
                err = "دانلود انجام نشد؛ اینترنت را بررسی کن و دوباره بزن."
            }
            act.runOnUiThread {
                // Cleared before the destroyed check so that a closed activity cannot leave the
                // download lock set.
                downloading = false
                if (act.isDestroyed) return@runOnUiThread
                if (err != null) {
                    status.text = err; bar.visibility = View.GONE
                } else {
                    // The dialog is dismissed before installing, so onDismiss clears showing
                    // first.
                    closeModal()
                    install(act, f)
                }
            }
        }.start()
    }

    private fun install(act: Activity, f: File) {
        // Without permission to install packages, the file is kept and the user is sent to the
        // per-app settings screen instead.
        if (!act.packageManager.canRequestPackageInstalls()) {
            // یک‌بار اجازهٔ «نصب از منابع ناشناخته» برای خودِ اپ؛ بعد از برگشت
            // از صفحهٔ تنظیمات، resumePending نصبِ همین فایل را ادامه می‌دهد.
            ready = f
            AppDialog(act)
                .title("اجازه‌ی نصب")
                .message("برای نصبِ نسخه‌ی تازه، اندروید می‌خواهد یک‌بار به «نمونه» اجازه‌ی نصبِ برنامه بدهی. در صفحه‌ی بعد گزینه را روشن کن و برگرد؛ نصب خودکار ادامه پیدا می‌کند.")
                .button("باز کردنِ تنظیمات", AppDialog.Kind.PRIMARY) {
                    try {
                        act.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + act.packageName)))
                    } catch (_: Exception) {
                        Snack.show(act, "تنظیمات باز نشد؛ از تنظیماتِ گوشی برای «نمونه» اجازه‌ی نصبِ برنامه را روشن کن.", true)
                    }
                }
                .button("بعداً", AppDialog.Kind.SECONDARY)
                .show()
            return
        }
        launch(act, f)
    }

    private fun launch(act: Activity, f: File) {
        try {
            // The authority is the package name plus ".files". The read grant lets the installer
            // open this cache file through the content URI.
            val uri = FileProvider.getUriForFile(act, act.packageName + ".files", f)
            act.startActivity(Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            })
        } catch (_: Exception) {
            Snack.show(act, "صفحه‌ی نصب باز نشد؛ دوباره امتحان کن.", true)
        }
    }

    /** بعد از بازگشت از تنظیمات: اگر فایلِ آماده مانده و مجوز داده شده، نصب را ادامه بده. */
    fun resumePending(act: Activity) {
        val f = ready ?: return
        // Keeps ready if permission is still missing, so a later resume can try again.
        if (!act.packageManager.canRequestPackageInstalls()) return
        ready = null
        // The cached file may have been removed meanwhile, and in that case nothing opens.
        if (f.isFile) launch(act, f)
    }

    /** اعلانِ «نسخهٔ تازه آمده»؛ برای هر کدِ نسخه فقط یک‌بار (tap → مدالِ خودِ اپ). */
    fun notifyIfNew(ctx: Context, token: String) {
        try {
            // On API 33 and above, no notification is attempted without the runtime permission.
            if (Build.VERSION.SDK_INT >= 33 &&
                ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
            // Runs on the caller's thread, unlike check, which starts its own thread.
            val l = Api.appVersion(token)
            if (!newer(l)) return
            val p = Prefs.of(ctx)
            // K_NOTIFIED holds the highest code already announced. With >=, each code is notified
            // once and a lower code is never notified.
            if (p.getInt(K_NOTIFIED, 0) >= l!!.code) return
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(NotificationChannel(CHANNEL, "نسخه‌ی تازه‌ی اپ", NotificationManager.IMPORTANCE_DEFAULT))
            // The fixed request code and FLAG_UPDATE_CURRENT make each notification reuse one
            // PendingIntent, refreshing its extras. The update extra opens MainActivity with the
            // in-app flow.
            val pi = PendingIntent.getActivity(ctx, 7,
                Intent(ctx, MainActivity::class.java).putExtra("update", true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val body = "نسخه‌ی ${Wallet.fa(l.name)} آماده است؛ برای دانلود و نصب بزن."
            val n = Notification.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher_monochrome)
                .setContentTitle("نسخه‌ی تازه‌ی نمونه")
                .setContentText(body)
                .setStyle(Notification.BigTextStyle().bigText(body))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build()
            // The fixed id 1002 replaces an earlier update notification instead of stacking them.
            nm.notify(1002, n)
            // Saved only after notify succeeds, so a failure before this line allows a retry on
            // the next call.
            p.edit().putInt(K_NOTIFIED, l.code).apply()
        } catch (_: Exception) { /* خطای اعلانِ آپدیت نادیده گرفته می‌شود */ }
    }
}
