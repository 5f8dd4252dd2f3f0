/*
 * Builds the flame tab and the study-plan screen of `MainActivity` by appending views to
 * `content`, along with helpers for the live wallpaper, home-screen widgets and the study-hour
 * reminder. Plan data is fetched by `loadPlan` through `apiTask` and stored as raw JSON under
 * "plan_json". `planData` re-parses that JSON on every render, so the screens always draw from the
 * cache and never directly from a response. The shared `Plan` object carries `loading`, `at`,
 * `error` and `replanning`; these block duplicate requests, throttle fetches and choose
 * in-progress labels. Async callbacks re-render only while `tab` is still 2, and `openPlan`
 * renders the cached state first and then asks for a fetch.
 */
package ir.belrifen.flame

import android.app.WallpaperManager
import android.appwidget.AppWidgetManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.content.res.ColorStateList
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.Switch

/** کارت قهرمانِ شعله با ارتفاعِ [heightDp]. */
fun MainActivity.flameHero(s: FlameState?, heightDp: Int): LinearLayout {
    val card = LinearLayout(this)
    card.background = ui.rounded(MainActivity.FLAME_BG, 24)
    // Clips the card's children to its outline, so the flame drawing follows the rounded
    // background's corners instead of spilling past them.
    card.clipToOutline = true
    val hero = FlameView(this)
    hero.state = s
    // The hero fills the card's width while its height comes from `heightDp` converted to pixels.
    card.addView(hero, LinearLayout.LayoutParams(MATCH_PARENT, ui.dp(heightDp)))
    card.layoutParams = ui.lp(0)
    return card
}

/** کاشیِ آمار: عددی درشت با زیرنویسی کوتاه. */
fun MainActivity.statTile(value: String, caption: String): LinearLayout {
    val tile = LinearLayout(this)
    tile.orientation = LinearLayout.VERTICAL
    tile.gravity = Gravity.CENTER
    tile.background = ui.rounded(p.surface, 18, p.border, 1)
    tile.setPadding(ui.dp(8), ui.dp(14), ui.dp(8), ui.dp(14))
    tile.addView(ui.text(value, 26f, p.accent, true, true))
    tile.addView(ui.text(caption, 13f, p.muted, false, true, 2))
    return tile
}

/** داده‌ی برنامه را از کَش می‌خواند. */
fun MainActivity.planData(): PlanData? =
    Plan.parse(Prefs.of(this).getString("plan_json", null))

/** برنامه را از سرور می‌گیرد؛ بی [force]، تا یک دقیقه پس از آخرین دریافت دوباره نمی‌گیرد. */
fun MainActivity.loadPlan(force: Boolean) {
    // Returns silently while a fetch is in flight or when the device is not paired; nothing is
    // queued for later.
    if (Plan.loading || !Prefs.isPaired(this)) return
    val now = SystemClock.elapsedRealtime()
    // The throttle uses the monotonic `elapsedRealtime`, and `Plan.at` of 0 means no successful
    // fetch yet. Example: last success at 100 000 ms and now 130 000 ms gives 30 000 < 60 000, so
    // the call returns unless `force` is true.
    if (!force && Plan.at != 0L && now - Plan.at < 60_000) return
    // Set before the async call, so a second call arriving before the response stops at the first
    // guard.
    Plan.loading = true
    apiTask({ tok -> Api.fetchPlan(tok) }) { resp, err ->
        Plan.loading = false
        // A response is saved only if it parses, so a bad or empty reply never overwrites the
        // cached plan. `Plan.at` also moves only on success, which means failures are never
        // throttled.
        if (Plan.parse(resp) != null) {
            Prefs.of(this).edit().putString("plan_json", resp).apply()
            // ویجت‌ها را تازه کن تا «کارِ امروز» روی صفحه‌ی اصلی به‌روز باشد
            TodayWidget.refreshAll(applicationContext)
            Plan.at = SystemClock.elapsedRealtime()
            Plan.error = null
        } else {
            // A server error message is preferred; otherwise a generic "plan did not arrive" text
            // is stored for `renderPlan` to show.
            Plan.error = err ?: "برنامه نیامد."
        }
        // Redraws only while the plan tab is still current, so a late response does not rebuild
        // another tab.
        if (tab == 2) render()
    }
}

/** یک کارِ برنامه؛ لمسِ ردیف نشانیِ کار را باز می‌کند. */
private fun MainActivity.planRow(it: PlanItem, late: Boolean, top: Int): LinearLayout {
    val row = LinearLayout(this)
    row.orientation = LinearLayout.HORIZONTAL
    row.gravity = Gravity.CENTER_VERTICAL
    row.minimumHeight = ui.dp(60)
    row.setPadding(ui.dp(12), ui.dp(10), ui.dp(12), ui.dp(10))
    // A ripple is layered over the rounded bordered surface, so taps give feedback inside the same
    // 16dp corners.
    row.background = ui.ripple(ui.rounded(p.surface, 16, p.border, 1), 16)
    row.layoutParams = ui.lp(top)
    row.isClickable = true
    row.isFocusable = true

    // تیک: ردیفِ «انجام‌شده» چکی به رنگِ موفقیت دارد.
    val tick = ui.text(if (it.done) "✓" else "", 15f, p.onAccent, true, true).apply {
        gravity = Gravity.CENTER
        background = if (it.done) ui.rounded(p.success, 99)
                     else ui.rounded(0, 99, if (late) p.warn else p.muted, 2)
    }
    row.addView(tick, LinearLayout.LayoutParams(ui.dp(28), ui.dp(28)))

    val col = LinearLayout(this)
    col.orientation = LinearLayout.VERTICAL
    // The title is bold only while the item is undone; finished items are also greyed.
    col.addView(ui.text(it.title, 15f, if (it.done) p.muted else p.text,
        !it.done).apply {
        maxLines = 2
        ellipsize = TextUtils.TruncateAt.END
    })
    // The subtitle joins up to three parts with " · ": the course, the due label (late rows only)
    // and the minutes (only when positive and undone). A late undone item with a course and 20
    // minutes shows course · due label · fa(20) minutes.
    val sub = ArrayList<String>()
    if (it.course.isNotEmpty()) sub.add(it.course)
    if (late && it.dueLabel.isNotEmpty()) sub.add("موعد ${it.dueLabel}")
    if (it.minutes > 0 && !it.done) sub.add(fa(it.minutes) + " دقیقه")
    if (sub.isNotEmpty()) col.addView(ui.text(sub.joinToString(" · "), 12f,
        if (late) p.warn else p.muted, false, false, 2).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
    // Zero width with weight 1 lets the text column take the remaining space, which keeps the
    // arrow pinned at the row's end.
    row.addView(col, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply {
        marginStart = ui.dp(12) })

    // The arrow appears only for items that have a target, which matches the click handler's two
    // cases.
    if (it.target.isNotEmpty()) {
        row.addView(ui.text("‹", 22f, p.muted).apply {
            layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        })
    }
    // Screen readers hear a "done" prefix before the title on finished items.
    row.contentDescription = (if (it.done) "انجام‌شده، " else "") + it.title
    // The view parameter is named `_` so that `it` inside the listener still refers to the
    // `PlanItem`.
    row.setOnClickListener { _ ->
        if (!ui.tapOk()) return@setOnClickListener
        if (it.target.isEmpty()) Snack.show(this, "این کار نشانیِ مشخصی ندارد.")
        else openWeb(it.target, it.title, false)
    }
    return row
}

/** نوارِ هفته: هر روز یک خانه؛ امروز جداست و روزِ گذشته‌ی ناتمام رنگِ هشدار می‌گیرد. */
private fun MainActivity.weekStrip(week: List<PlanDay>): LinearLayout {
    val row = LinearLayout(this)
    row.orientation = LinearLayout.HORIZONTAL
    row.layoutParams = ui.lp(10)
    for ((i, d) in week.withIndex()) {
        val cell = LinearLayout(this)
        cell.orientation = LinearLayout.VERTICAL
        cell.gravity = Gravity.CENTER
        cell.setPadding(0, ui.dp(8), 0, ui.dp(8))
        // Requiring `total > 0` keeps days with no tasks from counting as finished.
        val finished = d.total > 0 && d.done >= d.total
        // Today gets the second surface colour and a 2dp accent border; other days get a 1dp plain
        // border.
        cell.background = ui.rounded(if (d.today) p.surface2 else p.surface, 12,
            if (d.today) p.accent else p.border, if (d.today) 2 else 1)
        // نام روز به همان یک حرف؛ امروز با رنگِ تأکید نشانده می‌شود
        cell.addView(ui.text(d.label.take(1), 12f,
            if (d.today) p.accent else p.muted, true, true))
        // Branch order matters. A rest day with no tasks shows "–", any other empty day shows "·",
        // and a completed day shows "✓". Otherwise the counts show, so 2 of 5 done gives
        // fa(2)/fa(5), and a rest day that still has tasks also falls through to counts.
        val mark = when {
            d.rest && d.total == 0 -> "–"
            d.total == 0 -> "·"
            finished -> "✓"
            else -> fa(d.done) + "/" + fa(d.total)
        }
        // A past day with unfinished tasks turns warn-coloured. A past day with no tasks keeps the
        // normal text colour, because the `total > 0` check fails.
        val markColor = when {
            finished -> p.success
            d.past && d.total > 0 -> p.warn
            else -> p.text
        }
        cell.addView(ui.text(mark, 13f, markColor, true, true, 4))
        // The spoken description says "rest" only when the visible mark is "–"; every other case
        // reads as done out of total tasks.
        cell.contentDescription = d.label + " " + d.date + "، " +
            (if (d.rest && d.total == 0) "استراحت" else fa(d.done) + " از " +
            fa(d.total) + " کار")
        // Cells share the width equally, and the 4dp gap goes only between cells, not before the
        // first one.
        row.addView(cell, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply {
            if (i > 0) marginStart = ui.dp(4) })
    }
    return row
}

/** صفحه‌ی برنامه را باز می‌کند و برنامه را می‌گیرد. */
fun MainActivity.openPlan() {
    // Switches to the plan sub-screen and draws it from the cache first. `loadPlan(false)` may
    // then be skipped by the one-minute throttle.
    tab = 2
    sub = "plan"
    render()
    loadPlan(false)
}

/** پس از تأیید، از سرور می‌خواهد برنامه را از امروز دوباره بچیند. */
private fun MainActivity.confirmReplan() {
    AppUi.confirm(this,
        "چیدنِ دوباره‌ی برنامه",
        "کارهای عقب‌افتاده از امروز به بعد پخش می‌شوند و برنامه از نو شروع می‌شود.",
        "از امروز بچین") {
        // Checked inside the confirm callback, so pressing the action again during a replan does
        // nothing after the dialog is accepted.
        if (Plan.replanning) return@confirm
        Plan.replanning = true
        // Re-renders so the replan action's label changes to its in-progress text.
        render()
        apiTask({ tok -> Api.replan(tok) }) { resp, err ->
            Plan.replanning = false
            // Any non-null response counts as success here, unlike `loadPlan`, which requires the
            // response to parse.
            if (resp != null) {
                Snack.show(this, "برنامه از امروز دوباره چیده شد.")
                // After replanning, a sync is requested and the plan is force-fetched, bypassing
                // the one-minute throttle because the server-side plan has changed.
                Sync.now(this)
                loadPlan(true)
            } else Snack.show(this, err ?: "انجام نشد.", true)
            if (tab == 2) render()
        }
    }
}

/**
 * Draws the plan screen only from the cached plan plus the `Plan` flags. Each section is added
 * only when it has data, and the method returns early when there is no plan or the user is not
 * enrolled.
 */
fun MainActivity.renderPlan() {
    // Clearing `sub` before `render()` sends the user back to the flame view of the same tab.
    content.addView(ui.linkButton("‹ بازگشت به شعله", 0) { sub = ""; render() })
    content.addView(ui.text("برنامه‌ی مطالعه", 24f, p.text, true))

    val pl = planData()
    // خطا هشدار می‌دهد؛ اگر برنامه‌ی ذخیره‌شده‌ای هست، همان نشان داده می‌شود.
    if (Plan.error != null) {
        val warn = ui.card(12)
        warn.addView(ui.text(Plan.error!!, 14f, p.warn))
        if (pl != null) warn.addView(ui.text("آخرین برنامه‌ی دریافت‌شده نشان داده می‌شود.", 13f,
            p.muted, false, false, 4))
        content.addView(warn)
    }

    // With no cached plan, the screen shows either a loading line or a failure line with a
    // forced-retry link, and nothing else.
    if (pl == null) {
        content.addView(ui.text(if (Plan.loading) "در حال دریافتِ برنامه…" else "برنامه نیامد.",
            15f, p.muted, false, true, 40))
        if (!Plan.loading) content.addView(ui.linkButton("تلاشِ دوباره", 8) { loadPlan(true) })
        return
    }

    // Not enrolled: shows only a card that leads to the courses screen.
    if (!pl.enrolled) {
        val c = ui.card(16)
        c.addView(ui.text("هنوز برنامه‌ای نداری", 16f, p.text, true, true))
        c.addView(ui.text("با شروعِ اولین دوره از زبانه‌ی «یادگیری»، برنامه‌ات خودکار ساخته می‌شود.",
            13f, p.muted, false, true, 4))
        c.addView(ui.action("دوره‌ها و مسیرهای من", null, primary = true, topDp = 14) { openCourses() })
        content.addView(c)
        return
    }

    // سرِ تقویم: کدام هفته‌ای و چند روزِ پیاپی.
    content.addView(ui.text(
        "هفته‌ی " + fa(pl.weekNo) +
        if (pl.streak > 0) " · " + fa(pl.streak) + " روزِ پیاپی" else "",
        13f, p.muted, false, false, 2))

    // The goal card appears only when a goal text exists; its note line is optional within it.
    if (pl.weekGoal.isNotEmpty()) {
        val g = ui.card(12)
        g.addView(ui.text("هدفِ این هفته", 12f, p.muted, true))
        g.addView(ui.text(pl.weekGoal, 15f, p.text, true, false, 2))
        if (pl.weekGoalNote.isNotEmpty()) g.addView(ui.text(pl.weekGoalNote, 13f, p.muted, false, false, 4))
        content.addView(g)
    }
    if (pl.week.isNotEmpty()) content.addView(weekStrip(pl.week))

    // ===== امروز =====
    content.addView(sectionHeader("امروز" + if (pl.minutesToday > 0)
        " · حدودِ " + fa(pl.minutesToday) + " دقیقه" else ""))
    if (pl.today.isEmpty()) {
        // `== true` also covers the case where no day is flagged as today, which then reads as "no
        // tasks" rather than a rest day.
        val isRest = pl.week.find { it.today }?.rest == true
        content.addView(ui.text(
            if (isRest) "امروز روزِ استراحت است."
            else "امروز کاری در برنامه نیست.",
            14f, p.muted))
    }
    // The first row has no top margin and later rows get 8dp.
    pl.today.forEachIndexed { i, it -> content.addView(planRow(it, late = false, top = if (i == 0) 0 else 8)) }

    // ===== جامانده‌ها =====
    if (pl.overdue.isNotEmpty()) {
        // The header count includes hidden items. Example: 5 listed overdue rows plus
        // `overdueMore` of 12 gives 17.
        val total = pl.overdue.size + pl.overdueMore
        content.addView(sectionHeader("جامانده‌ها (" + fa(total) + ")"))
        content.addView(ui.text(
            "اشکالی ندارد؛ یکی‌یکی جلو برو یا برنامه را از امروز دوباره بچین.",
            13f, p.muted))
        pl.overdue.forEach { content.addView(planRow(it, late = true, top = 8)) }
        if (pl.overdueMore > 0) content.addView(ui.text(
            "و " + fa(pl.overdueMore) + " کارِ دیگر", 12f, p.muted, false, false, 6))
        // The label reflects `Plan.replanning`, which `confirmReplan` sets and then refreshes with
        // `render()`.
        content.addView(ui.action(if (Plan.replanning) "در حال چیدن…" else "برنامه را از امروز بچین",
            "کارهای جامانده روی روزهای آینده پخش می‌شوند",
            primary = false, topDp = 12) { confirmReplan() })
    }

    // ===== بقیه‌ی هفته =====
    val rest = pl.week.filter { !it.today && !it.past && it.items.isNotEmpty() }
    // `rest` holds only upcoming days with items, since today and past days are filtered out.
    if (rest.isNotEmpty()) {
        content.addView(sectionHeader("ادامه‌ی هفته"))
        rest.forEach { d ->
            content.addView(ui.text(d.label + " " + d.date, 13f, p.text, true, false, 8))
            d.items.forEach { content.addView(planRow(it, false, top = 6)) }
        }
    }

    // ===== ماه =====
    if (pl.monthTotal > 0) {
        // This section sits under the `monthTotal > 0` check, which keeps the division on the next
        // line from dividing by zero.
        content.addView(sectionHeader("این ماه"))
        val mb = ProgressBarView(this, p.border, p.accent)
        // Example: 6 done of 20 gives a fraction of 0.3.
        mb.frac = pl.monthDone.toFloat() / pl.monthTotal
        content.addView(mb, ui.lp(0, -1, ui.dp(6)))
        content.addView(ui.text(fa(pl.monthDone) + " از " +
            fa(pl.monthTotal) + " کار", 12f, p.muted, false, false, 6))
    }

    // The refresh link always forces a fetch; its label shows whether one is already running.
    content.addView(ui.linkButton(if (Plan.loading) "در حال تازه‌سازی…" else "تازه‌سازی", 12) { loadPlan(true) })
}

/** زبانه‌ی «شعله». */
fun MainActivity.renderFlame() {
    // `s` is the cached flame state and `pl` the cached plan; either can be null before the first
    // sync.
    val s = Prefs.state(this)
    val pl = planData()
    content.addView(flameHero(s, 220))

    // The user counts as enrolled if either source says so, so the stats show even when only one
    // cache has arrived.
    val enrolled = (s != null && s.enrolled) || (pl != null && pl.enrolled)
    // The intro is chosen in this order: no data at all, then not enrolled, then a non-empty state
    // message, then the plan's message (null becomes "").
    val intro = when {
        s == null && pl == null -> "در انتظارِ اولین همگام‌سازی… (به اینترنت نیاز دارد)"
        !enrolled -> "با خواندنِ اولین فصل، شعله‌ات روشن می‌شود."
        s != null && s.message.isNotEmpty() -> s.message
        pl != null -> pl.message ?: ""
        else -> ""
    }
    content.addView(ui.text("شعله‌ی یادگیری", 22f, p.text, true, true, 12))
    if (intro.isNotEmpty()) content.addView(
        ui.text(intro, 14f, p.muted, false, true, 4))

    if (enrolled) {
        val row = LinearLayout(this)
        row.orientation = LinearLayout.HORIZONTAL
        row.layoutParams = ui.lp(16)
        val cells = ArrayList<LinearLayout>()
        // The streak prefers the flame state, falls back to the plan, then to 0.
        val streak = s?.streak ?: pl?.streak ?: 0
        cells.add(statTile(fa(streak), "روزِ پیاپی"))
        // تعداد کارِ امروز از برنامه، و اگر هنوز دریافت نشده از کشِ شعله.
        val todayTotal = pl?.today?.size ?: s?.todayTotal ?: 0
        val todayDone = pl?.today?.count { it.done } ?: s?.todayDone ?: 0
        // With no tasks today, an idle-days tile appears instead, but only when the state reports
        // idle days.
        if (todayTotal > 0) cells.add(statTile(fa(todayDone) + "/" +
            fa(todayTotal), "کارهای امروز"))
        else if (s != null && s.idleDays > 0) cells.add(
            statTile(fa(s.idleDays), "روز بدونِ مطالعه"))
        // Tiles share the row equally, with a 12dp gap before every tile except the first.
        cells.forEachIndexed { i, c ->
            row.addView(c, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply {
                if (i > 0) marginStart = ui.dp(12) }) }
        content.addView(row)
    }

    // کارتِ مرور
    reviewCard()

    // Only the first four of today's tasks appear here. The full-plan link shows the overdue
    // count, listed plus hidden, when there is one.
    if (pl?.enrolled == true) {
        content.addView(sectionHeader("امروز"))
        if (pl.today.isEmpty()) content.addView(ui.text(
            if (pl.week.find { it.today }?.rest == true)
                "امروز روزِ استراحت است؛ شعله‌ات خاموش نمی‌شود."
            else "امروز کاری در برنامه نیست.",
            14f, p.muted))
        pl.today.take(4).forEachIndexed { i, it -> content.addView(planRow(it, late = false, top = if (i == 0) 0 else 8)) }
        val more = pl.overdue.size + pl.overdueMore
        content.addView(optionRow(Icon.CALENDAR, "برنامه‌ی کامل",
            if (more > 0) fa(more) + " کارِ جامانده · هفته و ماه" else "هفته، ماه و هدف‌ها",
            primary = true, topDp = 10) { openPlan() })
    } else if (pl == null) {
        // With no cached plan, the link opens the plan screen, which triggers the first fetch.
        content.addView(optionRow(Icon.CALENDAR, "برنامه‌ی مطالعه",
            if (Plan.loading) "در حال دریافت…" else "کارهای امروز و هفته",
            primary = true, topDp = 16) { openPlan() })
    } else {
        // Reached when a plan exists but reports no enrollment.
        content.addView(ui.action("شروع از دوره‌ها",
            "اولین فصل را بخوان تا برنامه‌ات ساخته شود", primary = true, topDp = 16) { openCourses() })
    }
    // Opens the "next" target in the in-app web view.
    if (enrolled) content.addView(
        ui.action("ادامه‌ی مطالعه", "مستقیم به موردِ بعدیِ برنامه‌ات می‌روی", primary = true, topDp = 14) {
            openWeb("next", "ادامه‌ی مطالعه", false) })

    // ردیفِ لیگ
    leagueRow()

    // تصویرِ آماده‌ی شعله برای هم‌رسانی
    val streak = s?.streak ?: pl?.streak ?: 0
    // Sharing is offered only when enrolled with a positive streak; the streak is computed the
    // same way as for the stat tile.
    if (enrolled && streak > 0) content.addView(
        optionRow(Icon.SOCIAL, "نشان‌دادنِ شعله به دوستان",
            "یک تصویرِ آماده از " + fa(streak) + " روزِ پیاپی‌ات", primary = true) {
            shareCard("شعله‌ی یادگیریِ من",
                fa(streak) + " روزِ پیاپی",
                "هر روز کمی برنامه‌نویسی در کدستان", s) })

    content.addView(sectionHeader("شعله روی گوشی"))

    // والپیپرِ زنده‌ی شعله
    val wpActive = wallpaperActive()
    // `wallpaperActive()` is checked at render time, so the label updates only on the next render.
    content.addView(optionRow(Icon.PHONE,
        if (wpActive) "والپیپرِ شعله فعال است" else "والپیپرِ شعله",
        if (wpActive) "برای تغییر یا تنظیمِ دوباره بزن" else "شعله پشتِ صفحه‌ی گوشی‌ات می‌سوزد",
        primary = true, topDp = 0) { openWallpaperPicker() })

    // ویجت‌های صفحه‌ی اصلی
    content.addView(optionRow(Icon.WIDGET, "ویجتِ شعله",
        "شعله و روزهای پیاپی روی صفحه‌ی اصلی",
        primary = true) { pinWidget() })
    // Each widget row asks the launcher to pin its own provider and falls back to a hint.
    content.addView(optionRow(Icon.WIDGET, "ویجتِ «کارِ امروز»",
        "کارِ بعدیِ برنامه روی صفحه‌ی اصلی",
        primary = true) { pinTodayWidget() })

    // ساعتِ مطالعه
    content.addView(optionRow(Icon.BELL, "ساعتِ مطالعه",
        StudyReminder.label(this) + " · اگر آن روز نخوانده باشی یادآور می‌آید",
        primary = true) { chooseStudyHour() })

    // یادآورِ ملایم: کلیدِ روشن و خاموش؛ لمسِ کلِ ردیف هم کلید را می‌زند.
    val nudgeRow = ui.card(8)
    // `ui.card` is turned into a horizontal row so the text column and the switch sit side by
    // side.
    nudgeRow.orientation = LinearLayout.HORIZONTAL
    nudgeRow.gravity = Gravity.CENTER_VERTICAL
    nudgeRow.minimumHeight = ui.dp(64)
    nudgeRow.isClickable = true
    nudgeRow.isFocusable = true
    val txt = LinearLayout(this)
    txt.orientation = LinearLayout.VERTICAL
    txt.addView(ui.text("یادآورِ ملایم", 15f, p.text, true))
    txt.addView(ui.text("حداکثر روزی یک‌بار، فقط وقتی شعله رو به خاموشی است", 12f,
        p.muted, false, false, 2))
    nudgeRow.addView(txt, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
    val sw = Switch(this)
    // The first matching state wins, so `state_checked` must come before the empty catch-all set.
    val swStates = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
    sw.thumbTintList = ColorStateList(swStates, intArrayOf(p.accent, p.muted))
    // `and` binds first and then `or` adds the alpha: an accent of 0xFF3366CC becomes 0x663366CC,
    // the same colour at about 40% opacity.
    sw.trackTintList = ColorStateList(swStates, intArrayOf(p.accent and 0x00FFFFFF or 0x66000000, p.border))
    // Setting the value before the listener is attached keeps the initial state from being written
    // back to prefs.
    sw.isChecked = Prefs.nudgesOn(this)
    sw.setOnCheckedChangeListener { _, on -> Prefs.setNudgesOn(this, on) }
    sw.contentDescription = "یادآورِ ملایم"
    nudgeRow.addView(sw, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = ui.dp(12) })
    // Tapping anywhere on the row toggles the switch, which fires the listener and saves the new
    // value.
    nudgeRow.setOnClickListener { sw.toggle() }
    content.addView(nudgeRow)

    // همگام‌سازیِ دستی
    content.addView(ui.linkButton("همگام‌سازیِ الان", 8) {
        // Both requests start at once; the snackbar appears right away and does not wait for
        // either to finish.
        Sync.now(this); loadPlan(true)
        Snack.show(this, "درخواست ثبت شد؛ با اینترنت انجام می‌شود.") })
}

// ====================================================================
//  والپیپر
// ====================================================================

/** شعله الان پشتِ صفحه‌ی گوشی می‌سوزد یا نه. */
fun MainActivity.wallpaperActive(): Boolean = try {
    // Compares the active live wallpaper's class with the flame service. A static wallpaper has
    // null info, and any exception also gives false.
    WallpaperManager.getInstance(this).wallpaperInfo?.component?.className ==
        FlameWallpaperService::class.java.name
} catch (_: Exception) { false }

/**
 * انتخابگرِ والپیپرِ زنده را با والپیپرِ شعله باز می‌کند؛ اگر نشد، فهرستِ
 * والپیپرهای زنده را، و اگر آن هم نشد، راهنمای کوتاه نشان می‌دهد.
 */
fun MainActivity.openWallpaperPicker() {
    // First tries the system picker with the flame component preselected, then the generic
    // live-wallpaper chooser, then shows a text hint.
    val who = ComponentName(this, FlameWallpaperService::class.java)
    val direct = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
        .putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, who)
    try {
        startActivity(direct)
    } catch (_: ActivityNotFoundException) {
        try {
            startActivity(Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER))
        } catch (_: ActivityNotFoundException) {
            Snack.show(this, "از تنظیمات گوشی، والپیپر زنده را انتخاب کن.", true)
        }
    }
}

// ====================================================================
//  یادآورِ مطالعه
// ====================================================================

/** ساعتِ یادآورِ مطالعه را از فهرست انتخاب می‌کند. */
fun MainActivity.chooseStudyHour() {
    // Off is stored as -1 and appended to both parallel lists, so the same index selects a label
    // and its hour.
    val hours = StudyReminder.CHOICES.map { it.first } + listOf(-1)
    val labels = StudyReminder.CHOICES.map { it.second } + listOf("خاموش")
    // `indexOf` gives -1 when the stored hour matches no entry.
    AppDialog(this).title("ساعتِ مطالعه")
        .items(labels, hours.indexOf(StudyReminder.hour(this))) { i ->
            StudyReminder.set(this, hours[i])
            // برای یادآور، اجازه‌ی اعلان را یک‌بار بخواه.
            if (hours[i] >= 0) askNotificationsOnce()
            // Re-renders so the reminder row shows the new label from `StudyReminder.label`.
            render() }
        .button("بستن", AppDialog.Kind.SECONDARY).show()
}

// ====================================================================
//  ویجتِ خانه
// ====================================================================

/** ویجتِ «کارِ امروز» را از خودِ اپ می‌چسباند؛ اگر لانچر نگذاشت، راهنمای کوتاه. */
fun MainActivity.pinTodayWidget() {
    // `&&` short-circuits, so a pin request is made only when the launcher supports it. Any
    // exception counts as failure and leads to the manual hint.
    val mgr = AppWidgetManager.getInstance(this)
    val ok = try {
        mgr.isRequestPinAppWidgetSupported &&
            mgr.requestPinAppWidget(ComponentName(this, TodayWidget::class.java), null, null)
    } catch (_: Exception) { false }
    if (!ok) Snack.show(this,
        "روی صفحه‌ی اصلی نگه دار ⇠ «ویجت‌ها» ⇠ کارِ امروز.", true)
}

/** ویجتِ خانه را از خودِ اپ می‌چسباند؛ اگر لانچر نگذاشت، راهنمای کوتاه. */
fun MainActivity.pinWidget() {
    // Same flow as `pinTodayWidget`, but for the flame widget provider.
    val mgr = AppWidgetManager.getInstance(this)
    val ok = try {
        mgr.isRequestPinAppWidgetSupported &&
            mgr.requestPinAppWidget(ComponentName(this, FlameWidget::class.java), null, null)
    } catch (_: Exception) { false }
    if (!ok) Snack.show(this,
        "روی صفحه‌ی اصلی نگه دار ⇠ «ویجت‌ها» ⇠ شعله‌ی کدستان.", true)
}

/** داده‌های زبانه‌ی «رشد»: مرور و لیگ را می‌گیرد. */
fun MainActivity.loadGrow() {
    // Both loads are non-forced.
    loadReview(false)
    loadLeague(false)
}
