/*
 * Stand-in for the app's server, which can't be had here: it serves on this machine the paths that
 * Api and the WebSockets use, keeps all state in memory and computes each answer from what it was
 * sent. Sign-in codes are "texted" by printing them (and kept for lastCode). Video licences are
 * always refused and nothing is ever paid. Start it, then point the app at it with
 * System.setProperty("flame.server", server.url). The assistant's gateway is AgentServer.
 */
package ir.belrifen.flame.stub

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.security.SecureRandom
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList

class FlameServer {
    class User(val id: Int, val phone: String) {
        var name = "کاربر ${phone.takeLast(4)}"
        var tfa = false
        val studiedOn = HashMap<Int, LocalDate>()   // chapter id studied → the day it was studied
        val done: Set<Int> get() = studiedOn.keys
        var planFrom: LocalDate = LocalDate.now()   // the plan's first day: sign-up, or the last replan
        var replannedOn: LocalDate? = null
        val notifications = ArrayList<JSONObject>()
        val support = ArrayList<JSONObject>()
        val wallet = ArrayList<JSONObject>()   // oldest first
    }
    class Post(val id: Int, val author: User, val text: String, val code: String, val lang: String) {
        val comments = ArrayList<Triple<Int, User, String>>()
    }
    class Meeting(val slug: String, val guestId: String, val title: String, val host: User, val minutes: Int,
                  val capacity: Int, val approval: Boolean, val features: JSONObject, val at: OffsetDateTime) {
        val guests = ArrayList<Guest>()
        val files = ArrayList<Pair<JSONObject, ByteArray>>()
        val hands = HashSet<Int>()
        val present = HashSet<Int>()
        val mics = HashSet<Int>()   // participants the host gave the mic
        var ended = false
    }
    class Guest(val id: Int, val name: String, val token: String) {
        var status = "waiting"
        var hand = false
        var mic = false
        val media = HashSet<String>()
    }

    /** The course catalogue: course id → its chapters (id, title). */
    private val courses = linkedMapOf(
        1 to ("پایتون از صفر" to listOf(101 to "متغیرها", 102 to "شرط‌ها", 103 to "حلقه‌ها", 104 to "تابع‌ها")),
        2 to ("هوش مصنوعی مقدماتی" to listOf(201 to "داده", 202 to "مدل خطی", 203 to "شبکه‌ی عصبی")),
    )

    private val rnd = SecureRandom()
    private val codes = HashMap<String, String>()
    private val users = HashMap<String, User>()
    private val sessions = HashMap<String, Pair<User, Boolean>>()   // token → (user, second factor passed)
    private val meetings = LinkedHashMap<String, Meeting>()
    private val live = HashMap<User, CopyOnWriteArrayList<WebSocket>>()   // notification sockets
    private val chats = HashMap<String, CopyOnWriteArrayList<Pair<WebSocket, String>>>()
    private val posts = ArrayList<Post>()
    private val roomMessages = HashMap<String, ArrayList<JSONObject>>()   // chat room socket path → its messages
    private fun said(key: String) = roomMessages.getOrPut(key) { ArrayList() }
    private var nextId = 1
    val crashes = ArrayList<JSONObject>()
    /** A newer build to offer (code, bytes), set by whoever runs the stand-in. */
    var release: Pair<Int, ByteArray>? = null

    private val agent = AgentServer({ users.values }, this)
    private val web = MockWebServer()
    val url: String get() = web.url("/").toString().trimEnd('/')

    fun start(): FlameServer {
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@FlameServer) {
                try { route(request) } catch (e: Exception) { reply(500, JSONObject().put("message", e.toString())) }
            }
        }
        web.start()
        return this
    }

    fun stop() = web.shutdown()

    fun lastCode(phone: String): String? = synchronized(this) { codes[phone] }
    fun enableTwoFactor(phone: String) = synchronized(this) { user(phone).tfa = true }
    /** Books a wallet entry (a refund, a gift) for a user, as the academy's staff would. */
    fun credit(phone: String, toman: Long, label: String) = synchronized(this) {
        val u = user(phone)
        val balance = (u.wallet.lastOrNull()?.optLong("balance_toman") ?: 0L) + toman
        u.wallet.add(JSONObject().put("id", nextId++).put("kind", if (toman >= 0) "credit" else "debit").put("label", label)
            .put("amount_toman", toman).put("balance_toman", balance).put("date", LocalDate.now().toString()).put("time", ""))
        notify(u, "wallet", "کیف پولت به‌روز شد", "wallet")
    }

    /** Sets the day a user's plan began, since days cannot pass during a run. */
    fun planFrom(phone: String, date: LocalDate) = synchronized(this) { user(phone).planFrom = date }

    /** The name others find this user by in the share box. */
    fun username(phone: String) = synchronized(this) { agent.username(user(phone)) }

    private fun user(phone: String) = users.getOrPut(phone) { User(nextId++, phone) }
    private fun token() = ByteArray(18).also { rnd.nextBytes(it) }.let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
    private fun code() = (100000 + rnd.nextInt(900000)).toString()

    private fun reply(status: Int, body: JSONObject) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json").setBody(body.toString())
    private fun ok(body: JSONObject = JSONObject()) = reply(200, body.put("ok", true))
    private fun fail(status: Int, message: String) = reply(status, JSONObject().put("message", message))

    private fun route(r: RecordedRequest): MockResponse {
        // The live school's paths (shared class media) are the app's own under /live.
        val path = r.requestUrl!!.encodedPath.let { if (it.startsWith("/live/api/")) it.removePrefix("/live") else it }
        // A form (a class file) is read where it is used; every other body is JSON.
        val form = r.getHeader("Content-Type")?.toMediaTypeOrNull()?.subtype == "form-data"
        val body = if (form) JSONObject() else r.body.readUtf8().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        val bearer = r.getHeader("Authorization")?.removePrefix("Bearer ")
        val seg = path.trim('/').split('/')
        if (r.getHeader("Upgrade") == "websocket") return if (seg[0] != "gw") socket(path, bearer)
            else agent.stream(seg, r.requestUrl!!.queryParameter("token"), r.requestUrl!!.queryParameter("after")?.toLongOrNull() ?: 0)
        if (seg[0] == "codeagent" || seg[0] == "gw") return agent.route(r, seg, body, bearer, sessions[bearer ?: ""]?.takeIf { it.second }?.first)
        when {
            path == "/api/auth/code/" -> {
                val phone = body.optString("phone")
                if (!phone.matches(Regex("09\\d{9}"))) return fail(400, "شماره‌ی موبایل درست نیست.")
                codes[phone] = code(); println("[sms] $phone: ${codes[phone]}")
                return ok()
            }
            path == "/api/auth/verify/" -> {
                val phone = body.optString("phone")
                if (codes[phone] == null || codes[phone] != body.optString("code")) return fail(400, "کد درست نیست.")
                codes.remove(phone)
                val u = user(phone)
                val t = token()
                sessions[t] = u to !u.tfa
                if (u.tfa) { codes[phone] = code(); println("[sms] $phone: ${codes[phone]} (2fa)") }
                return ok(JSONObject().put("token", t))
            }
            seg.getOrNull(1) == "g" -> return guest(r.method!!, seg, body, bearer)
            path == "/api/app/crash/" -> { crashes.add(body); return ok() }
        }
        val s = sessions[bearer ?: ""] ?: return fail(401, "وارد نشده‌ای.")
        val u = s.first
        if (path == "/api/auth/2fa/") {
            if (codes[u.phone] != body.optString("code")) return fail(400, "کد درست نیست.")
            codes.remove(u.phone); sessions[bearer!!] = u to true
            return ok()
        }
        if (!s.second) return reply(403, JSONObject().put("error", "tfa").put("message", "ورودِ دومرحله‌ای لازم است."))
        return when {
            path == "/api/me/" -> ok(me(u))
            path == "/api/state/" -> ok(state(u))
            path == "/api/plan/" -> ok(plan(u))
            path == "/api/plan/replan/" -> { u.replannedOn = LocalDate.now(); u.planFrom = LocalDate.now(); ok(plan(u)) }
            path == "/api/exams/" -> reply(200, exams(u))
            path == "/api/courses/" -> ok(myCourses(u))
            seg.getOrNull(1) == "courses" && seg.size == 3 -> course(u, seg[2].toInt())
            path == "/api/review/" -> ok(JSONObject().put("due", u.done.size / 2).put("target", "review"))
            path == "/api/league/" -> ok(league(u))
            path == "/api/notifications/" -> ok(notices(u))
            seg.getOrNull(1) == "notifications" && seg.getOrNull(3) == "read" -> {
                u.notifications.firstOrNull { it.optInt("id") == seg[2].toIntOrNull() }?.put("read", true)
                for (ws in live[u] ?: emptyList()) ws.send(unreadFrame(u))
                ok(notices(u))
            }
            path == "/api/slides/" -> ok(JSONObject().put("slides", JSONArray(courses.keys.filter { percent(u, it) in 1..99 }.map {
                JSONObject().put("id", it).put("title", "ادامه‌ی " + courses[it]!!.first).put("subtitle", "${percent(u, it)}٪ خوانده‌ای")
                    .put("button", "ادامه").put("action", "url").put("url", "/courses/$it/").put("updated", u.done.size)
            })))
            path == "/api/offerings/" -> ok(JSONObject().put("items", JSONArray(courses.keys.filter { percent(u, it) == 0 }.map {
                JSONObject().put("slug", "course-$it").put("title", courses[it]!!.first).put("pattern", it)
                    .put("sessions", courses[it]!!.second.size).put("free", true).put("price_toman", 0).put("path", "/courses/$it/")
            })))
            path == "/api/support/" -> {
                val text = body.optString("text").trim()
                if (r.method == "POST" && text.isEmpty()) return fail(400, "پیامت خالی است.")
                if (r.method == "POST") u.support.add(JSONObject().put("id", nextId++).put("mine", true).put("name", u.name)
                    .put("text", text.take(4000)).put("date", LocalDate.now().toString()).put("time", ""))
                ok(JSONObject().put("thread", if (u.support.isEmpty()) JSONObject.NULL else u.id).put("closed", false)
                    .put("seen_upto", 0).put("more", false).put("messages", JSONArray(u.support)).put("allow_files", false))
            }
            path == "/api/wallet/" -> {
                val before = r.requestUrl!!.queryParameter("before")?.toIntOrNull() ?: Int.MAX_VALUE
                val rows = u.wallet.reversed().filter { it.optInt("id") < before }
                ok(JSONObject().put("items", JSONArray(rows.take(20))).put("more", rows.size > 20)
                    .put("balance_toman", u.wallet.lastOrNull()?.optLong("balance_toman") ?: 0L))
            }
            seg.getOrNull(1) == "social" -> social(u, r.method!!, seg, body, r.requestUrl!!.queryParameter("cursor"))
            path == "/api/classes/" -> reply(200, classes(u))
            path == "/api/classes/meetings/" -> meeting(u, body)
            seg.getOrNull(1) == "classes" -> classAction(u, r, seg, body)
            path == "/api/offline/chapters/${seg.getOrNull(3)}/" -> offline(u, seg[3].toInt())
            path == "/api/offline/progress/" -> {
                body.optJSONArray("items")?.let { a -> for (i in 0 until a.length()) study(u, a.optJSONObject(i)?.optInt("chapter") ?: 0) }
                ok(JSONObject().put("items", body.optJSONArray("items")?.length() ?: 0).put("answers", body.optJSONArray("answers")?.length() ?: 0))
            }
            path == "/api/offline/check/" -> ok(JSONObject().put("gone", JSONArray()))
            path == "/api/app/version/" -> version()
            path == "/api/app/download/" -> release?.let { MockResponse().setBody(okio.Buffer().write(it.second)) } ?: fail(404, "نسخه‌ای نیست.")
            path == "/api/vc/device-key/" -> ok()
            path == "/api/vc/courses/" -> ok(vcList())
            path.startsWith("/api/vc/courses/") -> vcCourse(seg[3].toInt())
            path.startsWith("/api/vc/lessons/") && path.endsWith("/file/") -> vcFile(seg[3].toInt(), r.getHeader("Range"))
            path.startsWith("/api/vc/") && path.endsWith("/license/") -> reply(403, JSONObject().put("error", "license")
                .put("message", "مجوزِ پخشِ این درس را نداری."))
            path.startsWith("/api/vc/") && path.endsWith("/progress/") -> ok()
            else -> fail(404, "مسیر پیدا نشد.")
        }
    }

    private fun notices(u: User) = JSONObject().put("items", JSONArray(u.notifications.reversed())).put("unread", unread(u))

    // ----- social -----

    private fun postJson(p: Post, u: User) = JSONObject().put("id", p.id).put("text", p.text).put("code", p.code).put("lang", p.lang)
        .put("author", JSONObject().put("name", p.author.name).put("initials", p.author.name.take(1)))
        .put("likes", 0).put("comments", p.comments.size).put("mine", p.author === u).put("can_remove", p.author === u).put("when", "اکنون")

    /** Newest first, ten a page; the cursor is the last id shown. */
    private fun social(u: User, method: String, seg: List<String>, b: JSONObject, cursor: String?): MockResponse {
        val post = seg.getOrNull(2)?.toIntOrNull()?.let { id -> posts.firstOrNull { it.id == id } ?: return fail(404, "پست پیدا نشد.") }
        val text = b.optString("text").trim()
        if (method == "POST" && text.isEmpty() && b.optString("code").isBlank()) return fail(400, "متنی ننوشته‌ای.")
        if (post == null && method == "POST") {
            val p = Post(nextId++, u, text.take(2000), b.optString("code").take(4000), b.optString("lang"))
            posts.add(p)
            return ok(JSONObject().put("post", postJson(p, u)))
        }
        if (post == null) {
            val rows = posts.reversed().filter { it.id < (cursor?.toIntOrNull() ?: Int.MAX_VALUE) }
            val page = rows.take(10)
            return ok(JSONObject().put("posts", JSONArray(page.map { postJson(it, u) }))
                .put("next", if (rows.size > 10) page.last().id.toString() else ""))
        }
        if (method == "POST") {
            post.comments.add(Triple(nextId++, u, text.take(1000)))
            if (post.author !== u) notify(post.author, "social", "${u.name} برای پستت نظر نوشت", "social")
        }
        return ok(JSONObject().put("post", postJson(post, u)).put("comments", JSONArray(post.comments.map { (id, a, t) ->
            JSONObject().put("id", id).put("text", t).put("when", "اکنون").put("mine", a === u).put("can_remove", a === u)
                .put("author", JSONObject().put("name", a.name).put("initials", a.name.take(1)))
        })))
    }

    private fun me(u: User): JSONObject {
        val cid = courses.keys.firstOrNull { percent(u, it) < 100 }
        val cont = cid?.let { id ->
            val c = courses[id]!!
            val next = c.second.first { it.first !in u.done }
            JSONObject().put("course", c.first).put("chapter", next.second).put("done", c.second.count { it.first in u.done })
                .put("total", c.second.size).put("percent", percent(u, id)).put("target", "chapter:${next.first}")
        }
        return JSONObject().put("username", "u${u.id}").put("full_name", u.name).put("first_name", u.name)
            .put("initials", u.name.take(1)).put("phone", u.phone).put("joined", "امروز").put("tfa", u.tfa)
            .put("continue", cont ?: JSONObject.NULL)
            .put("unread", JSONObject().put("notifications", unread(u)))
    }

    // ----- study -----

    private fun study(u: User, chapter: Int) {
        if (courses.values.none { c -> c.second.any { it.first == chapter } }) return
        u.studiedOn.putIfAbsent(chapter, LocalDate.now())
    }

    private fun studied(u: User, d: LocalDate) = u.studiedOn.values.count { it == d }

    private fun streak(u: User): Int {
        var d = LocalDate.now(); var n = 0
        if (studied(u, d) == 0) d = d.minusDays(1)
        while (studied(u, d) > 0) { n++; d = d.minusDays(1) }
        return n
    }

    private val weekdays = listOf("دوشنبه", "سه‌شنبه", "چهارشنبه", "پنج‌شنبه", "جمعه", "شنبه", "یکشنبه")

    /**
     * Each chapter with its day in the plan: from the plan's first day, the chapters not studied before it, two per
     * course a day; a chapter studied since then stands on the day it was studied.
     */
    private fun layout(u: User): List<Pair<LocalDate, JSONObject>> = courses.flatMap { (cid, c) ->
        c.second.filter { u.studiedOn[it.first]?.isBefore(u.planFrom) != true }.mapIndexed { i, (id, title) ->
            val on = u.studiedOn[id] ?: u.planFrom.plusDays(i / 2L)
            on to JSONObject().put("id", id).put("title", title).put("kind", "chapter").put("minutes", 20).put("done", id in u.done)
                .put("due_label", if (on == LocalDate.now()) "امروز" else weekdays[on.dayOfWeek.value - 1])
                .put("course", c.first).put("target", "chapter:$id").put("course_id", cid)
        }
    }

    private fun todayItems(laid: List<Pair<LocalDate, JSONObject>>) = laid.filter { it.first == LocalDate.now() }.map { it.second }

    private fun state(u: User): JSONObject {
        val today = studied(u, LocalDate.now())
        val total = todayItems(layout(u)).size
        val st = streak(u)
        return JSONObject().put("enrolled", true).put("stage", if (today == 0) "smoke" else "fire")
            .put("size", if (total == 0) 0.0 else today.toDouble() / total).put("fade", 1.0).put("streak", st)
            .put("idle_days", if (st > 0) JSONObject.NULL else 1).put("studied_today", today > 0)
            .put("today_total", total).put("today_done", today)
            .put("message", if (today > 0) "امروز $today فصل خواندی." else "امروز هنوز نخوانده‌ای.")
            .put("nudge", if (today > 0) "none" else "soft")
    }

    /** The plan's weeks start on its first day; `week` is the one that holds today. */
    private fun plan(u: User): JSONObject {
        val now = LocalDate.now()
        val laid = layout(u)
        val items = todayItems(laid)
        val overdue = laid.filter { it.first.isBefore(now) && !it.second.optBoolean("done") }.sortedBy { it.first }.map { it.second }
        val weekNo = Math.floorDiv(ChronoUnit.DAYS.between(u.planFrom, now), 7L)
        val week = (0L..6L).map { u.planFrom.plusDays(weekNo * 7 + it) }.map { d ->
            val on = laid.filter { it.first == d }.map { it.second }
            JSONObject().put("label", weekdays[d.dayOfWeek.value - 1]).put("date", d.toString()).put("today", d == now)
                .put("past", d.isBefore(now)).put("done", on.count { it.optBoolean("done") }).put("total", on.size).put("items", JSONArray(on))
        }
        val total = courses.values.sumOf { it.second.size }
        return JSONObject().put("enrolled", true).put("score", u.done.size * 10).put("label", "در مسیر")
            .put("message", if (u.replannedOn == now) "برنامه از امروز دوباره چیده شد." else "")
            .put("streak", streak(u)).put("behind", overdue.isNotEmpty()).put("week_no", weekNo + 1)
            .put("today", JSONArray(items)).put("minutes_today", items.filter { !it.optBoolean("done") }.sumOf { it.optInt("minutes") })
            .put("overdue", JSONArray(overdue.take(5))).put("overdue_more", maxOf(0, overdue.size - 5)).put("week", JSONArray(week))
            .put("month_total", total).put("month_done", u.done.size)
    }

    private fun percent(u: User, cid: Int): Int {
        val ch = courses[cid]!!.second
        return ch.count { it.first in u.done } * 100 / ch.size
    }

    private fun myCourses(u: User): JSONObject {
        val rows = JSONArray(courses.map { (id, c) ->
            JSONObject().put("id", id).put("title", c.first).put("done", c.second.count { it.first in u.done })
                .put("total", c.second.size).put("percent", percent(u, id)).put("open", true)
        })
        val done = u.done.size; val total = courses.values.sumOf { it.second.size }
        return JSONObject().put("paths", JSONArray().put(JSONObject().put("id", 1).put("title", "مسیر برنامه‌نویسی")
            .put("percent", done * 100 / total).put("unlocked", true).put("courses", rows)))
            .put("others", JSONArray()).put("summary", JSONObject().put("percent", done * 100 / total).put("done", done).put("total", total))
    }

    private fun course(u: User, id: Int): MockResponse {
        val c = courses[id] ?: return fail(404, "این دوره پیدا نشد.")
        val next = c.second.firstOrNull { it.first !in u.done }?.first ?: 0
        return ok(JSONObject().put("id", id).put("title", c.first).put("open", true).put("next", next)
            .put("done", c.second.count { it.first in u.done }).put("total", c.second.size).put("percent", percent(u, id))
            .put("chapters", JSONArray(c.second.mapIndexed { i, (cid, t) ->
                JSONObject().put("id", cid).put("n", i + 1).put("title", t).put("state", if (cid in u.done) "done" else "new").put("open", true)
            })))
    }

    private fun exams(u: User) = JSONObject().put("exams", JSONArray(courses.map { (id, c) ->
        val p = percent(u, id)
        JSONObject().put("course_id", id).put("title", "آزمونِ " + c.first).put("state", if (p == 100) "available" else "unavailable")
            .put("n_questions", 10).put("passing_score", 70).put("time_limit_minutes", 30).put("attempts", 0)
            .put("best_percent", JSONObject.NULL).put("waiting_until", JSONObject.NULL).put("in_progress", false)
    }))

    private fun league(u: User): JSONObject {
        val ranked = users.values.sortedByDescending { it.done.size }
        return JSONObject().put("rank", ranked.indexOf(u) + 1).put("league", "${ranked.size} نفر")
    }

    private fun offline(u: User, id: Int): MockResponse {
        val (cid, c) = courses.entries.firstOrNull { e -> e.value.second.any { it.first == id } } ?: return fail(404, "این فصل پیدا نشد.")
        val n = c.second.indexOfFirst { it.first == id }
        val title = c.second[n].second
        return ok(JSONObject().put("id", id).put("title", title).put("n", n + 1).put("course_id", cid).put("course", c.first)
            .put("until", System.currentTimeMillis() / 1000 + 7 * 86400).put("rev", "1").put("assets", JSONArray())
            .put("blocks", JSONArray().put(JSONObject().put("id", id * 10).put("html", "<p>$title در «${c.first}»${if (id in u.done) " (خوانده‌شده)" else ""}</p>"))))
    }

    // ----- video lessons: one per chapter, its bytes made on first ask -----

    private val videos = HashMap<Int, ByteArray>()
    private fun video(id: Int) = videos.getOrPut(id) { ByteArray(48 * 1024).also { rnd.nextBytes(it) } }

    private fun vcList() = JSONObject().put("courses", JSONArray(courses.map { (id, c) ->
        JSONObject().put("id", id).put("title", c.first).put("teacher", "استادِ " + c.first).put("lessons", c.second.size).put("seconds", c.second.size * 300)
    }))

    private fun vcCourse(id: Int): MockResponse {
        val c = courses[id] ?: return fail(404, "این دوره پیدا نشد.")
        val lessons = JSONArray(c.second.map { (lid, t) ->
            val v = video(lid)
            JSONObject().put("id", lid).put("title", t).put("seconds", 300).put("playable", true).put("video", JSONObject().put("version", 1)
                .put("size", v.size).put("sha256", sha256(v)))
        })
        return ok(JSONObject().put("course", JSONObject().put("id", id).put("title", c.first)
            .put("sections", JSONArray().put(JSONObject().put("title", c.first).put("lessons", lessons)))))
    }

    private fun vcFile(id: Int, range: String?): MockResponse {
        val v = video(id)
        val from = range?.removePrefix("bytes=")?.substringBefore('-')?.toIntOrNull() ?: 0
        return MockResponse().setResponseCode(if (from > 0) 206 else 200).setBody(okio.Buffer().write(v, from, v.size - from))
    }

    private fun sha256(b: ByteArray) = java.security.MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    private fun version(): MockResponse {
        val r = release
        val latest = if (r == null) JSONObject.NULL else JSONObject().put("code", r.first).put("name", "1.${r.first}.0")
            .put("size", r.second.size).put("size_mb", r.second.size / 1048576.0).put("notes", JSONArray().put("بهبودها"))
            .put("sha256", sha256(r.second))
        return ok(JSONObject().put("latest", latest).put("min_code", 0).put("page_url", "$url/app/"))
    }

    // ----- classes -----

    private fun classes(u: User) = JSONObject().put("classes", JSONArray(meetings.values.filter { !it.ended }.map { m ->
        JSONObject().put("slug", m.slug).put("title", m.title).put("class_title", "جلسه").put("host_name", m.host.name)
            .put("scheduled_at", m.at.toString()).put("is_live", true).put("joinable", true).put("is_host", m.host === u)
            .put("is_private", true).put("duration_min", m.minutes).put("guest_path", "/live/g/${m.guestId}/")
    })).put("can_create_meeting", true).put("meeting_features", JSONArray()
        .put(JSONObject().put("key", "chat").put("label", "گفت‌وگو").put("default", true))
        .put(JSONObject().put("key", "hand").put("label", "دست بلند کردن").put("default", true)))

    private fun meeting(u: User, b: JSONObject): MockResponse {
        val title = b.optString("title").trim()
        if (title.isEmpty()) return fail(400, "نامِ جلسه را بنویس.")
        val m = Meeting("m${nextId++}", java.util.UUID.randomUUID().toString(), title, u, b.optInt("duration_min", 60), b.optInt("capacity", 10),
            b.optBoolean("require_approval", true), b.optJSONObject("features") ?: JSONObject(), OffsetDateTime.now())
        meetings[m.slug] = m
        notify(u, "meeting", "جلسه‌ی «$title» ساخته شد", "classes")
        return ok(JSONObject().put("slug", m.slug).put("guest_path", "/live/g/${m.guestId}/"))
    }

    private fun notify(u: User, kind: String, title: String, target: String) {
        val item = JSONObject().put("id", nextId++).put("kind", kind).put("title", title)
            .put("body", "").put("read", false).put("when", "اکنون").put("target", target)
        u.notifications.add(item)
        for (ws in live[u] ?: return) {
            ws.send(JSONObject().put("type", "notification_item").put("item", item).toString())
            ws.send(unreadFrame(u))
        }
    }

    private fun unread(u: User) = u.notifications.count { !it.optBoolean("read") }
    private fun unreadFrame(u: User) = JSONObject().put("type", "notification_count").put("unread", unread(u)).toString()

    /** A LiveKit-style join token: a JWT whose payload names the person and the room. */
    private fun join(room: String, identity: String, name: String, host: Boolean, features: JSONObject): MockResponse {
        val enc = Base64.getUrlEncoder().withoutPadding()
        val claims = JSONObject().put("sub", identity).put("name", name).put("video", JSONObject().put("room", room))
            .put("metadata", if (host) JSONObject().put("role", "host").toString() else JSONObject().put("features", JSONArray(features.keys().asSequence().filter { features.optBoolean(it) }.toList())).toString())
        // The JWT is left unsigned ("alg" none, empty third part) and its video grant names only
        // the room; a LiveKit server accepts only tokens signed with its API secret, which also
        // name grants such as roomJoin.
        val jwt = enc.encodeToString("{\"alg\":\"none\"}".toByteArray()) + "." + enc.encodeToString(claims.toString().toByteArray()) + "."
        return ok(JSONObject().put("url", url.replace("http", "ws") + "/livekit").put("token", jwt).put("can_publish", host)
            .put("features", JSONArray(features.keys().asSequence().toList())).put("is_host", host).put("seconds_left", JSONObject.NULL))
    }

    private fun classAction(u: User, r: RecordedRequest, seg: List<String>, b: JSONObject): MockResponse {
        val m = meetings[seg.getOrNull(2)] ?: return fail(404, "این کلاس پیدا نشد.")
        val host = m.host === u
        return when (seg.getOrNull(3)) {
            "token" -> { m.present.add(u.id); join(m.slug, "u${u.id}", u.name, host, m.features) }
            "hand" -> { if (b.optBoolean("up")) m.hands.add(u.id) else m.hands.remove(u.id); ok() }
            "leave" -> { m.present.remove(u.id); m.hands.remove(u.id); ok() }
            "state" -> ok(JSONObject().put("is_host", host).put("seconds_left", JSONObject.NULL)
                .put("guests", JSONArray(m.guests.map { g ->
                    JSONObject().put("id", g.id).put("name", g.name).put("waiting", g.status == "waiting")
                        .put("status", g.status).put("hand_raised", g.hand).put("mic", g.mic)
                }))
                .put("participants", JSONArray(users.values.filter { it.id in m.present }.map { p ->
                    JSONObject().put("user_id", p.id).put("name", p.name).put("is_host", p === m.host).put("hand_raised", p.id in m.hands)
                        .put("mic", p.id in m.mics)
                })))
            "guests" -> {
                if (!host) return fail(403, "فقط میزبان می‌تواند.")
                val g = m.guests.firstOrNull { it.id == seg.getOrNull(4)?.toIntOrNull() } ?: return fail(404, "مهمان پیدا نشد.")
                when (b.optString("action")) {
                    "approve" -> g.status = "approved"
                    "block" -> g.status = "blocked"
                    "mic" -> { g.mic = !g.mic; io.livekit.android.LiveKit.permit(m.slug, "g${g.id}", g.mic) }
                    else -> return fail(400, "کارِ نامعلوم.")
                }
                ok()
            }
            "files" -> if (r.method == "POST") upload(m, u, r) else files(m)
            "file" -> file(m, seg.getOrNull(4))
            "grant" -> if (!host) fail(403, "فقط میزبان می‌تواند.")
                else { if (b.optBoolean("on")) m.mics.add(b.optInt("user_id")) else m.mics.remove(b.optInt("user_id"))
                    io.livekit.android.LiveKit.permit(m.slug, "u${b.optInt("user_id")}", b.optBoolean("on")); ok() }
            else -> fail(404, "مسیر پیدا نشد.")
        }
    }

    private fun guest(method: String, seg: List<String>, b: JSONObject, bearer: String?): MockResponse {
        val m = meetings.values.firstOrNull { it.guestId == seg.getOrNull(2) } ?: return fail(404, "این لینک جلسه معتبر نیست.")
        if (seg.size == 3) return ok(JSONObject().put("title", m.title).put("host", m.host.name).put("ended", m.ended)
            .put("require_approval", m.approval))
        if (seg[3] == "join") {
            val name = b.optString("name").trim()
            if (name.isEmpty()) return fail(400, "نامت را بنویس.")
            if (m.guests.count { it.status != "blocked" } >= m.capacity) return fail(409, "ظرفیتِ جلسه پر است.")
            val g = Guest(nextId++, name, token()).apply { if (!m.approval) status = "approved" }
            m.guests.add(g)
            if (m.approval) notify(m.host, "guest", "$name پشتِ در است", "classes")
            return ok(JSONObject().put("token", g.token).put("status", g.status))
        }
        if (seg[3] == "file") return if (m.guests.any { bearer in it.media }) file(m, seg.getOrNull(4)) else fail(401, "دوباره وارد جلسه شو.")
        val g = m.guests.firstOrNull { it.token == bearer } ?: return fail(401, "دوباره درخواست بده.")
        return when (seg[3]) {
            "status" -> ok(JSONObject().put("status", if (m.ended) "ended" else g.status))
            "token" -> if (g.status == "approved") join(m.slug, "g${g.id}", g.name, false, m.features)
                else fail(403, "هنوز پذیرفته نشده‌ای.")
            "hand" -> { g.hand = b.optBoolean("up"); ok() }
            "leave" -> { g.status = "left"; ok() }
            "media-token" -> ok(JSONObject().put("token", token().also { g.media.add(it) }))
            "files" -> files(m)
            else -> fail(404, "مسیر پیدا نشد.")
        }
    }

    // ----- class files -----

    private fun files(m: Meeting) = ok(JSONObject().put("files", JSONArray(m.files.map { it.first })))

    /** A file added to a class by its host or one who is in it: the form's part that carries a file name. */
    private fun upload(m: Meeting, u: User, r: RecordedRequest): MockResponse {
        if (u.id !in m.present && m.host !== u) return fail(404, "این کلاس پیدا نشد.")
        var name = ""; var mime = ""; var bytes = ByteArray(0)
        MultipartReader(r.body, r.getHeader("Content-Type")!!.toMediaTypeOrNull()!!.parameter("boundary")!!).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"] ?: ""
                if (!disposition.contains("filename=")) continue
                name = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: "file"
                mime = part.headers["Content-Type"] ?: ""
                bytes = part.body.readByteArray()
            }
        }
        if (bytes.isEmpty()) return fail(400, "فایل خالی است.")
        val kind = when { mime == "application/pdf" -> "pdf"; mime.startsWith("video/") -> "video"; mime.startsWith("audio/") -> "audio"; else -> "file" }
        val f = JSONObject().put("id", nextId++).put("kind", kind).put("name", name).put("tk", token())
        m.files.add(f to bytes)
        return ok(JSONObject().put("files", JSONArray().put(f)))
    }

    private fun file(m: Meeting, id: String?): MockResponse =
        m.files.firstOrNull { it.first.optInt("id").toString() == id }?.let { MockResponse().setBody(okio.Buffer().write(it.second)) }
            ?: fail(404, "فایل پیدا نشد.")

    // ----- WebSockets -----

    private fun socket(path: String, bearer: String?): MockResponse {
        val u = sessions[bearer ?: ""]?.first
        val guest = meetings.values.flatMap { it.guests }.firstOrNull { it.token == bearer }
        if (u == null && guest == null) return MockResponse().setResponseCode(401)
        val name = u?.name ?: guest!!.name
        // A class's chat is one room whether it is opened by the class slug or by its guest link.
        val key = Regex("^/ws/class-chat/g/([^/]+)/").find(path)?.let { g ->
            meetings.values.firstOrNull { it.guestId == g.groupValues[1] }?.let { "/ws/class-chat/${it.slug}/" } } ?: path
        val room = path.startsWith("/ws/chat-app/")
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                chats.getOrPut(key) { CopyOnWriteArrayList() }.add(webSocket to name)
                if (room) webSocket.send(JSONObject().put("type", "history").put("messages", JSONArray(said(key)
                    .map { m -> JSONObject(m.toString()).put("mine", m.optString("name") == name) })).toString())
                if (path.startsWith("/ws/notifications-app/") && u != null) {
                    live.getOrPut(u) { CopyOnWriteArrayList() }.add(webSocket)
                    webSocket.send(unreadFrame(u))
                }
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                val o = try { JSONObject(text) } catch (_: Exception) { return }
                if (o.optString("type") != "message") return
                val msg = o.optString("text").trim().take(2000)
                if (msg.isEmpty()) return
                // A chat room (/ws/chat-app/N/) keeps its messages and sends them as new_message; a class chat only relays.
                val m = JSONObject().put("id", said(key).size + 1).put("type", "text").put("name", name).put("text", msg)
                if (room) said(key).add(m)
                for ((ws, _) in chats[key] ?: return) ws.send(if (room) JSONObject().put("type", "new_message")
                    .put("message", JSONObject(m.toString()).put("mine", ws === webSocket)).toString()
                    else JSONObject().put("type", "message").put("name", name).put("text", msg).put("mine", ws === webSocket).toString())
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { gone(webSocket) }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { gone(webSocket) }
            private fun gone(webSocket: WebSocket) { chats[key]?.removeIf { it.first === webSocket }; u?.let { live[it]?.remove(webSocket) } }
        })
    }
}
