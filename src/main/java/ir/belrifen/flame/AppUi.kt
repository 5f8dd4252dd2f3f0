/*
 * Builds confirm and notice dialogs on AppDialog with uniform button kinds and default labels,
 * then shows them.
 */
package ir.belrifen.flame

import android.app.Activity
import android.app.Dialog

/* دیالوگ‌های یکدستِ تأیید و هشدار بر پایهٔ AppDialog. */
object AppUi {
    val stack = java.util.ArrayList<Dialog>()

    /* دیالوگِ تأیید/لغو؛ با danger دکمهٔ تأیید از نوعِ DANGER است. */
    fun confirm(
        act: Activity, title: String?, message: String?,
        okLabel: String, cancelLabel: String = "بیخیال",
        danger: Boolean = false, onOk: () -> Unit,
    ) {
        AppDialog(act).apply {
            if (title != null) title(title)
            if (message != null) message(message)
            // The confirm button runs onOk. The cancel button has no callback.
            button(okLabel, if (danger) AppDialog.Kind.DANGER else AppDialog.Kind.PRIMARY, true, onOk)
            button(cancelLabel, AppDialog.Kind.SECONDARY)
        }.show()
    }

    /* هشدارِ یک‌دکمه‌ای. */
    fun notice(act: Activity, title: String?, message: String, okLabel: String = "باشه") {
        AppDialog(act).apply {
            if (title != null) title(title)
            message(message)
            // Only the label is passed, so the button runs no callback.
            button(okLabel)
        }.show()
    }
}
