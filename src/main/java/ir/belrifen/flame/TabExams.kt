/*
 * Builds the exams tab of MainActivity from the cached exam JSON and refreshes that cache.
 * renderExams draws the header, any error and either a status message or one examCard per exam.
 * Each card's action goes through startExam. loadExams fetches on a worker thread, saves only
 * parsable JSON, and clears the local session on an auth failure. It then sets examsLoading and
 * examsError back on the UI thread and re-renders, which is how fetched data reaches the screen.
 */
package ir.belrifen.flame

import android.os.SystemClock
import android.widget.LinearLayout

/** Exam card list — a native card per exam; starting one opens it inside the app. */
internal fun MainActivity.renderExams() {
    content += ui.text("آزمون‌ها", 24f, p.text, bold = true)
    content += ui.text(
        "آزمون‌های در دسترسِ تو. هر آزمون را بزن تا داخلِ اپ باز شود.",
        14f, p.muted, top = 4
    )
    // Null when there is no cache or the cache does not parse.
    val exams = Prefs.examsJson(this)?.let(Exams::parse)
    examsError?.let { msg ->
        content += ui.card(14).apply {
            addView(ui.text(msg, 14f, p.warn))
            // The error card stays even when a cached list exists; this extra line marks that list
            // as the saved one.
            if (exams != null) {
                addView(ui.text("آخرین فهرستِ ذخیره‌شده نشان داده می‌شود.", 13f, p.muted, top = 4))
            }
        }
    }
    if (exams == null) {
        if (examsLoading) {
            content += ui.text("در حال دریافتِ آزمون‌ها…", 15f, p.muted, center = true, top = 40)
        } else if (examsError == null) {
            content += ui.text("آزمونی در دسترس نیست.", 15f, p.muted, center = true, top = 40)
        }
    } else if (exams.isEmpty()) {
        content += ui.text(
            "فعلاً آزمونی برایت باز نیست. بعد از پیشرفت در دوره‌ها اینجا ظاهر می‌شود.",
            15f, p.muted, center = true, top = 40
        )
    } else {
        for (exam in exams) content += examCard(exam)
    }
    content += ui.linkButton(
        if (examsLoading) "در حال تازه‌سازی…" else "تازه‌سازیِ فهرست", top = 20
    ) {
        // A tap while a fetch is running does nothing, because loadExams returns early.
        loadExams(manual = true)
    }
}

/** One exam as a card, with its details and a state line or start button. */
internal fun MainActivity.examCard(e: Exam): LinearLayout = ui.card(12).apply {
    addView(ui.text(e.title, 17f, p.text, bold = true))
    addView(
        LinearLayout(this@examCard).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = ui.lp(top = 8)
            // Zero or negative values leave out their chip.
            if (e.questions > 0) addView(ui.chip(fa(e.questions) + " سؤال"))
            if (e.minutes > 0) addView(ui.chip(fa(e.minutes) + " دقیقه"))
            if (e.passing > 0) addView(ui.chip("قبولی " + fa(e.passing) + "٪"))
        }
    )
    when (e.state) {
        "passed" -> {
            // A negative bestPercent drops the score suffix.
            val best = if (e.bestPercent >= 0)
                " — نمره‌ی تو " + fa(e.bestPercent) + "٪" else ""
            addView(ui.text("قبول شدی ✓$best", 14f, p.success, bold = true, top = 10))
        }
        "waiting" -> addView(
            ui.text(
                "برای آزمونِ بعدی باید صبر کنی: " +
                    Exams.waitText(e.waitingUntilMs, System.currentTimeMillis()),
                14f, p.warn, top = 10
            )
        )
        "unavailable" -> addView(
            ui.text("این آزمون هنوز آماده نیست.", 14f, p.muted, top = 10)
        )
        else -> {
            // inProgress is checked first, so an exam that is in progress and has earlier attempts
            // shows the continue label.
            val label = when {
                e.inProgress -> "ادامه‌ی آزمون"
                e.attempts > 0 -> "آزمونِ دوباره"
                else -> "ورود به آزمون"
            }
            val hint = if (e.inProgress)
                "آزمونِ نیمه‌تمام داری؛ زمانش ادامه دارد" else null
            addView(ui.action(label, hint, primary = true, top = 12) { startExam(e) })
        }
    }
}

/** An exam in progress opens directly; a new one asks for confirmation first. */
internal fun MainActivity.startExam(e: Exam) {
    // This path skips the confirmation but opens the same "exam:" target as a confirmed start.
    if (e.inProgress) {
        openWeb("exam:${e.courseId}", e.title, persistent = true)
        return
    }
    AppUi.confirm(
        this,
        e.title,
        "با ورود، آزمون آماده‌ی شروع می‌شود و زمانش می‌دود.\n\n" +
            "در آزمون: عکس و ضبطِ صفحه کار نمی‌کند، خروج از اپ ثبت می‌شود و میکروفن و دوربین بسته است.",
        okLabel = "وارد می‌شوم"
    ) { openWeb("exam:${e.courseId}", e.title, persistent = true) }
}

/** Fetch the exam list in the background; the cached list stays on failure. */
internal fun MainActivity.loadExams(manual: Boolean = false) {
    val token = Prefs.token(this) ?: return
    // Only one fetch runs at a time; examsLoading is cleared only in the UI callback.
    if (examsLoading) return
    examsLoading = true
    examsAt = SystemClock.elapsedRealtime()
    // A background refresh over an existing cache does not redraw at the start.
    if (manual || Prefs.examsJson(this) == null) render()
    Thread {
        var error: String? = null
        var signedOut = false
        try {
            val json = Api.fetchExams(token)
            // Unparsable JSON is never saved, so the last good list survives.
            if (Exams.parse(json) != null) {
                Prefs.saveExamsJson(applicationContext, json)
            } else {
                error = "پاسخِ سرور قابل‌خواندن نبود."
            }
        } catch (_: Api.AuthException) {
            // An auth failure clears the stored prefs, Wallet and Agent, cancels Sync and
            // refreshes the widgets.
            Prefs.clear(applicationContext)
            Wallet.clear()
            Agent.clear()
            Sync.cancel(applicationContext)
            FlameWidget.refreshAll(applicationContext)
            signedOut = true
        } catch (e: Api.ApiException) {
            error = e.message
        } catch (_: Exception) {
            error = "اینترنت یا سرور در دسترس نبود."
        }
        runOnUiThread {
            // After the activity is destroyed, the flags are left unchanged.
            if (isDestroyed) return@runOnUiThread
            examsLoading = false
            examsError = error
            if (signedOut) {
                Snack.show(
                    this,
                    "از حساب در این گوشی خارج شدی (شاید با گوشیِ دیگری وارد شدی)؛ دوباره وارد شو.",
                    error = true
                )
            }
            // On other tabs the flags are still updated, but the view is only redrawn after a
            // sign-out.
            if (signedOut || tab == 1 || tab == 0) render()
        }
    }.start()
}
