/*
 * Draws MainActivity's first-run screens into its content container: a paged welcome shown before
 * pairing, then a walkthrough of numbered steps for a paired user. Progress is kept in two places.
 * Preference keys (intro_seen, onboard, onboard_path, onboard_nocourses) survive restarts. Fields
 * on Onboard hold the current intro page and the state of in-flight fetches. Each button updates
 * that state and then calls render() to redraw. The two network loads guard themselves with
 * loading flags, so renders made while a fetch runs start no second request, and a returning fetch
 * redraws only while the walkthrough is still visible.
 */
package ir.belrifen.flame

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

// One-time welcome & onboarding overlay (renderIntro/renderOnboard) — a part of MainActivity.

/** Whether the one-time welcome screen should show: on the home root before
 *  pairing, with no room active, unless it was already seen. */
fun MainActivity.introVisible(): Boolean =
    !solo && !Prefs.isPaired(this) && tab == 0 && sub.isEmpty() &&
        !RoomManager.active && !Prefs.of(this).getBoolean("intro_seen", false)

/**
 * Once intro_seen is true, introVisible stays false for good; introPage is also reset to 0.
 */
private fun MainActivity.closeIntro() {
    Prefs.of(this).edit().putBoolean("intro_seen", true).apply()
    Onboard.introPage = 0
}

/** Welcome/intro screen: a few pages describing the app, then register/login;
 *  joining a session by link as a guest is always offered. */
fun MainActivity.renderIntro() {
    data class Pg(val icon: Icon, val title: String, val text: String)
    val pages = listOf(
        Pg(Icon.LEARN, "روزی چند دقیقه یاد بگیر",
            "دوره‌های برنامه‌نویسی و هوش مصنوعیِ آکادمی نمونه، فصل‌به‌فصل و با تمرین، همیشه همراهت."),
        Pg(Icon.FLAME, "شعله‌ات را روشن نگه دار",
            "هر روز که می‌خوانی شعله‌ات بزرگ‌تر می‌شود. برنامه‌ی مطالعه و یادآور کمک می‌کنند عادتش بماند."),
        Pg(Icon.EXAMS, "آزمون بده و گواهی بگیر",
            "بعد از هر دوره آزمون بده، پیشرفتت را ببین و در کلاس‌های آنلاین و گفتمان با بقیه همراه شو.")
    )
    // Clamps the stored page so an out-of-range value still picks a real page; with three pages, 5
    // becomes 2 and -1 becomes 0.
    val i = Onboard.introPage.coerceIn(0, pages.size - 1)
    val pg = pages[i]

    // The page card.
    content.addView(LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        background = ui.rounded(p.surface, 24, p.border, 1)
        setPadding(ui.dp(22), ui.dp(36), ui.dp(22), ui.dp(30))
        layoutParams = ui.lp(24)
        addView(IconView(this@renderIntro, pg.icon, p.accent),
            LinearLayout.LayoutParams(ui.dp(84), ui.dp(84)))
        addView(ui.text(pg.title, 22f, p.text, true, true, 22))
        addView(ui.text(pg.text, 15f, p.muted, center = true, top = 10).apply {
            setLineSpacing(0f, 1.5f)
        })
    })
    // Dot indicators.
    content.addView(LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER
        layoutParams = ui.lp(16)
        for (k in pages.indices) {
            addView(View(this@renderIntro).apply {
                // The current page's dot is 22dp wide in the accent colour and the others are 8dp
                // in the border colour; the radius of 99 rounds each into a pill or a circle.
                background = ui.rounded(if (k == i) p.accent else p.border, 99)
            }, LinearLayout.LayoutParams(ui.dp(if (k == i) 22 else 8), ui.dp(8))
                .apply { marginStart = ui.dp(3); marginEnd = ui.dp(3) })
        }
    })

    // Navigation: more pages ahead → next; last page → register/login or just look around.
    if (i < pages.size - 1) {
        // Only moves the in-memory page forward; intro_seen stays unset, so the welcome keeps
        // showing after the redraw.
        content.addView(ui.action("بعدی", null, primary = true, top = 22) {
            Onboard.introPage = i + 1
            render()
        })
        content.addView(ui.linkButton("رد کردن", top = 4) {
            closeIntro()
            render()
        })
    } else {
        // On the last page, both choices mark the welcome as seen; this one also calls goConnect
        // after the redraw.
        content.addView(ui.action("ثبت‌نام یا ورود", null, primary = true, top = 22) {
            closeIntro()
            render()
            goConnect()
        })
        content.addView(ui.linkButton("اول نگاهی بیندازم", top = 4) {
            closeIntro()
            render()
        })
    }
    // Guest room join — always available.
    content.addView(ui.linkButton("ورود به جلسه با لینک (مهمان)", top = 0) {
        closeIntro()
        render()
        askGuestLink()
    })
}

// === First-run onboarding ===
/** Onboarding step shown to a paired user (kept in prefs). 0 = done. */
fun MainActivity.onboardStep(): Int =
    if (Prefs.isPaired(this)) Prefs.of(this).getInt("onboard", 0) else 0

/**
 * onboardStep returns 0 for an unpaired user, so only paired users on the home root, with no
 * sub-screen and no active room, see the walkthrough.
 */
fun MainActivity.onboardVisible(): Boolean =
    !solo && onboardStep() > 0 && tab == 0 && sub.isEmpty() && !RoomManager.active

/**
 * SharedPreferences updates its in-memory values on apply(), so the render() that follows already
 * reads the new step.
 */
private fun MainActivity.setOnboard(step: Int) {
    Prefs.of(this).edit().putInt("onboard", step).apply()
    render()
}

/** Header of onboarding steps 1–3: "Step N of 3", a title and a short explanation. */
private fun MainActivity.stepHead(n: Int, title: String, desc: String) {
    content.addView(ui.text("گامِ ${fa(n)} از ۳", 12f, p.accent, true, top = 12))
    content.addView(ui.text(title, 23f, p.text, true, top = 4))
    content.addView(ui.text(desc, 14f, p.muted, top = 6).apply { setLineSpacing(0f, 1.4f) }
    )
}

/** Fetches the course list once; if none comes back, onboarding goes on without it. */
private fun MainActivity.loadOnboardCourses() {
    // Stops repeat renders of step 1 from starting a second fetch while one is running.
    if (Onboard.coursesLoading) return
    Onboard.coursesLoading = true
    apiTask({ Api.fetchCourses(it) }) { body, _ ->
        Onboard.coursesLoading = false
        // A null or unparseable body sets onboard_nocourses, so step 1 stops waiting: with no
        // course list, its path list is empty and it skips ahead to step 2 with path 0.
        if (MyCourses.parse(body) != null) {
            Prefs.saveCoursesJson(applicationContext, body!!)
        } else {
            Prefs.of(this).edit().putBoolean("onboard_nocourses", true).apply()
        }
        // Redraws only if the walkthrough is still what the home screen would show.
        if (onboardVisible()) render()
    }
}

/** Course to start with on step 3: the first open, unfinished course of the
 *  chosen path, else of any path, else the first open other course; 0 if none. */
private fun MainActivity.onboardCourse(): Int {
    // With no cached course list this returns 0, and step 3 then falls back to the generic "next"
    // target.
    val me = MyCourses.parse(Prefs.coursesJson(this)) ?: return 0
    // Chosen path (step 1), else the first.
    val chosen = Prefs.of(this).getInt("onboard_path", 0)
    // A stored path of 0, or an id no longer present, falls back to the first path.
    val path = me.paths.firstOrNull { it.id == chosen } ?: me.paths.firstOrNull()
    // Example: if every open course on the chosen path is at 100 percent, the search widens to all
    // paths. Only then does it take the first open course from others, whose percent is not
    // checked.
    val id = path?.courses.orEmpty().firstOrNull { it.open && it.percent < 100 }?.id
        ?: me.paths.flatMap { it.courses }.firstOrNull { it.open && it.percent < 100 }?.id
        ?: me.others.firstOrNull { it.open }?.id
        ?: 0
    return id
}

/** Loads the course once to find the chapter to continue with on step 3. */
private fun MainActivity.loadFirstChapter(cid: Int) {
    // Does nothing while loading, for a cid of 0 or below, or when this cid was already fetched.
    if (Onboard.firstLoading || cid <= 0 || Onboard.firstCourse == cid) return
    Onboard.firstLoading = true
    apiTask({ Api.fetchCourse(it, cid) }) { body, _ ->
        Onboard.firstLoading = false
        // Set even when parsing fails, so a failing course is not refetched on every render; step
        // 3 then links to the course itself.
        Onboard.firstCourse = cid
        val c = CourseDetail.parse(body)
        if (c != null) {
            Onboard.firstChapter = c.next
            // Uses the title of the chapter whose id equals next, or the course title if no
            // chapter matches.
            Onboard.firstTitle = c.chapters.firstOrNull { it.id == c.next }?.title ?: c.title
        }
        if (onboardVisible()) render()
    }
}

/** Leave onboarding and start the real app. */
private fun MainActivity.finishOnboard() {
    // Also drops onboard_nocourses, so a later run would retry the fetch; onboard_path is left in
    // place.
    Prefs.of(this).edit().putInt("onboard", 0).remove("onboard_nocourses").apply()
    Onboard.firstCourse = 0; Onboard.firstChapter = 0
    render()
    loadMe()
}

/**
 * The 3-step first-run walkthrough, in plain words and with no raw data:
 *   1. which learning path to start (only if more than one exists),
 *   2. what time you usually study (one tap reminder, or skip),
 *   3. where to start the first chapter — once today's study is recorded the
 *      page turns into the celebration with wallpaper and widget offers.
 */
fun MainActivity.renderOnboard() {
    // May be null; the greeting then omits the name.
    val me = Me.parse(Prefs.meJson(this))
    var step = onboardStep()
    val state = Prefs.state(this)
    // Once today's study is recorded, step 3 is done: move on to the celebration.
    if (step == 3 && state?.let { it.studiedToday || it.streak > 0 } == true) {
        Prefs.of(this).edit().putInt("onboard", 4).apply(); step = 4
    }
    when (step) {
        1 -> { // Learning path — only shown when there's a real choice to make.
            val courses = MyCourses.parse(Prefs.coursesJson(this))
            // Courses not loaded yet: fetch them and wait, unless the fetch already found none.
            val noCourses = Prefs.of(this).getBoolean("onboard_nocourses", false)
            // Waiting state: the fetch's callback redraws this step once the list or the "no
            // courses" flag exists.
            if (courses == null && !noCourses) {
                loadOnboardCourses()
                content.addView(ui.text(
                    "خوش آمدی${me?.firstName?.let { if (it.isNotEmpty()) "، $it" else "" } ?: ""}!",
                    24f, p.text, true, top = 24))
                content.addView(ui.text("در حال آماده‌کردنِ دوره‌هایت…", 15f, p.muted, top = 8))
                // Let the user skip while the courses load.
                content.addView(ui.linkButton("فعلاً رد می‌کنم", top = 24) { finishOnboard() })
                return
            }
            // Only paths with at least one open course count as a choice.
            val paths = courses?.paths?.filter { it.courses.any { c -> c.open } }.orEmpty()
            // Nothing has been added to content in this pass yet, so the recursive call draws step
            // 2 directly, with no extra render().
            if (paths.size <= 1) {
                // Single / no path — skip straight to the time choice.
                Prefs.of(this).edit()
                    .putInt("onboard_path", paths.firstOrNull()?.id ?: 0)
                    .putInt("onboard", 2).apply()
                renderOnboard(); return
            }
            content.addView(ui.text(
                "خوش آمدی${me?.firstName?.let { if (it.isNotEmpty()) "، $it" else "" } ?: ""}!",
                14f, p.muted, top = 16))
            stepHead(1, "از کدام مسیر شروع کنیم؟",
                "هر وقت خواستی از زبانه‌ی «یادگیری» مسیرِ دیگری را هم می‌خوانی.")
            paths.forEachIndexed { k, pa ->
                val open = pa.courses.count { it.open }
                content.addView(optionRow(Icon.LEARN, pa.title,
                    "${fa(open)} دوره‌ی باز از ${fa(pa.courses.size)}",
                    primary = true, top = if (k == 0) 16 else 8) {
                    Prefs.of(this).edit().putInt("onboard_path", pa.id).apply()
                    setOnboard(2)
                })
            }
            content.addView(ui.linkButton("فعلاً رد می‌کنم", top = 12) { finishOnboard() })
        }
        2 -> { // Study time → daily reminder, or none.
            stepHead(2, "کِی وقتِ مطالعه داری؟",
                "همان ساعت، اگر آن روز هنوز نخوانده باشی، یک یادآور می‌آید. هر وقت خواستی از زبانه‌ی «شعله» عوضش می‌کنی.")
            // Each choice is destructured into the hour passed to StudyReminder.set and its button
            // label.
            StudyReminder.CHOICES.forEachIndexed { k, (hour, label) ->
                content.addView(optionRow(Icon.BELL, label, null, primary = true,
                    top = if (k == 0) 16 else 8) {
                    StudyReminder.set(this, hour)
                    // On API 33 and above, posting notifications needs a runtime grant. The
                    // request is made here, but the step advances at once without waiting for the
                    // answer.
                    if (Build.VERSION.SDK_INT >= 33 &&
                        checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                    ) {
                        Prefs.setAskedNotificationPermission(this)
                        requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 7)
                    }
                    // Called after the reminder changes, on both the choice and the skip path.
                    loadPlan(true)
                    setOnboard(3)
                })
            }
            content.addView(ui.linkButton("یادآور نمی‌خواهم", top = 12) {
                // -1 is the value set when the user declines a reminder.
                StudyReminder.set(this, -1); loadPlan(true); setOnboard(3)
            })
        }
        3 -> { // First chapter.
            // Recomputed on every render; loadFirstChapter does nothing once this cid has been
            // fetched.
            val cid = onboardCourse()
            loadFirstChapter(cid)
            stepHead(3, "اولین فصل را بخوان",
                "با تمام‌کردنِ اولین فصل، شعله‌ات روشن می‌شود. بعد از خواندن به همین صفحه برگرد.")
            // Requires the fetched data to belong to the current cid, so a chapter from another
            // course is never offered.
            val hasChapter = Onboard.firstCourse == cid && Onboard.firstChapter > 0
            val main = if (Onboard.firstLoading) "در حال آماده‌سازی…" else "شروعِ اولین فصل"
            val subName = if (hasChapter) Onboard.firstTitle else null
            content.addView(ui.action(main, subName, primary = true, top = 20) {
                // Taps are ignored while the chapter is still loading.
                if (Onboard.firstLoading) return@action
                when {
                    // Prefers the exact chapter, then the course page, then the generic "next"
                    // target when no course was found.
                    hasChapter -> openWeb("chapter:${Onboard.firstChapter}", Onboard.firstTitle, false)
                    cid > 0 -> openWeb("course:$cid", "دوره", false)
                    else -> openWeb("next", "ادامه‌ی مطالعه", false)
                }
            })
            content.addView(ui.linkButton("بعداً می‌خوانم", top = 12) { finishOnboard() })
        }
        else -> { // Celebration: offer the wallpaper and the widget.
            // state may be null here if none is stored; it is passed on as is.
            content.addView(flameHero(state, 200))
            content.addView(ui.text("شعله‌ات روشن شد!", 24f, p.text, true, true, 14))
            content.addView(ui.text(
                "روزِ اول ثبت شد. هر روز چند دقیقه بخوان تا شعله روشن بماند؛ می‌توانی آن را روی صفحه‌ی گوشی هم داشته باشی.",
                14f, p.muted, center = true, top = 6).apply { setLineSpacing(0f, 1.4f) })
            content.addView(optionRow(Icon.PHONE, "والپیپرِ شعله",
                "شعله پشتِ صفحه‌ی گوشی‌ات می‌سوزد", primary = true, top = 18) {
                openWallpaperPicker()
            })
            content.addView(optionRow(Icon.WIDGET, "ویجتِ «کارِ امروز»",
                "کارِ بعدیِ برنامه، روی صفحه‌ی اصلی", primary = true) {
                pinTodayWidget()
            })
            // Leaves onboarding by setting the step to 0, the same as every skip link.
            content.addView(ui.action("برو به خانه", null, primary = true, top = 18) { finishOnboard() })
        }
    }
}
