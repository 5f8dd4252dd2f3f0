/*
 * The app's client for its server at BuildConfig.BASE_URL, on okhttp. Every call is blocking and
 * runs off the main thread. Calls that return text or a parsed object turn a 401 into
 * AuthException, a 403 with error "tfa" into TwoFactorException and any other failure into
 * ApiException with the server's message; calls that return Resp leave the status to the caller.
 * The system property flame.server, when set, points the server and the other hosts the code names
 * at one origin on this machine (for the stand-in server of stubs/).
 */
package ir.belrifen.flame

import android.os.Build
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

object Api {
    /**
     * The base of the auth and two-factor exceptions, so a caller can catch all three server
     * failures as one type.
     */
    open class ApiException(message: String? = null) : Exception(message)
    class AuthException : ApiException("از حساب خارج شدی؛ دوباره وارد شو.")
    class TwoFactorException : ApiException("ورودِ دومرحله‌ای لازم است.")

    /** A reply whose status the caller reads itself. */
    class Resp(val status: Int, val json: JSONObject) {
        fun message(): String = json.optString("message", "")
    }

    /**
     * sizeMb is the server's display figure; size and sha256 describe the file that downloadApp
     * fetches.
     */
    class AppLatest(val code: Int, val name: String, val sizeMb: Double, val notes: List<String>,
                    val size: Long, val sha256: String)
    class NewMeeting(val slug: String, val guestPath: String)
    class GuestRoomInfo(val title: String, val host: String, val ended: Boolean, val requireApproval: Boolean)
    class JoinInfo(val url: String, val token: String, val canPublish: Boolean, val features: Set<String>,
                   val isHost: Boolean, val secondsLeft: Int)
    /**
     * tk goes back to the server as the ?tk= query of the matching file download.
     */
    class RoomFileInfo(val id: Int, val kind: String, val name: String, val tk: String)

    /**
     * Once set, every request from request() and vcOpenFile sends it as X-App-Install; it is
     * volatile because it is written on one thread and read by callers on others.
     */
    @Volatile var installId: String? = null
        private set
    /**
     * minCode, storeUrl and pageUrl stay at their defaults until appVersion succeeds once.
     */
    @Volatile var minCode: Int = 0
        private set
    @Volatile var storeUrl: String = ""
        private set
    @Volatile var pageUrl: String = ""
        private set

    fun setInstallId(id: String) { installId = id }

    /**
     * Read on every call, so the property can be set or changed while the app runs; trailing
     * slashes are removed so paths join with exactly one slash.
     */
    private val server: String? get() = System.getProperty("flame.server")?.trimEnd('/')

    /** Points one of the code's own addresses at flame.server when it is set. */
    fun local(url: String): String = server?.let {
        url.replace(Regex("^https://(app|agent-host|lessons|school)\\.example"), it)
    } ?: url

    /**
     * One shared client with a 15 s connect timeout and a 30 s read timeout; vcOpenFile uses
     * HttpURLConnection and sets the same limits itself.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * Used for query values, such as cursors, paths and file keys.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private fun request(method: String, path: String, token: String?, body: JSONObject?): Request {
        // The base address also goes through local, so flame.server redirects every API call.
        val b = Request.Builder().url(local(BuildConfig.BASE_URL) + path)
            .header("User-Agent", "BelriFenApp/1.39.0 (Android ${Build.VERSION.RELEASE})")
            .header("Accept", "application/json")
        token?.let { b.header("Authorization", "Bearer $it") }
        installId?.let { b.header("X-App-Install", it) }
        val rb = body?.toString()?.toRequestBody(JSON)
        // GET is sent without a body; any other method with no body gets "{}", because OkHttp
        // refuses methods such as POST without one.
        return b.method(method, rb ?: if (method == "GET") null else "{}".toRequestBody(JSON)).build()
    }

    /** Any status comes back; a body that is not a JSON object reads as an empty one. */
    private fun resp(method: String, path: String, token: String?, body: JSONObject? = null): Resp =
        client.newCall(request(method, path, token, body)).execute().use { r ->
            val text = r.body?.string() ?: ""
            // A body that is not a JSON object becomes an empty object, so message() then returns
            // "".
            Resp(r.code, try { JSONObject(text) } catch (_: Exception) { JSONObject() })
        }

    /** The reply's text on 2xx; otherwise the matching exception. */
    private fun text(method: String, path: String, token: String?, body: JSONObject? = null): String =
        text(request(method, path, token, body))

    private fun text(req: Request): String =
        client.newCall(req).execute().use { r ->
            val text = r.body?.string() ?: ""
            // On success the raw text is returned unparsed; callers parse it themselves or through
            // json().
            if (r.isSuccessful) return text
            val j = try { JSONObject(text) } catch (_: Exception) { JSONObject() }
            if (r.code == 401) throw AuthException()
            if (r.code == 403 && j.optString("error") == "tfa") throw TwoFactorException()
            // Without a server message, the text carries the status code, for example "(500)" for
            // a bare 500.
            throw ApiException(j.optString("message", "").ifEmpty { "خطای سرور (${r.code})." })
        }

    /**
     * A 2xx reply that is not a JSON object makes the JSONObject constructor throw JSONException.
     */
    private fun json(method: String, path: String, token: String?, body: JSONObject? = null) =
        JSONObject(text(method, path, token, body))

    // ----- sign-in and account -----

    /** Asks the server to send a sign-in code to the phone. */
    fun requestCode(phone: String) { text("POST", "/api/auth/code/", null, JSONObject().put("phone", phone)) }

    /** Exchanges the phone and its code for the session token. */
    fun verifyCode(phone: String, code: String): String =
        json("POST", "/api/auth/verify/", null, JSONObject().put("phone", phone).put("code", code)).getString("token")

    /** Sends the second-factor code for an account that has one. */
    fun twoFactor(token: String, code: String) { text("POST", "/api/auth/2fa/", token, JSONObject().put("code", code)) }

    fun fetchMe(token: String): String = text("GET", "/api/me/", token)
    fun fetchState(token: String): String = text("GET", "/api/state/", token)

    fun sendCrash(token: String?, report: JSONObject) { text("POST", "/api/app/crash/", token, report) }

    fun appVersion(token: String): AppLatest? {
        val j = json("GET", "/api/app/version/", token)
        // These fields are stored before latest is checked, so they update even when the server
        // offers no newer build.
        minCode = j.optInt("min_code", 0)
        storeUrl = j.optString("store_url", "")
        pageUrl = j.optString("page_url", "")
        val l = j.optJSONObject("latest") ?: return null
        val notes = l.optJSONArray("notes") ?: JSONArray()
        return AppLatest(l.optInt("code"), l.optString("name"), l.optDouble("size_mb", 0.0),
            (0 until notes.length()).map { notes.optString(it) }, l.optLong("size"), l.optString("sha256"))
    }

    fun downloadApp(token: String, file: File, progress: (got: Long, total: Long) -> Unit) =
        download(request("GET", "/api/app/download/", token, null), file, progress)

    /**
     * Unlike text(), only 401 gets its own exception here; progress runs after each chunk of up to
     * 64 KiB, and total is -1 when the server sends no length.
     */
    private fun download(req: Request, file: File, progress: (got: Long, total: Long) -> Unit = { _, _ -> }) {
        client.newCall(req).execute().use { r ->
            if (r.code == 401) throw AuthException()
            if (!r.isSuccessful) throw ApiException("دانلود انجام نشد (${r.code}).")
            val body = r.body ?: throw ApiException("دانلود انجام نشد.")
            val total = body.contentLength()
            var got = 0L
            // Missing parent folders are created; the target file is overwritten from the start.
            file.parentFile?.mkdirs()
            body.byteStream().use { inp ->
                file.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = inp.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n); got += n
                        progress(got, total)
                    }
                }
            }
        }
    }

    // ----- study -----

    fun fetchPlan(token: String): String = text("GET", "/api/plan/", token)
    fun replan(token: String): String = text("POST", "/api/plan/replan/", token)
    fun fetchExams(token: String): String = text("GET", "/api/exams/", token)
    fun fetchCourses(token: String): String = text("GET", "/api/courses/", token)
    fun fetchCourse(token: String, id: Int): String = text("GET", "/api/courses/$id/", token)
    fun fetchReview(token: String): String = text("GET", "/api/review/", token)
    fun fetchLeague(token: String): String = text("GET", "/api/league/", token)
    fun fetchNotifications(token: String): String = text("GET", "/api/notifications/", token)
    /** Marks one notice read; the answer is the list again, as fetchNotifications gives it. */
    fun readNotification(token: String, id: Int): String = text("POST", "/api/notifications/$id/read/", token)
    fun slides(token: String): String = text("GET", "/api/slides/", token)
    fun offerings(token: String): String = text("GET", "/api/offerings/", token)

    // ----- profile: support, wallet, social -----

    fun support(token: String): String = text("GET", "/api/support/", token)
    fun sendSupport(token: String, message: String): String =
        text("POST", "/api/support/", token, JSONObject().put("text", message))
    /** A page of the wallet's history; before is the last id shown, or 0 for the newest. */
    fun wallet(token: String, before: Int): String =
        text("GET", "/api/wallet/" + if (before > 0) "?before=$before" else "", token)
    fun socialFeed(token: String, cursor: String): String =
        text("GET", "/api/social/" + if (cursor.isNotEmpty()) "?cursor=" + enc(cursor) else "", token)
    fun socialPost(token: String, id: Int): String = text("GET", "/api/social/$id/", token)
    fun socialCreate(token: String, message: String, code: String, lang: String): String =
        text("POST", "/api/social/", token, JSONObject().put("text", message).put("code", code).put("lang", lang))
    fun socialComment(token: String, id: Int, message: String): String =
        text("POST", "/api/social/$id/comments/", token, JSONObject().put("text", message))

    // ----- classes -----

    fun fetchClasses(token: String): String = text("GET", "/api/classes/", token)

    fun createMeeting(token: String, title: String, minutes: Int, capacity: Int, approval: Boolean,
                      features: Map<String, Any?>): NewMeeting {
        val f = JSONObject()
        // Each map entry becomes one key of the "features" object, with values passed to
        // JSONObject.put unchanged.
        features.forEach { (k, v) -> f.put(k, v) }
        val j = json("POST", "/api/classes/meetings/", token, JSONObject().put("title", title)
            .put("duration_min", minutes).put("capacity", capacity).put("require_approval", approval)
            .put("features", f))
        return NewMeeting(j.getString("slug"), j.optString("guest_path"))
    }

    private fun joinInfo(j: JSONObject): JoinInfo {
        val f = j.optJSONArray("features") ?: JSONArray()
        return JoinInfo(j.getString("url"), j.getString("token"), j.optBoolean("can_publish"),
            (0 until f.length()).map { f.optString(it) }.toSet(), j.optBoolean("is_host"),
            if (j.isNull("seconds_left")) -1 else j.optInt("seconds_left", -1))
    }

    fun classToken(token: String, slug: String): JoinInfo = joinInfo(json("POST", "/api/classes/$slug/token/", token))
    fun classState(token: String, slug: String): Resp = resp("GET", "/api/classes/$slug/state/", token)
    fun classHand(token: String, slug: String, up: Boolean) {
        text("POST", "/api/classes/$slug/hand/", token, JSONObject().put("up", up))
    }
    fun classLeave(token: String, slug: String) { text("POST", "/api/classes/$slug/leave/", token) }
    fun guestAction(token: String, slug: String, guestId: Int, action: String): Resp =
        resp("POST", "/api/classes/$slug/guests/$guestId/", token, JSONObject().put("action", action))
    fun grant(token: String, slug: String, userId: Int, what: String, on: Boolean): Resp =
        resp("POST", "/api/classes/$slug/grant/", token, JSONObject().put("user_id", userId).put("what", what).put("on", on))
    fun downloadFile(token: String, slug: String, fileId: Int, out: File, tk: String) =
        download(request("GET", "/api/classes/$slug/file/$fileId/?tk=${enc(tk)}", token, null), out)

    private fun files(j: JSONObject): List<RoomFileInfo> {
        val a = j.optJSONArray("files") ?: JSONArray()
        // getJSONObject throws if any entry of files is not an object.
        return (0 until a.length()).map { a.getJSONObject(it) }
            .map { RoomFileInfo(it.getInt("id"), it.optString("kind"), it.optString("name"), it.optString("tk")) }
    }
    fun classFiles(token: String, slug: String): List<RoomFileInfo> = files(json("GET", "/api/classes/$slug/files/", token))
    fun uploadFile(token: String, slug: String, file: File, name: String, mime: String, title: String, caption: String,
                   description: String): RoomFileInfo {
        val form = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", name, file.asRequestBody(mime.toMediaType()))
            .addFormDataPart("title", title).addFormDataPart("caption", caption)
            .addFormDataPart("description", description).build()
        // The request is first built with an empty body to get the headers, then its body is
        // swapped for the multipart form; first() throws if the reply lists no files.
        return files(JSONObject(text(request("POST", "/api/classes/$slug/files/", token, null).newBuilder().post(form).build()))).first()
    }

    // ----- guests (by the id of a /live/g/<id> link) -----

    private fun gid(link: String) = link.trimEnd('/').substringAfterLast('/')

    fun guestInfo(link: String): GuestRoomInfo {
        val j = json("GET", "/api/g/${gid(link)}/", null)
        // A room that does not say otherwise is treated as requiring approval.
        return GuestRoomInfo(j.optString("title"), j.optString("host"), j.optBoolean("ended"),
            j.optBoolean("require_approval", true))
    }

    /** Returns (guest token, status). */
    fun guestJoin(link: String, name: String): Pair<String, String> {
        val j = json("POST", "/api/g/${gid(link)}/join/", null, JSONObject().put("name", name))
        // A join reply without a status is read as "waiting".
        return j.getString("token") to j.optString("status", "waiting")
    }

    fun guestStatus(link: String, guestToken: String): String =
        json("GET", "/api/g/${gid(link)}/status/", guestToken).optString("status", "waiting")
    fun guestToken(link: String, guestToken: String): JoinInfo = joinInfo(json("POST", "/api/g/${gid(link)}/token/", guestToken))
    fun guestHand(link: String, guestToken: String, up: Boolean) {
        text("POST", "/api/g/${gid(link)}/hand/", guestToken, JSONObject().put("up", up))
    }
    fun guestLeave(link: String, guestToken: String) { text("POST", "/api/g/${gid(link)}/leave/", guestToken) }
    fun guestMediaToken(link: String, guestToken: String): String =
        json("POST", "/api/g/${gid(link)}/media-token/", guestToken).getString("token")
    fun guestFiles(link: String, guestToken: String): List<RoomFileInfo> = files(json("GET", "/api/g/${gid(link)}/files/", guestToken))
    fun downloadGuestFile(link: String, mediaToken: String, fileId: Int, out: File, tk: String) =
        download(request("GET", "/api/g/${gid(link)}/file/$fileId/?tk=${enc(tk)}", mediaToken, null), out)

    // ----- offline chapters -----

    fun offlineChapter(token: String, id: Int): String = text("GET", "/api/offline/chapters/$id/", token)

    /** One asset's bytes, or null when it is missing or larger than max. */
    fun fetchAsset(token: String, path: String, max: Int): ByteArray? =
        client.newCall(request("GET", "/api/offline/asset/?path=${enc(path)}", token, null)).execute().use { r ->
            if (r.code == 401) throw AuthException()
            val b = r.body ?: return null
            // Apart from 401, any failed status returns null rather than throwing.
            if (!r.isSuccessful || b.contentLength() > max) return null
            // When the length is unknown (-1), it passes the earlier check, so the size is checked
            // again after reading all the bytes.
            b.bytes().takeIf { it.size <= max }
        }

    fun offlineCheck(token: String, ids: List<Int>): String =
        text("POST", "/api/offline/check/", token, JSONObject().put("ids", JSONArray(ids)))
    fun offlineProgress(token: String, payload: JSONObject): String = text("POST", "/api/offline/progress/", token, payload)

    // ----- video lessons -----

    fun vcDeviceKey(token: String, publicKey: String): Resp =
        resp("POST", "/api/vc/device-key/", token, JSONObject().put("public_key", publicKey))
    fun vcCourses(token: String): String = text("GET", "/api/vc/courses/", token)
    fun vcCourse(token: String, id: Int): String = text("GET", "/api/vc/courses/$id/", token)
    fun vcLicense(token: String, lesson: Int): Resp = resp("POST", "/api/vc/lessons/$lesson/license/", token)
    fun vcProgress(token: String, lesson: Int, position: Int, watched: Int, completed: Boolean): Resp =
        resp("POST", "/api/vc/lessons/$lesson/progress/", token, JSONObject().put("position", position)
            .put("watched", watched).put("completed", completed))

    /** The lesson's video file from byte `from` on; the caller reads the status and the stream. */
    fun vcOpenFile(token: String, lesson: Int, version: Int, from: Long): HttpURLConnection {
        // A plain HttpURLConnection, so only the auth and install headers are set here, and the
        // caller opens the connection.
        val c = URL(local(BuildConfig.BASE_URL) + "/api/vc/lessons/$lesson/file/?v=$version").openConnection() as HttpURLConnection
        c.connectTimeout = 15000
        c.readTimeout = 30000
        c.setRequestProperty("Authorization", "Bearer $token")
        installId?.let { c.setRequestProperty("X-App-Install", it) }
        // With from = 0 no Range is sent and the whole file is requested.
        if (from > 0) c.setRequestProperty("Range", "bytes=$from-")
        return c
    }
}
