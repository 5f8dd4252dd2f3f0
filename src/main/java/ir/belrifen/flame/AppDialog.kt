/*
 * Builds themed modal dialogs through a chained builder. title, message, cancelable, onDismiss and
 * button only store values, while label, field, toggle, items and add place views into the
 * vertical body at once. show() reads the stored values once and builds a card from them: the
 * title, the message, a height-capped scroll around body, then a button row. It creates the
 * Dialog, keeps it in the dialog field and registers it in AppUi.stack until it is dismissed.
 * Titles or buttons set after show() are not rendered.
 */
package ir.belrifen.flame

import android.app.Activity
import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView

class AppDialog(private val act: Activity) {

    /**
     * Resolved once when the builder is created, and every color below comes from this palette.
     */
    val p = Themes.resolve(act)
    val ui = Ui(act, p)

    private var titleText: String? = null
    private var messageText: String? = null
    /**
     * Collects content views in call order; show() wraps it in a scroll view only when it has
     * children.
     */
    private val body = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
    private val buttons = ArrayList<Btn>()
    private var cancelable = true
    private var onDismiss: (() -> Unit)? = null
    /**
     * Stays null until show(), so dismiss(), item taps and dismissing buttons close nothing before
     * then.
     */
    private var dialog: Dialog? = null

    /**
     * dismiss decides whether a tap closes the dialog before onClick runs.
     */
    private class Btn(val label: String, val kind: Kind, val dismiss: Boolean, val onClick: (() -> Unit)?)
    enum class Kind { PRIMARY, SECONDARY, DANGER }

    fun title(t: String) = apply { titleText = t }

    fun message(m: String) = apply { messageText = m }

    fun cancelable(c: Boolean) = apply { cancelable = c }

    fun onDismiss(cb: () -> Unit) = apply { onDismiss = cb }

    fun add(v: View): AppDialog { body.addView(v); return this }

    fun button(label: String, kind: Kind = Kind.PRIMARY, dismiss: Boolean = true, onClick: (() -> Unit)? = null) =
        apply { buttons.add(Btn(label, kind, dismiss, onClick)) }

    fun dismiss() { dialog?.dismiss() }

    fun label(text: String, top: Int = 12): AppDialog {
        body.addView(ui.text(text, 13f, p.muted, bold = true, top = top))
        return this
    }

    /**
     * Returns the EditText rather than the builder so the caller can read its text later; it is
     * already added to body.
     */
    fun field(
        hint: String, value: String = "", number: Boolean = false,
        ltr: Boolean = false, maxLen: Int = 200, top: Int = 6, topDp: Int = top, wrapHeight: Boolean = false
    ): EditText {
        val e = EditText(act).apply {
            this.hint = hint
            setText(value)
            isSingleLine = true
            inputType = if (number) InputType.TYPE_CLASS_NUMBER else InputType.TYPE_CLASS_TEXT
            // The filter is set after setText, so a preset value longer than maxLen is kept whole
            // and only later edits are capped.
            filters = arrayOf(InputFilter.LengthFilter(maxLen))
            setTextColor(p.text)
            setHintTextColor(p.muted)
            textSize = 15f
            if (ltr) textDirection = View.TEXT_DIRECTION_LTR
            setPadding(ui.dp(14), ui.dp(10), ui.dp(14), ui.dp(10))
            minHeight = ui.dp(48)
            background = ui.rounded(p.surface2, 14, p.border, 1)
            layoutParams = ui.lp(top = topDp)
        }
        body.addView(e)
        return e
    }

    /**
     * The whole row is clickable, and a tap on it toggles the switch, so onChange fires for both
     * row taps and direct switch taps.
     */
    fun toggle(title: String, sub: String?, checked: Boolean, top: Int = 8, topDp: Int = top,
               onChange: (Boolean) -> Unit): AppDialog {
        val row = LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = ui.dp(56)
            setPadding(ui.dp(14), ui.dp(8), ui.dp(12), ui.dp(8))
            background = ui.ripple(ui.rounded(p.surface2, 14, p.border, 1), 14)
            isClickable = true
            isFocusable = true
            layoutParams = ui.lp(top = topDp)
        }
        val left = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
        left.addView(ui.text(title, 14f, p.text, bold = true))
        if (sub != null) left.addView(ui.text(sub, 12f, p.muted, top = 2))
        row.addView(left, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val sw = Switch(act).apply {
            // The state list is read in order, and the empty array matches any state, so it must
            // stay last as the unchecked fallback.
            thumbTintList = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                intArrayOf(p.accent, p.muted)
            )
            trackTintList = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                intArrayOf(withAlpha(p.accent, 0x66), p.border)
            )
            // Set before the listener is attached, so the initial value does not call onChange.
            isChecked = checked
            setOnCheckedChangeListener { _, v -> onChange(v) }
        }
        row.addView(sw, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { marginStart = ui.dp(10) })
        row.setOnClickListener { sw.toggle() }
        body.addView(row)
        return this
    }

    /**
     * The row at index marked gets a tinted fill, an accent border, a bold label and a check mark;
     * the default -1 marks no row.
     */
    fun items(labels: List<String>, marked: Int = -1, onPick: (Int) -> Unit): AppDialog {
        labels.forEachIndexed { i, label ->
            val sel = i == marked
            val row = LinearLayout(act).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = ui.dp(52)
                setPadding(ui.dp(14), ui.dp(6), ui.dp(14), ui.dp(6))
                background = ui.ripple(
                    ui.rounded(
                        if (sel) withAlpha(p.accent, 0x26) else p.surface2,
                        14, if (sel) p.accent else p.border, 1
                    ), 14
                )
                isClickable = true
                isFocusable = true
                // The first row gets an 8dp top margin and later rows 6dp.
                layoutParams = ui.lp(top = if (i == 0) 8 else 6)
            }
            row.addView(ui.text(label, 14f, p.text, bold = sel).apply {
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            })
            if (sel) row.addView(ui.text("✓", 16f, p.accent, bold = true).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            })
            // Closes the dialog, then calls onPick with the row index; these rows do not go
            // through tapOk.
            row.setOnClickListener { dialog?.dismiss(); onPick(i) }
            body.addView(row)
        }
        return this
    }

    /**
     * PRIMARY and DANGER get no border, while SECONDARY uses the surface2 fill with a border line.
     * DANGER text is a fixed near-black red on dark themes and white on light ones.
     */
    private fun styleButton(b: Btn): TextView {
        val (bg, fg, border) = when (b.kind) {
            Kind.PRIMARY -> Triple(p.accent, p.onAccent, 0)
            Kind.DANGER -> {
                val danger = p.danger
                Triple(danger, if (p.dark) 0xFF2A0A0A.toInt() else 0xFFFFFFFF.toInt(), 0)
            }
            Kind.SECONDARY -> Triple(p.surface2, p.text, p.border)
        }
        return ui.text(b.label, 15f, fg, bold = true, center = true).apply {
            gravity = Gravity.CENTER
            minHeight = ui.dp(48)
            setPadding(ui.dp(14), ui.dp(8), ui.dp(14), ui.dp(8))
            background = ui.ripple(
                ui.rounded(bg, 14, border, if (border != 0) 1 else 0), 14, 0x40000000
            )
            isClickable = true
            isFocusable = true
            setOnClickListener {
                // Only dismissing buttons are debounced
                if (!ui.tapOk() && b.dismiss) return@setOnClickListener
                // The dialog is dismissed before onClick runs, so onClick sees a dialog that is
                // already closing.
                if (b.dismiss) dialog?.dismiss()
                b.onClick?.invoke()
            }
        }
    }

    /**
     * Each call builds a new Dialog, and the dialog field keeps only the latest one.
     */
    fun show(): Dialog {
        val d = Dialog(act)
        d.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val card = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            // Children inherit RTL, so in horizontal rows the first child sits at the right edge,
            // and marginStart puts its gap on the right side.
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            background = ui.rounded(p.surface, 24, p.border, 1)
            setPadding(ui.dp(20), ui.dp(20), ui.dp(20), ui.dp(16))
        }

        titleText?.let {
            card.addView(ui.text(it, 18f, p.text, bold = true))
        }
        messageText?.let {
            card.addView(ui.text(it, 14f, p.muted, top = if (titleText != null) 8 else 0))
        }

        if (body.childCount > 0) {
            // For example, a 2000px-tall screen gives maxH = 1240px.
            val maxH = (act.resources.displayMetrics.heightPixels * 0.62f).toInt()
            val scroll = object : ScrollView(act) {
                override fun onMeasure(w: Int, h: Int) {
                    // The AT_MOST cap lets a short body wrap to its height and makes a taller body
                    // scroll inside maxH.
                    super.onMeasure(w, MeasureSpec.makeMeasureSpec(maxH, MeasureSpec.AT_MOST))
                }
            }.apply { isVerticalScrollBarEnabled = false }
            scroll.addView(body, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            card.addView(scroll, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = ui.dp(if (titleText != null || messageText != null) 6 else 0) })
        }

        if (buttons.isNotEmpty()) {
            val row = LinearLayout(act).apply {
                // One or two buttons share a row with equal weights; three or more are stacked
                // full width.
                orientation = if (buttons.size <= 2) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
                isBaselineAligned = false
            }
            buttons.forEachIndexed { i, b ->
                val lp = if (row.orientation == LinearLayout.HORIZONTAL)
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                else
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                // Every button after the first gets an 8dp gap, placed at its start in a row or on
                // top in a column.
                if (i > 0) {
                    if (row.orientation == LinearLayout.HORIZONTAL) lp.marginStart = ui.dp(8)
                    else lp.topMargin = ui.dp(8)
                }
                row.addView(styleButton(b), lp)
            }
            card.addView(row, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = ui.dp(16) })
        }

        d.setContentView(card)
        d.setCancelable(cancelable)
        // The same flag governs both the back key and taps outside the card.
        d.setCanceledOnTouchOutside(cancelable)
        // Runs on every kind of dismissal (buttons, item rows, back or outside tap). It removes
        // the dialog from AppUi.stack before calling onDismiss.
        d.setOnDismissListener {
            AppUi.stack.remove(d)
            onDismiss?.invoke()
        }

        d.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The width is 92% of the screen; for example, 1080px gives (1080 × 0.92).toInt() =
            // 993px.
            setLayout(
                (act.resources.displayMetrics.widthPixels * 0.92f).toInt(),
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setGravity(Gravity.CENTER)
            setDimAmount(0.6f)
            // The keyboard starts hidden, and the window resizes when the keyboard appears so
            // fields stay above it.
            setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            )
        }
        dialog = d
        // Added before show(); the dismiss listener above removes it.
        AppUi.stack.add(d)
        d.show()
        return d
    }

    /**
     * Replaces the top byte with alpha; for example, 0xFF3366CC with 0x26 becomes 0x263366CC.
     */
    private fun withAlpha(color: Int, alpha: Int): Int = (color and 0x00FFFFFF) or (alpha shl 24)
}
