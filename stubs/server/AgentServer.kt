/*
 * Stand-in for the assistant's gateway (agent-host.example), which can't be had here; FlameServer
 * hands it every path under /codeagent/ and /gw/. It swaps a session for an assistant token, keeps
 * threads and tasks in memory and streams each task's events over a WebSocket. It runs no model:
 * the assistant keeps the thread's notes.md, adds each message to it (asking first whether to add
 * to or replace notes already there) and answers with what the file now holds, word by word. A
 * thread bound to a phone folder first has the phone list that folder and answers with the list.
 * It also holds the share box: files sent between users in parts and fetched by a one-time link,
 * and each account's list of servers, which report this machine's own CPU, RAM and disk use.
 * Packs are never sold: buying answers 402.
 */
package ir.belrifen.flame.stub

import ir.belrifen.flame.stub.FlameServer.User
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.management.ManagementFactory
import java.time.LocalDate
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

class AgentServer(private val users: () -> Collection<User>, private val lock: Any) {
    class Conv(val id: String, val owner: User, val title: String, val local: Boolean) {
        val tasks = ArrayList<Task>()
        var notes = ""
    }
    class Task(val id: String, val conv: Conv, val input: String) {
        val events = ArrayList<JSONObject>()
        val watchers = CopyOnWriteArrayList<WebSocket>()
        var status = "running"
        var asked = ""            // request id of the open question or phone tool
        var before: String? = null   // notes.md before this task wrote it
        var undone = false
    }
    class Item(val token: String, val from: User, val to: User, val name: String, val bytes: ByteArray, val note: String) {
        var seen = false; var downloads = 0; var hiddenFrom = HashSet<User>(); val on: LocalDate = LocalDate.now()
    }
    class Upload(val from: User, val to: User, val name: String, val size: Long, val note: String) {
        val data = ByteArrayOutputStream(); var next = 0
    }

    private val tokens = HashMap<String, User>()
    private val convs = LinkedHashMap<String, Conv>()
    private val tasks = HashMap<String, Task>()
    private val items = ArrayList<Item>()
    private val uploads = HashMap<String, Upload>()
    private val links = HashMap<String, Item>()
    private val servers = HashMap<User, ArrayList<JSONObject>>()
    private val clock = Executors.newSingleThreadScheduledExecutor { Thread(it).apply { isDaemon = true } }

    fun username(u: User) = "u" + u.id

    private fun id() = UUID.randomUUID().toString().replace("-", "")
    private fun reply(status: Int, body: Any) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json").setBody(body.toString())
    private fun fail(status: Int, detail: String) = reply(status, JSONObject().put("detail", detail))

    fun route(r: RecordedRequest, seg: List<String>, body: JSONObject, bearer: String?, session: User?): MockResponse {
        val method = r.method!!
        if (seg[0] == "codeagent") {
            session ?: return fail(401, "not signed in")
            val base = JSONObject().put("base_url", "https://agent-host.example/gw")
            return when (seg.getOrNull(2)) {
                "status" -> reply(200, base.put("enabled", true).put("bale_linked", false))
                "token" -> reply(200, base.put("token", id().also { tokens[it] = session }).put("expires_in", 3600))
                "packs" -> if (seg.size > 3) reply(402, JSONObject().put("message", "پرداخت انجام نشد؛ بسته فعال نشد."))
                    else reply(200, JSONObject().put("packs", JSONArray()))
                else -> fail(404, "not found")
            }
        }
        if (seg.getOrNull(1) == "d") return links.remove(seg.getOrNull(2))?.let {
            MockResponse().setBody(okio.Buffer().write(it.bytes)) } ?: fail(404, "not found")
        val u = tokens[bearer ?: ""] ?: return fail(401, "bad token")
        val rest = seg.drop(2)
        return when (rest.getOrNull(0)) {
            "threads" -> threads(u, method, rest)
            "tasks" -> tasks(u, method, rest, body, r.requestUrl!!.queryParameter("after")?.toLongOrNull() ?: 0)
            "share" -> share(u, method, rest, body, r.requestUrl!!.queryParameter("box"))
            "servers" -> if (rest.size == 1) servers(u, method, body) else fail(404, "not found")
            else -> fail(404, "not found")
        }
    }

    // ----- servers: kept per account; no machine is commanded, so each reports the one this runs on -----

    private fun servers(u: User, method: String, b: JSONObject): MockResponse {
        val mine = servers.getOrPut(u) { ArrayList() }
        if (method != "POST") return reply(200, JSONObject().put("servers", JSONArray(mine.map { figures(it) })))
        val name = b.optString("name").trim()
        if (name.isEmpty()) return fail(400, "empty name")
        val s = JSONObject().put("id", id()).put("name", name).put("workdir", b.optString("workdir"))
            .put("backup", b.optString("backup")).put("level", b.optInt("level"))
        mine.add(s)
        return reply(200, figures(s))
    }

    /** CPU, RAM and disk use in percent, read from the operating system when asked. */
    private fun figures(s: JSONObject): JSONObject {
        val os = ManagementFactory.getOperatingSystemMXBean() as com.sun.management.OperatingSystemMXBean
        val root = File("/")
        return JSONObject(s.toString()).put("online", true).put("cpu", (os.cpuLoad.coerceAtLeast(0.0) * 100).roundToInt())
            .put("ram", (100 - os.freeMemorySize * 100.0 / os.totalMemorySize).roundToInt())
            .put("disk", (100 - root.usableSpace * 100.0 / root.totalSpace).roundToInt())
    }

    // ----- threads and tasks -----

    private fun threads(u: User, method: String, rest: List<String>): MockResponse {
        if (rest.size == 1) return reply(200, JSONArray(convs.values.filter { it.owner === u }.reversed().map {
            JSONObject().put("id", it.id).put("title", it.title) }))
        val c = convs[rest[1]]?.takeIf { it.owner === u } ?: return fail(404, "thread not found")
        if (method == "DELETE") { convs.remove(c.id); return reply(200, JSONObject()) }
        return reply(200, JSONObject().put("id", c.id).put("title", c.title).put("tasks", JSONArray(c.tasks.map { taskJson(it) })))
    }

    private fun taskJson(t: Task) = JSONObject().put("id", t.id).put("input", t.input).put("status", t.status)
        .put("files", JSONArray(if (t.before != null) listOf("notes.md") else emptyList())).put("undone", t.undone)

    private fun tasks(u: User, method: String, rest: List<String>, b: JSONObject, after: Long): MockResponse {
        if (rest.size == 1) {
            val input = b.optString("input").trim()
            if (input.isEmpty()) return fail(400, "empty input")
            val c = if (b.has("thread")) convs[b.optString("thread")]?.takeIf { it.owner === u } ?: return fail(404, "thread not found")
                else Conv(id(), u, input.take(40), b.optString("target") == "local").also { convs[it.id] = it }
            if (c.tasks.any { it.status == "running" }) return fail(409, "the previous message is still running")
            val t = Task(id(), c, input)
            c.tasks.add(t); tasks[t.id] = t
            start(t)
            return reply(200, JSONObject().put("thread", c.id).put("task", t.id))
        }
        val t = tasks[rest[1]]?.takeIf { it.conv.owner === u } ?: return fail(404, "task not found")
        return when (rest.getOrNull(2)) {
            null -> reply(200, taskJson(t))
            "events" -> reply(200, JSONArray(t.events.filter { it.getLong("seq") > after }))
            "cancel" -> if (t.status != "running") fail(409, "task already finished")
                else { end(t, "cancelled"); reply(200, JSONObject()) }
            "answer", "tool-result" -> if (t.status != "running" || t.asked != b.optString("request_id")) fail(409, "the request is not pending")
                else { t.asked = ""; clock.execute { synchronized(lock) { carryOn(t, b.optString("answer", b.optString("output"))) } }; reply(200, JSONObject()) }
            "undo" -> when {
                t.before == null -> fail(409, "this message changed no file")
                t.undone -> fail(409, "already undone")
                t.conv.tasks.last { it.before != null } !== t -> fail(409, "only the latest changes can be undone")
                else -> { t.conv.notes = t.before!!; t.undone = true; reply(200, JSONObject().put("files", JSONArray().put("notes.md"))) }
            }
            else -> fail(404, "not found")
        }
    }

    private fun emit(t: Task, e: JSONObject) {
        e.put("seq", t.events.size + 1L)
        t.events.add(e)
        for (w in t.watchers) w.send(e.toString())
    }

    private fun end(t: Task, status: String) {
        t.status = status; t.asked = ""
        emit(t, JSONObject().put("kind", "end").put("status", status))
    }

    /** A phone-folder thread lists the folder first; otherwise notes already there raise a question. */
    private fun start(t: Task) {
        t.asked = id()
        when {
            t.conv.local && t.conv.tasks.size == 1 -> emit(t, JSONObject().put("kind", "local_tool").put("request_id", t.asked)
                .put("name", "list_dir").put("args", JSONObject().put("path", "")))
            t.conv.notes.isNotEmpty() -> emit(t, JSONObject().put("kind", "question").put("request_id", t.asked)
                .put("text", "notes.md پر است؛ به آن بیفزایم یا جایش بنویسم؟").put("options", JSONArray().put("افزودن").put("جایگزینی")))
            else -> { t.asked = ""; carryOn(t, "") }
        }
    }

    /** Writes notes.md as the answer asks, then streams the answer a word every 100 ms. */
    private fun carryOn(t: Task, answer: String) {
        if (t.status != "running") return
        val c = t.conv
        t.before = c.notes
        c.notes = (if (answer == "جایگزینی") "" else c.notes) + "- " + t.input + "\n"
        val listed = if (c.local && c.tasks.first() === t) "در پوشه‌ات: " + answer.lines().filter { it.isNotBlank() }.joinToString("، ") + "\n" else ""
        val words = (listed + "notes.md حالا " + c.notes.lines().count { it.isNotEmpty() } + " یادداشت دارد: " +
            c.notes.lines().filter { it.isNotEmpty() }.joinToString(" ") { it.removePrefix("- ") }).split(" ")
        words.forEachIndexed { i, w ->
            clock.schedule({ synchronized(lock) {
                if (t.status == "running") emit(t, JSONObject().put("kind", "text").put("text", (if (i > 0) " " else "") + w))
                if (i == words.lastIndex && t.status == "running") end(t, "done")
            } }, 100L * (i + 1), TimeUnit.MILLISECONDS)
        }
    }

    fun stream(seg: List<String>, token: String?, after: Long): MockResponse {
        val t = tasks[seg.getOrNull(3)]?.takeIf { it.conv.owner === tokens[token ?: ""] } ?: return MockResponse().setResponseCode(401)
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(lock) {
                t.events.filter { it.getLong("seq") > after }.forEach { webSocket.send(it.toString()) }
                t.watchers.add(webSocket); Unit
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { t.watchers.remove(webSocket) }
            override fun onFailure(webSocket: WebSocket, e: Throwable, response: Response?) { t.watchers.remove(webSocket) }
        })
    }

    // ----- share box -----

    private val maxBytes = 20L * 1024 * 1024
    private val dailyFiles = 20

    private fun share(u: User, method: String, rest: List<String>, b: JSONObject, box: String?): MockResponse {
        val today = items.count { it.from === u && it.on == LocalDate.now() }
        if (rest.size == 1) {
            val mine = box == "out"
            val shown = items.filter { (if (mine) it.from else it.to) === u && u !in it.hiddenFrom }.reversed()
            return reply(200, JSONObject()
                .put("limits", JSONObject().put("can_send", true).put("max_bytes", maxBytes).put("keep_days", 30)
                    .put("today", today).put("daily_files", dailyFiles))
                .put("unseen", items.count { it.to === u && !it.seen && u !in it.hiddenFrom })
                .put("items", JSONArray(shown.map { i -> val other = if (mine) i.to else i.from
                    JSONObject().put("token", i.token).put("kind", "file").put("name", i.name).put("size", i.bytes.size)
                        .put("mine", mine).put("seen", i.seen).put("downloads", i.downloads).put("note", i.note)
                        .put("user", username(other)).put("user_name", other.name) })))
        }
        if (rest[1] == "users") return users().firstOrNull { username(it) == rest.getOrNull(2) }
            ?.let { reply(200, JSONObject().put("user", username(it)).put("name", it.name)) } ?: fail(404, "user not found")
        if (rest[1] == "send") {
            if (rest.size == 2) {
                val to = users().firstOrNull { username(it) == b.optString("to") } ?: return fail(404, "user not found")
                val size = b.optLong("size")
                if (size > maxBytes) return fail(413, "the file is larger than the limit")
                if (today >= dailyFiles) return fail(429, "too many files today")
                val id = id()
                uploads[id] = Upload(u, to, b.optString("name").take(120), size, b.optString("note").take(200))
                return reply(200, JSONObject().put("id", id).put("chunk", 64 * 1024))
            }
            val up = uploads[rest[2]]?.takeIf { it.from === u } ?: return fail(404, "upload not found")
            when {
                method == "DELETE" -> uploads.remove(rest[2])
                rest.getOrNull(3) == "done" -> {
                    uploads.remove(rest[2])
                    if (up.data.size().toLong() != up.size) return fail(400, "the file did not arrive completely")
                    items.add(Item(id(), u, up.to, up.name, up.data.toByteArray(), up.note))
                }
                rest.getOrNull(3)?.toIntOrNull() != up.next -> return fail(409, "part ${up.next} is expected next")
                else -> {
                    up.data.write(Base64.getDecoder().decode(b.optString("data"))); up.next++
                    if (up.data.size() > up.size) { uploads.remove(rest[2]); return fail(400, "the file did not arrive completely") }
                }
            }
            return reply(200, JSONObject())
        }
        val i = items.firstOrNull { it.token == rest[1] && (it.from === u || it.to === u) } ?: return fail(404, "not found")
        when {
            method == "DELETE" -> if (i.from === u) items.remove(i) else i.hiddenFrom.add(u)
            rest.getOrNull(2) == "seen" -> if (i.to === u) i.seen = true
            rest.getOrNull(2) == "link" -> {
                if (i.to === u) { i.seen = true; i.downloads++ }
                return reply(200, JSONObject().put("path", "/d/" + id().also { links[it] = i }))
            }
        }
        return reply(200, JSONObject())
    }
}
