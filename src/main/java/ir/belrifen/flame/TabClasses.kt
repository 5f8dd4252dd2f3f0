/*
 * Builds the online-classes tab of MainActivity as extension functions, along with the dialogs and
 * background calls behind it. renderClasses appends views to `content` from four sources: the
 * classes JSON cached in Prefs, the activity's `classesLoading`/`classesError` fields and
 * RoomManager's running room. loadClasses fetches the list on a worker thread, caches it,
 * reschedules ClassReminder and re-renders on the UI thread. showCreateMeeting posts a new meeting
 * the same way, then calls loadClasses and showMeetingCreated. Guest links go through askGuestLink
 * to GuestActivity, and joining a class opens RoomActivity.
 */
package ir.belrifen.flame

import android.content.Context.CLIPBOARD_SERVICE

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.res.ColorStateList
import android.os.SystemClock
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Switch
import ir.belrifen.flame.AppDialog.Kind

/**
 * Appends to `content` and never clears it, so the caller must empty it first. Reads only cached
 * state and starts no fetch, so it can be called again after every state change.
 */
fun MainActivity.renderClasses() {
    // ── Not signed in: classes live behind the account ──────────────────
    if (!Prefs.isPaired(this)) {
        content.addView(ui.text("کلاس‌های آنلاین", 24f, p.text, bold = true))
        content.addView(
            ui.text(
                "با لینکِ جلسه بدونِ اتصال هم می‌توانی وارد شوی.",
                14f, p.muted, topDp = 4
            )
        )
        content.addView(
            ui.action("ورود به‌عنوان مهمان", "لینکِ جلسه را وارد کن", primary = true, topDp = 20) {
                askGuestLink()
            }
        )
        content.addView(
            optionRow(Icon.CALENDAR, "کلاس‌های آینده", "بعد از ورود به حساب", false, topDp = 12) {}
        )
        content.addView(ui.linkButton("ورود یا ثبت‌نام", topDp = 12) { goConnect() })
        // Signed-out users see only guest entry and sign-in. Everything below needs the paired
        // account and its cached list.
        return
    }

    content.addView(ui.text("کلاس‌های آنلاین", 24f, p.text, bold = true))
    content.addView(
        ui.text("کلاس‌های ۷ روزِ آینده‌ات. صدا در پس‌زمینه هم قطع نمی‌شود.", 14f, p.muted, topDp = 4)
    )

    // If a room is live, surface that above the schedule.
    val live = RoomManager.source
    // Both checks are needed: `source` may still be set while the room is not active, and then no
    // "back to class" card is shown.
    if (RoomManager.active && live != null) {
        val card = ui.card(pad = 14)
        card.addView(ui.text("در کلاس هستی", 13f, p.success, bold = true))
        card.addView(ui.text(live.title, 17f, p.text, bold = true, topDp = 2))
        card.addView(
            ui.action("برگشت به کلاس", null, primary = true, topDp = 10) {
                // SINGLE_TOP reuses a RoomActivity already on top instead of opening a second room
                // screen.
                startActivity(Intent(this, RoomActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
            }
        )
        content.addView(card)
    }

    val raw = Prefs.classesJson(this)
    // A null `list` means either there is no cache yet or the cached JSON failed to parse. Both
    // cases fall into the `list == null` branch below.
    val list = raw?.let { Classes.parse(it) }
    // Gets the raw JSON, not the parsed list, so the permission is decided from the same cache
    // even when parsing yields null.
    val canCreate = Classes.canCreateMeeting(raw)

    // Only when the account may create meetings: build a private meeting and get its guest link.
    if (canCreate) {
        content.addView(
            ui.action("ساختِ جلسه‌ی خصوصی", "همین‌جا بساز و لینکِ ورود را کپی یا ارسال کن", primary = true, topDp = 14) {
                showCreateMeeting()
            }
        )
    }

    val err = classesError
    if (err != null) {
        val card = ui.card(pad = 14)
        card.addView(ui.text(err, 14f, p.warn))
        // A fetch error does not discard the cache, so the stale list still renders below with
        // this note.
        if (list != null) card.addView(ui.text("آخرین فهرستِ ذخیره‌شده نشان داده می‌شود.", 13f, p.muted, topDp = 4))
        content.addView(card)
    }

    when {
        list == null -> {
            // While loading, a progress line is shown. If there is an error, nothing is added
            // because the error card above already explains it. Otherwise the list is treated as
            // unavailable.
            val msg = when {
                classesLoading -> "در حال دریافتِ کلاس‌ها…"
                err != null -> null
                else -> "کلاسی در دسترس نیست."
            }
            if (msg != null) content.addView(ui.text(msg, 15f, p.muted, center = true, topDp = 40))
        }
        // Smart-cast after the null branch. An empty parsed list is a real "no classes in 7 days"
        // result, not a failure.
        list.isEmpty() -> content.addView(
            ui.text(
                "در ۷ روزِ آینده کلاسی نداری. وقتی استاد کلاسی بگذارد اینجا ظاهر می‌شود.",
                15f, p.muted, center = true, topDp = 40
            )
        )
        else -> {
            // One `now` is taken for all cards, so every countdown and time label is computed
            // against the same instant.
            val now = System.currentTimeMillis()
            for (c in list) content.addView(classCard(c, now))
        }
    }

    // Guest entry — available even while the classes list is unavailable.
    content.addView(
        ui.action(
            "ورود با لینکِ جلسه", "لینکی که برایت فرستاده‌اند (بدونِ حسابِ کاربری هم می‌شود)",
            primary = false, topDp = 20
        ) { askGuestLink() }
    )

    content.addView(
        ui.linkButton(if (classesLoading) "در حال تازه‌سازی…" else "تازه‌سازیِ فهرست", topDp = 8) {
            // `manual = true` makes loadClasses re-render right away, which shows the refreshing
            // label. A second tap while loading is ignored inside loadClasses.
            loadClasses(manual = true)
        }
    )

    // Reminder toggle row; tapping anywhere on the card flips the switch.
    val card = ui.card(pad = 12)
    card.orientation = LinearLayout.HORIZONTAL
    card.gravity = Gravity.CENTER_VERTICAL
    card.minimumHeight = ui.dp(64)
    card.isClickable = true
    card.isFocusable = true

    val text = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    text.addView(ui.text("یادآورِ کلاس", 16f, p.text, bold = true))
    text.addView(ui.text("۱۰ دقیقه پیش از شروعِ هر کلاس اعلان بده", 13f, p.muted, topDp = 2))
    card.addView(text, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

    val sw = Switch(this)
    val tint = ColorStateList(
        arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
        intArrayOf(p.accent, p.muted)
    )
    sw.thumbTintList = tint
    sw.trackTintList = ColorStateList(
        arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
        intArrayOf((p.accent and 0xffffff) or 0x66000000, p.border)
    )
    sw.isChecked = Prefs.classRemindOn(this)
    sw.setOnCheckedChangeListener { _, on ->
        Prefs.setClassRemindOn(this, on)
        // Turning on schedules reminders only from the list parsed at render time. If there is no
        // list yet, only the preference is saved, and loadClasses schedules after its next
        // successful fetch.
        if (on) list?.let { ClassReminder.schedule(applicationContext, it) }
        else ClassReminder.cancelAll(applicationContext)
    }
    sw.contentDescription = "یادآورِ کلاس"
    card.addView(sw, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
        marginStart = ui.dp(12)
    })

    // `toggle()` changes `isChecked`, which runs the same listener as tapping the switch itself.
    card.setOnClickListener { sw.toggle() }
    content.addView(card)
}

/**
 * Builds one class card. `now` decides whether a countdown is shown; the join button depends only
 * on `c.joinable`.
 */
fun MainActivity.classCard(c: LiveClass, now: Long): LinearLayout {
    val card = ui.card(pad = 12)

    // Status chips on their own line.
    val chips = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
    if (c.isLive) chips.addView(ui.chip("● زنده"))
    if (c.isPrivate) chips.addView(ui.chip("جلسه‌ی خصوصی"))
    if (c.isHost) chips.addView(ui.chip("میزبان"))
    // The chip row is added only if at least one flag produced a chip. This also sets whether the
    // title gets an 8dp top margin.
    if (chips.childCount > 0) card.addView(chips)

    card.addView(ui.text(c.title, 17f, p.text, bold = true, topDp = if (chips.childCount > 0) 8 else 0))

    // Class title and host, joined when both are present.
    val where = buildList {
        if (c.classTitle.isNotEmpty()) add(c.classTitle)
        // The host name is left out when the viewer is the host, so hosts don't see their own
        // name.
        if (c.host.isNotEmpty() && !c.isHost) add("استاد: ${c.host}")
    }
    if (where.isNotEmpty()) {
        card.addView(ui.text(where.joinToString(" · "), 13f, p.muted, topDp = 2))
    }

    card.addView(ui.text(Classes.whenText(c.startMs, now), 15f, p.accent, bold = true, topDp = 8))
    // A countdown appears only for a class that is not live and starts in the future. A past,
    // non-live class shows only its time text.
    if (!c.isLive && c.startMs > now) {
        val until = Classes.countdown(c.startMs, now)
        if (until.isNotEmpty()) {
            card.addView(ui.text(until, 13f, p.muted, topDp = 2))
        }
    }
    // When not joinable, a hint replaces the button. The card only changes after a re-render, such
    // as a manual refresh.
    if (c.joinable) {
        val label = if (c.isHost) "ورود به عنوانِ میزبان" else "ورود به کلاس"
        card.addView(ui.action(label, null, primary = true, topDp = 12) { joinClass(c) })
    } else {
        card.addView(ui.text("وقتِ کلاس که شد، دکمه‌ی ورود فعال می‌شود. (برای تازه‌سازی «تازه‌سازیِ فهرست» را بزن)", 13f, p.muted, topDp = 10))
    }
    if (c.guestPath.isNotEmpty()) {
        card.addView(ui.action("لینکِ مهمان", "کپی یا ارسال برای دعوت", primary = false, topDp = 8) { shareGuestLink(c) })
    }
    return card
}

/** Opens the class room, resuming it when this class is the one already running. */
fun MainActivity.joinClass(c: LiveClass) {
    val running = RoomManager.source
    // Compares slugs so that rejoining the running class brings back the existing room. Any other
    // class starts a fresh RoomActivity via `forClass`.
    if (RoomManager.active && running?.slug == c.slug) {
        startActivity(Intent(this, RoomActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
        return
    }
    startActivity(RoomActivity.forClass(this, c.title, c.slug))
}

/** Form for creating a private meeting. */
fun MainActivity.showCreateMeeting() {
    // Without a stored token the form is never opened.
    val tok = Prefs.token(this) ?: return
    val features = Classes.meetingFeatures(Prefs.classesJson(this))
    // Seeded with each feature's default in feature order. The toggles below overwrite entries, so
    // untouched features are still sent with their defaults.
    val values = LinkedHashMap<String, Any>().apply {
        for (f in features) put(f.key, f.default)
    }
    // Starts true to match the approval toggle's `checked = true`.
    var requireApproval = true

    val d = AppDialog(this)
    d.title("جلسه‌ی خصوصیِ تازه")

    d.label("عنوانِ جلسه", 4)
    val title = d.field("مثلاً: جلسه‌ی رفعِ اشکال", maxLen = 200)

    d.label("مدت (دقیقه)", 12)
    val duration = d.field("60", "60", number = true, wrapHeight = true, maxLen = 3)

    d.label("حداکثرِ شرکت‌کننده", 12)
    val cap = d.field("10", "10", number = true, wrapHeight = true, maxLen = 3)

    d.toggle(
        "ورودِ مهمان‌ها با تأییدِ من",
        "هر مهمان پشتِ در می‌ماند تا تأیید کنی",
        checked = true,
        topDp = 12
    ) { requireApproval = it }

    d.label("چه کارهایی برای شرکت‌کننده‌ها آزاد باشد؟", 16)
    for (f in features) {
        val hint = when (f.key) {
            "mic" -> "برای هر نفر جدا هم می‌شود بعداً داد یا گرفت"
            "camera" -> "پخشِ تصویرِ دوربینِ شرکت‌کننده"
            else -> null
        }
        d.toggle(f.label, hint, checked = f.default, topDp = 8) { v -> values[f.key] = v }
    }

    d.button("بساز", Kind.PRIMARY, false) {
        val name = title.text.toString().trim()
        // A too-short title shows an error and returns before any dismiss, so the form stays open
        // for correction.
        if (name.length < 3) {
            Snack.show(this, "عنوانِ جلسه را بنویس (دست‌کم ۳ حرف).", true)
            return@button
        }
        // Empty or non-numeric input falls back to 60, then is clamped. For example, "2" becomes 5
        // and "999" becomes 600. Likewise a capacity of "1" becomes 2 and "500" becomes 200.
        val minutes = (duration.text.toString().toIntOrNull() ?: 60).coerceIn(5, 600)
        val cap2 = (cap.text.toString().toIntOrNull() ?: 10).coerceIn(2, 200)
        val approval = requireApproval
        // Copies the map at tap time, so the worker thread sends a fixed set of values.
        val sentFeatures = LinkedHashMap(values)

        AppUi.stack.lastOrNull()?.dismiss()
        Snack.show(this, "در حال ساختنِ جلسه…")

        Thread {
            // The Pair holds the meeting on success, or null plus a message. An ApiException with
            // no message falls back to the generic text on the UI thread.
            val made: Pair<Api.NewMeeting?, String?> = try {
                Api.createMeeting(tok, name, minutes, cap2, approval, sentFeatures) to null
            } catch (e: Api.AuthException) {
                null to "از حساب در این گوشی خارج شدی (شاید با گوشیِ دیگری وارد شدی)؛ دوباره وارد شو."
            } catch (e: Api.ApiException) {
                null to e.message
            } catch (e: Exception) {
                null to "اینترنت یا سرور در دسترس نبود."
            }

            runOnUiThread {
                // The activity may have been destroyed while the request ran. Touching its views
                // or starting dialogs would then fail.
                if (isDestroyed) return@runOnUiThread
                val m = made.first
                if (m == null) {
                    Snack.show(this, made.second ?: "ساختِ جلسه انجام نشد.", true)
                    return@runOnUiThread
                }
                // Refresh so the new meeting shows up in the list.
                loadClasses(manual = true)
                showMeetingCreated(name, m)
            }
        }.start()
    }
    d.button("بی‌خیال", Kind.SECONDARY)
    d.show()
}

/** Shows the new meeting's guest link with copy, share and join buttons. */
fun MainActivity.showMeetingCreated(title: String, m: Api.NewMeeting) {
    // The link is the fixed site origin plus the server's guest path. The same concatenation is
    // used in shareGuestLink.
    val link = "https://academy.example" + m.guestPath
    val d = AppDialog(this)
    d.title(title)
    d.message("جلسه ساخته شد. این لینک را برای مهمان‌ها بفرست:")
    d.add(
        d.ui.text(link, 13f, d.p.accent, bold = true, topDp = 10).apply {
            // Forced LTR so the URL reads correctly inside the right-to-left UI text.
            textDirection = android.view.View.TEXT_DIRECTION_LTR
            setTextIsSelectable(true)
            setPadding(d.ui.dp(12), d.ui.dp(10), d.ui.dp(12), d.ui.dp(10))
            background = d.ui.rounded(d.p.surface2, 12, d.p.border, 1)
        }
    )
    d.button("کپیِ لینک", Kind.PRIMARY, false) {
        val cb = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        cb.setPrimaryClip(ClipData.newPlainText("guest-link", link))
        Snack.show(this, "لینک کپی شد.")
    }
    d.button("ارسالِ لینک", Kind.SECONDARY, false) {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, "$title\n$link")
        }
        // If no app can take the share intent, the tap does nothing.
        try { startActivity(Intent.createChooser(send, "ارسالِ لینکِ جلسه")) } catch (e: ActivityNotFoundException) {}
    }
    d.button("ورود به جلسه", Kind.SECONDARY) {
        startActivity(RoomActivity.forClass(this, title, m.slug))
    }
    d.show()
}

/**
 * Copies the link before opening the chooser, so the link is on the clipboard even if the share
 * sheet is cancelled or fails.
 */
fun MainActivity.shareGuestLink(c: LiveClass) {
    val full = "https://academy.example" + c.guestPath
    // Copy first, then offer the share sheet.
    val cb = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
    cb.setPrimaryClip(ClipData.newPlainText("guest-link", full))
    Snack.show(this, "لینک کپی شد.")
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, "${c.title}\n$full")
    }
    try { startActivity(Intent.createChooser(send, "ارسالِ لینکِ جلسه")) } catch (e: ActivityNotFoundException) {}
}

/** Asks for a guest link by hand. Used by the signed-in and signed-out paths. */
fun MainActivity.askGuestLink() {
    val d = AppDialog(this)
    d.title("لینکِ جلسه")
    d.message("لینکی را که برایت فرستاده‌اند اینجا بچسبان.")
    // The hint only shows the expected form. Validation is done by GuestActivity.extractLink.
    val field = d.field("https://academy.example/live/g/…", wrapHeight = true, maxLen = 300, topDp = 12)
    field.inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_URI
    // Pre-fill from the clipboard when it already holds a guest link.
    try {
        val cb = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val clip = cb.primaryClip?.getItemAt(0)?.text?.toString()
        if (GuestActivity.extractLink(clip) != null) field.setText(clip)
    } catch (e: Exception) {}
    d.button("ادامه", Kind.PRIMARY, false) {
        // Passes the extracted link, not the raw text, so surrounding text pasted with the link is
        // not sent on.
        val parsed = GuestActivity.extractLink(field.text.toString())
        if (parsed == null) {
            Snack.show(this, "این لینکِ جلسه نیست.", true)
            return@button
        }
        AppUi.stack.lastOrNull()?.dismiss()
        startActivity(Intent(this, GuestActivity::class.java).putExtra("link", parsed))
    }
    d.button("بی‌خیال", Kind.SECONDARY)
    d.show()
}

/** Fetches the class list in the background, caches it and reschedules reminders. */
fun MainActivity.loadClasses(manual: Boolean = false) {
    // Without a token, or while a fetch is already running, returns immediately. So at most one
    // fetch from this method runs at a time.
    val tok = Prefs.token(this) ?: return
    if (classesLoading) return
    classesLoading = true
    classesAt = SystemClock.elapsedRealtime()
    // Re-renders before fetching only when asked manually or when nothing is cached. This shows
    // the loading state instead of an empty screen, while background refreshes over a cached list
    // stay silent.
    if (manual || Prefs.classesJson(this) == null) render()

    Thread {
        var error: String? = null
        var signedOut = false
        try {
            val raw = Api.fetchClasses(tok)
            val list = Classes.parse(raw)
            // Only a response that parses is saved and used for reminders. An unparseable one
            // keeps the previous cache and sets an error.
            if (list != null) {
                Prefs.saveClassesJson(applicationContext, raw)
                ClassReminder.schedule(applicationContext, list)
            } else {
                error = "پاسخِ سرور قابل‌خواندن نبود."
            }
        } catch (e: Api.AuthException) {
            // Signed out elsewhere: drop all local account state.
            Prefs.clear(applicationContext)
            Wallet.clear()
            Agent.clear()
            Sync.cancel(applicationContext)
            FlameWidget.refreshAll(applicationContext)
            signedOut = true
        } catch (e: Api.TwoFactorException) {
            // Marks the account for the two-factor prompt and stores an error that points the user
            // to the home tab.
            TwoFactorGate.mark(applicationContext)
            error = "حسابت ورودِ دومرحله‌ای دارد؛ در صفحه‌ی خانه «کدِ ورودِ دومرحله‌ای را وارد کن» را بزن (فقط یک‌بار)."
        } catch (e: Api.ApiException) {
            error = e.message
        } catch (e: Exception) {
            error = "اینترنت یا سرور در دسترس نبود."
        }

        // The results are copied into vals so the UI-thread lambda reads the final values.
        val shownError = error
        val out = signedOut
        runOnUiThread {
            if (isDestroyed) return@runOnUiThread
            // `classesLoading` is reset here on the UI thread, not on the worker, so renderClasses
            // never sees a half-finished state.
            classesLoading = false
            classesError = shownError
            if (out) {
                Snack.show(this, "از حساب در این گوشی خارج شدی (شاید با گوشیِ دیگری وارد شدی)؛ دوباره وارد شو.", true)
            }
            // A sign-out always re-renders, showing the signed-out screen from any tab. Otherwise
            // re-renders only when tab 3 is showing, since the new state appears whenever the
            // classes tab is next rendered.
            if (out || tab == 3) render()
        }
    }.start()
}
