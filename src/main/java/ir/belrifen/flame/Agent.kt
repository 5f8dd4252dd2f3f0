package ir.belrifen.flame

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.util.Base64
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the BelriFen Agent. The session token is exchanged for an
 * Agent-only bearer token, then requests go to the Agent gateway at [baseUrl].
 */
object Agent {
    class Status(val enabled: Boolean, val baleLinked: Boolean, val baseUrl: String)

    class Fail(message: String, val code: Int = 0) : Exception(message)

    @Volatile var status: Status? = null
        private set
    @Volatile private var statusAt = 0L
    /** Whether a prefetch is already running, so overlapping callers do not pile up. */
    @Volatile private var statusLoading = false

    /**
     * Refresh [status] off the main thread and call [onChange] only when `enabled`
     * or `baleLinked` changed. A status younger than ten minutes is reused unless
     * [force] is set.
     */
    fun refreshStatus(act: Activity, force: Boolean = false, onChange: () -> Unit) {
        val token = Prefs.token(act) ?: return
        val att = force || status == null || SystemClock.elapsedRealtime() - statusAt >= 10 * 60 * 1000
        if (statusLoading || !att) return
        statusLoading = true
        Thread {
            val before = status
            val after = try { loadStatus(token) } catch (_: Exception) { null }
            act.runOnUiThread {
                statusLoading = false
                if (after != null && !act.isDestroyed &&
                    (before == null || before.enabled != after.enabled || before.baleLinked != after.baleLinked)) onChange()
            }
        }.start()
    }
    private var token: String? = null
    private var tokenUntil = 0L
    /** Gateway origin reported by the status or token call. */
    @Volatile var baseUrl: String = ""
        private set

    private fun open(url: String, method: String, bearer: String?): HttpURLConnection {
        val conn = URL(Api.local(url)).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = 10000
        conn.readTimeout = 20000
        conn.setRequestProperty("User-Agent", "BelriFenApp/1.39.0 (Android ${Build.VERSION.RELEASE})")
        conn.setRequestProperty("Accept", "application/json")
        bearer?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
        Api.installId?.let { conn.setRequestProperty("X-App-Install", it) }
        return conn
    }

    private fun exchange(url: String, method: String, bearer: String?, body: JSONObject?, readMs: Int = 20000): Pair<Int, String> {
        val conn = open(url, method, bearer)
        conn.readTimeout = readMs
        try {
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            return code to text
        } catch (_: IOException) {
            throw Fail("\u0627\u062a\u0635\u0627\u0644 \u0628\u0631\u0642\u0631\u0627\u0631 \u0646\u0634\u062f\u061b \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0631\u0627 \u0628\u0631\u0631\u0633\u06cc \u06a9\u0646.")
        } finally {
            conn.disconnect()
        }
    }

    /** The Persian text shown for a raw server [detail]. */
    fun reason(detail: String): String =
        failOf(409, JSONObject().put("detail", detail).toString()).message ?: detail

    private fun failOf(code: Int, body: String): Fail {
        val errorObj = try { JSONObject(body) } catch (_: Exception) { JSONObject() }
        val msg = errorObj.optString("message", "")
        if (msg.isNotEmpty()) return Fail(msg, code)

        val detailObj = errorObj.optJSONObject("detail")
        val reason = detailObj?.optString("code", "")
        if (!reason.isNullOrEmpty()) {
            when (reason) {
                "busy" -> return Fail("\u0627\u0644\u0627\u0646 \u0634\u0644\u0648\u063a \u0627\u0633\u062a\u061b \u06a9\u0645\u06cc \u0628\u0639\u062f \u062f\u0648\u0628\u0627\u0631\u0647 \u0627\u0645\u062a\u062d\u0627\u0646 \u06a9\u0646.", code)
                "off" -> return Fail("\u0648\u0631\u0648\u062f\u06cc\u0650 \u0635\u0648\u062a\u06cc \u0631\u0648\u06cc \u0627\u06cc\u0646 \u0633\u0631\u0648\u0631 \u0631\u0648\u0634\u0646 \u0646\u06cc\u0633\u062a.", code)
                "empty" -> return Fail("\u0635\u062f\u0627\u06cc\u06cc \u0634\u0646\u06cc\u062f\u0647 \u0646\u0634\u062f\u061b \u0646\u0632\u062f\u06cc\u06a9\u200c\u062a\u0631 \u0628\u0647 \u0645\u06cc\u06a9\u0631\u0648\u0641\u0648\u0646 \u062f\u0648\u0628\u0627\u0631\u0647 \u0628\u06af\u0648.", code)
                "long" -> return Fail("\u0636\u0628\u0637 \u0637\u0648\u0644\u0627\u0646\u06cc \u0634\u062f\u061b \u06a9\u0648\u062a\u0627\u0647\u200c\u062a\u0631 \u0628\u06af\u0648.", code)
                "format" -> return Fail("\u0627\u06cc\u0646 \u0636\u0628\u0637 \u062e\u0648\u0627\u0646\u062f\u0647 \u0646\u0634\u062f\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u0636\u0628\u0637 \u06a9\u0646.", code)
                "down" -> return Fail("\u062a\u0628\u062f\u06cc\u0644\u0650 \u0635\u062f\u0627 \u0628\u0647 \u0645\u062a\u0646 \u062c\u0648\u0627\u0628 \u0646\u062f\u0627\u062f\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u0627\u0645\u062a\u062d\u0627\u0646 \u06a9\u0646.", code)
            }
        }

        val raw = errorObj.optString("detail", "")
        if (raw.any { it.code in 0x0600..0x06FF }) return Fail(raw, code)

        return Fail(when {
            raw.contains("did not answer; try again") -> "\u0633\u0627\u06cc\u062a\u0650 \u067e\u0627\u06cc\u06a9\u0648\u0631\u0633 \u062c\u0648\u0627\u0628 \u0646\u062f\u0627\u062f\u061b \u06a9\u0645\u06cc \u0628\u0639\u062f \u062f\u0648\u0628\u0627\u0631\u0647 \u0627\u0645\u062a\u062d\u0627\u0646 \u06a9\u0646."
            raw.contains("too many changes") -> "\u062f\u0631 \u06cc\u06a9 \u0633\u0627\u0639\u062a\u0650 \u06af\u0630\u0634\u062a\u0647 \u0632\u06cc\u0627\u062f \u062a\u063a\u06cc\u06cc\u0631 \u062f\u0627\u062f\u0647\u200c\u0627\u06cc\u061b \u06a9\u0645\u06cc \u0635\u0628\u0631 \u06a9\u0646."
            raw.contains("BelriFen models are not") -> "\u0645\u062f\u0644\u200c\u0647\u0627\u06cc \u067e\u0627\u06cc\u06a9\u0648\u0631\u0633 \u0647\u0646\u0648\u0632 \u0631\u0648\u06cc \u0627\u06cc\u0646 \u0633\u0631\u0648\u06cc\u0633 \u0631\u0627\u0647 \u0646\u06cc\u0641\u062a\u0627\u062f\u0647 \u0627\u0633\u062a."
            raw.contains("whole number of toman") -> "\u0645\u0628\u0644\u063a \u0631\u0627 \u0628\u0647 \u062a\u0648\u0645\u0627\u0646 \u0648 \u0628\u062f\u0648\u0646\u0650 \u0627\u0639\u0634\u0627\u0631 \u0628\u0646\u0648\u06cc\u0633."
            code == 409 && raw.contains("not pending") -> "\u0627\u06cc\u0646 \u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0642\u0628\u0644\u0627\u064b \u067e\u0627\u0633\u062e \u06af\u0631\u0641\u062a\u0647 \u06cc\u0627 \u0645\u0646\u0642\u0636\u06cc \u0634\u062f\u0647 \u0627\u0633\u062a."
            code == 409 && raw.startsWith("task already") -> "\u0627\u06cc\u0646 \u06a9\u0627\u0631 \u062f\u06cc\u06af\u0631 \u062f\u0631 \u062c\u0631\u06cc\u0627\u0646 \u0646\u06cc\u0633\u062a."
            code == 403 && raw.contains("not paired") -> "\u0627\u06cc\u0646 \u06af\u0648\u0634\u06cc \u0628\u0627 \u0622\u0646 \u06a9\u0627\u0645\u067e\u06cc\u0648\u062a\u0631 \u062c\u0641\u062a \u0646\u06cc\u0633\u062a\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u062c\u0641\u062a \u06a9\u0646."
            raw.contains("remote control is turned off") -> "\u00ab\u06a9\u0627\u0631 \u0627\u0632 \u0631\u0648\u06cc \u06af\u0648\u0634\u06cc\u00bb \u0631\u0648\u06cc \u0622\u0646 \u06a9\u0627\u0645\u067e\u06cc\u0648\u062a\u0631 \u062e\u0627\u0645\u0648\u0634 \u0627\u0633\u062a."
            raw.contains("not open on the computer") -> "\u0627\u06cc\u0646 \u067e\u0648\u0634\u0647 \u062f\u06cc\u06af\u0631 \u0631\u0648\u06cc \u06a9\u0627\u0645\u067e\u06cc\u0648\u062a\u0631 \u0628\u0627\u0632 \u0646\u06cc\u0633\u062a."
            raw.contains("RAR files") -> ""
            raw.contains("old Office") -> ""
            raw.contains("programs cannot") -> "\u0641\u0627\u06cc\u0644\u0650 \u0628\u0631\u0646\u0627\u0645\u0647 \u0631\u0627 \u0646\u0645\u06cc\u200c\u0634\u0648\u062f \u067e\u06cc\u0648\u0633\u062a \u06a9\u0631\u062f."
            raw.contains("cannot be attached") -> "\u0627\u06cc\u0646 \u0646\u0648\u0639 \u0641\u0627\u06cc\u0644 \u067e\u0630\u06cc\u0631\u0641\u062a\u0647 \u0646\u0645\u06cc\u200c\u0634\u0648\u062f. \u0639\u06a9\u0633\u060c \u0645\u062a\u0646\u060c PDF\u060c \u0648\u0631\u062f\u060c \u0627\u06a9\u0633\u0644\u060c \u067e\u0627\u0648\u0631\u067e\u0648\u06cc\u0646\u062a\u060c zip\u060c tar \u0648 7z \u0645\u06cc\u200c\u0634\u0648\u062f."
            raw.contains("the file is larger than") -> "\u0627\u06cc\u0646 \u0641\u0627\u06cc\u0644 \u0628\u0632\u0631\u06af \u0627\u0633\u062a (\u062d\u062f\u0627\u06a9\u062b\u0631 \u06f2\u06f0 \u0645\u06af\u0627\u0628\u0627\u06cc\u062a\u061b \u0648\u06cc\u062f\u06cc\u0648 \u0648 \u0635\u062f\u0627 \u06f2\u06f0\u06f0 \u0645\u06af\u0627\u0628\u0627\u06cc\u062a)."
            raw.contains("still being sent") -> "\u0686\u0646\u062f \u0641\u0627\u06cc\u0644\u0650 \u062f\u06cc\u06af\u0631 \u0647\u0646\u0648\u0632 \u062f\u0631 \u0631\u0627\u0647 \u0627\u0633\u062a\u061b \u06a9\u0645\u06cc \u0635\u0628\u0631 \u06a9\u0646."
            raw.contains("too many large files") -> "\u0627\u06cc\u0646 \u0645\u0627\u0647 \u0641\u0627\u06cc\u0644\u0650 \u0628\u0632\u0631\u06af\u0650 \u0632\u06cc\u0627\u062f\u06cc \u0641\u0631\u0633\u062a\u0627\u062f\u0647\u200c\u0627\u06cc\u061b \u0641\u0627\u06cc\u0644\u200c\u0647\u0627\u06cc \u0642\u062f\u06cc\u0645\u06cc \u0628\u0639\u062f \u0627\u0632 \u06f3\u06f0 \u0631\u0648\u0632 \u067e\u0627\u06a9 \u0645\u06cc\u200c\u0634\u0648\u0646\u062f."
            raw.contains("did not arrive completely") || raw.contains("is expected next") -> "\u0641\u0627\u06cc\u0644 \u06a9\u0627\u0645\u0644 \u0646\u0631\u0633\u06cc\u062f\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u0628\u0641\u0631\u0633\u062a."
            raw.contains("refused the key") -> "\u0633\u0631\u0648\u0631 \u06a9\u0644\u06cc\u062f \u0631\u0627 \u0646\u067e\u0630\u06cc\u0631\u0641\u062a."
            raw.contains("not a public internet address") -> "\u0627\u06cc\u0646 \u0646\u0634\u0627\u0646\u06cc \u0628\u0647 \u0634\u0628\u06a9\u0647\u200c\u06cc \u062f\u0627\u062e\u0644\u06cc \u0645\u06cc\u200c\u0631\u0633\u062f \u0648 \u067e\u0630\u06cc\u0631\u0641\u062a\u0647 \u0646\u0645\u06cc\u200c\u0634\u0648\u062f."
            raw.contains("cannot resolve") || raw.contains("could not reach") -> "\u0628\u0647 \u0627\u06cc\u0646 \u0646\u0634\u0627\u0646\u06cc \u062f\u0633\u062a\u0631\u0633\u06cc \u0646\u0628\u0648\u062f."
            raw.contains("does not answer like an MCP server") || raw.contains("did not answer the request") -> "\u0627\u06cc\u0646 \u0646\u0634\u0627\u0646\u06cc \u0645\u062b\u0644\u0650 \u0633\u0631\u0648\u0631\u0650 MCP \u062c\u0648\u0627\u0628 \u0646\u0645\u06cc\u200c\u062f\u0647\u062f."
            raw.contains("must look like https") -> "\u0646\u0634\u0627\u0646\u06cc \u0628\u0627\u06cc\u062f \u0628\u0627 https:// \u0634\u0631\u0648\u0639 \u0634\u0648\u062f."
            raw.contains("too many tool servers") -> "\u062a\u0639\u062f\u0627\u062f\u0650 \u0633\u0631\u0648\u0631\u0647\u0627 \u067e\u0631 \u0634\u062f\u0647\u061b \u0627\u0648\u0644 \u06cc\u06a9\u06cc \u0631\u0627 \u062d\u0630\u0641 \u06a9\u0646."
            raw.contains("server name is") -> "\u0646\u0627\u0645\u0650 \u0633\u0631\u0648\u0631 \u0641\u0642\u0637 \u062d\u0631\u0641\u0650 \u06a9\u0648\u0686\u06a9\u0650 \u0627\u0646\u06af\u0644\u06cc\u0633\u06cc\u060c \u0639\u062f\u062f \u0648 \u062e\u0637\u0650 \u062a\u06cc\u0631\u0647 \u0645\u06cc\u200c\u06af\u06cc\u0631\u062f."
            raw.contains("did not accept") -> "\u0627\u0631\u0627\u0626\u0647\u200c\u062f\u0647\u0646\u062f\u0647 \u0627\u06cc\u0646 \u06a9\u0644\u06cc\u062f \u0631\u0627 \u0646\u067e\u0630\u06cc\u0631\u0641\u062a. \u0628\u0628\u06cc\u0646 \u06a9\u0627\u0645\u0644 \u06a9\u067e\u06cc \u0634\u062f\u0647 \u0648 \u0647\u0646\u0648\u0632 \u0641\u0639\u0627\u0644 \u0627\u0633\u062a."
            raw.contains("does not look like a key") -> "\u0627\u06cc\u0646 \u0634\u0628\u06cc\u0647\u0650 \u06a9\u0644\u06cc\u062f \u0646\u06cc\u0633\u062a (\u06f1\u06f6 \u062a\u0627 \u06f4\u06f0\u06f0 \u062d\u0631\u0641\u060c \u0628\u062f\u0648\u0646\u0650 \u0641\u0627\u0635\u0644\u0647)."
            raw.contains("could not reach the provider") -> "\u0633\u0631\u0648\u0631\u0650 \u062f\u0633\u062a\u06cc\u0627\u0631 \u0628\u0647 \u0627\u06cc\u0646 \u0627\u0631\u0627\u0626\u0647\u200c\u062f\u0647\u0646\u062f\u0647 \u062f\u0633\u062a\u0631\u0633\u06cc \u0646\u062f\u0627\u0631\u062f (\u0645\u0646\u0637\u0642\u0647\u200c\u06cc \u0628\u0633\u062a\u0647 \u06cc\u0627 \u0645\u0634\u06a9\u0644\u0650 \u0634\u0628\u06a9\u0647)\u061b \u06a9\u0644\u06cc\u062f \u0630\u062e\u06cc\u0631\u0647 \u0646\u0634\u062f."
            raw.contains("refused this key from this server") -> "\u0627\u0631\u0627\u0626\u0647\u200c\u062f\u0647\u0646\u062f\u0647 \u0627\u06cc\u0646 \u06a9\u0644\u06cc\u062f \u0631\u0627 \u0627\u0632 \u0627\u06cc\u0646 \u0633\u0631\u0648\u0631 \u0646\u067e\u0630\u06cc\u0631\u0641\u062a\u061b \u0630\u062e\u06cc\u0631\u0647 \u0646\u0634\u062f."
            raw.contains("no access to the model") -> "\u0627\u06cc\u0646 \u06a9\u0644\u06cc\u062f \u0628\u0647 \u0645\u062f\u0644\u0650 \u0627\u06cc\u0646 \u0627\u0631\u0627\u0626\u0647\u200c\u062f\u0647\u0646\u062f\u0647 \u062f\u0633\u062a\u0631\u0633\u06cc \u0646\u062f\u0627\u0631\u062f."
            raw.contains("too many tries") -> "\u062f\u0631 \u06cc\u06a9 \u0633\u0627\u0639\u062a\u0650 \u06af\u0630\u0634\u062a\u0647 \u0632\u06cc\u0627\u062f \u0627\u0645\u062a\u062d\u0627\u0646 \u06a9\u0631\u062f\u0647\u200c\u0627\u06cc\u061b \u06a9\u0645\u06cc \u0635\u0628\u0631 \u06a9\u0646."
            raw.contains("not part of this account") -> "\u0627\u06cc\u0646 \u0628\u062e\u0634 \u0647\u0646\u0648\u0632 \u0628\u0631\u0627\u06cc \u062d\u0633\u0627\u0628\u0650 \u062a\u0648 \u0641\u0639\u0627\u0644 \u0646\u06cc\u0633\u062a."
            raw.contains("with this name exists") -> "\u0633\u0631\u0648\u0631\u06cc \u0628\u0627 \u0627\u06cc\u0646 \u0646\u0627\u0645 \u062f\u0627\u0631\u06cc."
            raw.contains("remove one first") -> "\u0628\u0647 \u0633\u0642\u0641\u0650 \u062a\u0639\u062f\u0627\u062f\u0650 \u0633\u0631\u0648\u0631\u0647\u0627\u06cc \u062d\u0633\u0627\u0628\u062a \u0631\u0633\u06cc\u062f\u0647\u200c\u0627\u06cc\u061b \u0627\u0648\u0644 \u06cc\u06a9\u06cc \u0631\u0627 \u062d\u0630\u0641 \u06a9\u0646."
            raw.contains("work folder must be") -> "\u067e\u0648\u0634\u0647\u200c\u06cc \u06a9\u0627\u0631 \u0628\u0627\u06cc\u062f \u0646\u0634\u0627\u0646\u06cc\u0650 \u06a9\u0627\u0645\u0644 \u0628\u0627\u0634\u062f\u060c \u0645\u062b\u0644\u0627\u064b \u200e/project/production"
            raw.contains("must be one line") -> "\u062f\u0633\u062a\u0648\u0631\u0650 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646 \u0628\u0627\u06cc\u062f \u06cc\u06a9 \u062e\u0637 \u0628\u0627\u0634\u062f."
            raw.contains("no project yet") -> "\u0627\u06cc\u0646 \u06af\u0641\u062a\u06af\u0648 \u0647\u0646\u0648\u0632 \u067e\u0631\u0648\u0698\u0647\u200c\u0627\u06cc \u0646\u062f\u0627\u0631\u062f (\u0631\u06cc\u067e\u0648 \u06cc\u0627 \u067e\u0648\u0634\u0647)."
            raw.contains("no SKILL.md") -> "\u062f\u0631 \u0627\u06cc\u0646 \u0646\u0634\u0627\u0646\u06cc \u0641\u0627\u06cc\u0644\u0650 SKILL.md \u067e\u06cc\u062f\u0627 \u0646\u0634\u062f. \u0645\u0647\u0627\u0631\u062a \u06cc\u0639\u0646\u06cc \u067e\u0648\u0634\u0647\u200c\u0627\u06cc \u06a9\u0647 \u0627\u06cc\u0646 \u0641\u0627\u06cc\u0644 \u0631\u0627 \u062f\u0627\u0631\u062f."
            raw.contains("repository, branch or folder was not found") -> "\u0631\u06cc\u067e\u0627\u0632\u06cc\u062a\u0648\u0631\u06cc\u060c \u0634\u0627\u062e\u0647 \u06cc\u0627 \u067e\u0648\u0634\u0647 \u067e\u06cc\u062f\u0627 \u0646\u0634\u062f. \u0627\u06af\u0631 \u062e\u0635\u0648\u0635\u06cc \u0627\u0633\u062a \u0628\u0627\u06cc\u062f \u06af\u06cc\u062a\u200c\u0647\u0627\u0628\u062a \u0648\u0635\u0644 \u0628\u0627\u0634\u062f."
            raw.contains("owner/repo") || raw.contains("folder address") -> "\u0646\u0634\u0627\u0646\u06cc \u0631\u0627 \u0645\u062b\u0644\u0650 owner/repo \u06cc\u0627 \u0646\u0634\u0627\u0646\u06cc\u0650 \u06af\u06cc\u062a\u200c\u0647\u0627\u0628 \u0628\u0646\u0648\u06cc\u0633."
            raw.contains("") || raw.contains("too many imports") -> "\u06af\u06cc\u062a\u200c\u0647\u0627\u0628 \u0641\u0639\u0644\u0627\u064b \u062f\u0631\u062e\u0648\u0627\u0633\u062a\u200c\u0647\u0627 \u0631\u0627 \u0645\u062d\u062f\u0648\u062f \u06a9\u0631\u062f\u0647\u061b \u0686\u0646\u062f \u062f\u0642\u06cc\u0642\u0647\u200c\u06cc \u062f\u06cc\u06af\u0631 \u062f\u0648\u0628\u0627\u0631\u0647 \u0627\u0645\u062a\u062d\u0627\u0646 \u06a9\u0646."
            raw.contains("GitHub did not answer") || raw.contains("") -> "\u06af\u06cc\u062a\u200c\u0647\u0627\u0628 \u062c\u0648\u0627\u0628 \u0646\u062f\u0627\u062f\u061b \u06a9\u0645\u06cc \u0628\u0639\u062f \u062f\u0648\u0628\u0627\u0631\u0647 \u0627\u0645\u062a\u062d\u0627\u0646 \u06a9\u0646."
            raw.contains("skill name") -> "\u0646\u0627\u0645\u0650 \u0645\u0647\u0627\u0631\u062a \u0641\u0642\u0637 \u062d\u0631\u0641\u0650 \u06a9\u0648\u0686\u06a9\u0650 \u0627\u0646\u06af\u0644\u06cc\u0633\u06cc\u060c \u0639\u062f\u062f \u0648 \u062e\u0637\u0650 \u062a\u06cc\u0631\u0647 \u0645\u06cc\u200c\u06af\u06cc\u0631\u062f."
            raw.contains("memory is full") || raw.contains("too many skills") -> "\u062c\u0627 \u067e\u0631 \u0634\u062f\u0647\u061b \u0627\u0648\u0644 \u06cc\u06a9\u06cc \u0631\u0627 \u062d\u0630\u0641 \u06a9\u0646."
            code == 409 && raw.contains("tried again") -> "\u0641\u0642\u0637 \u0622\u062e\u0631\u06cc\u0646 \u067e\u06cc\u0627\u0645\u0650 \u0646\u0627\u0645\u0648\u0641\u0642 \u0631\u0627 \u0645\u06cc\u200c\u0634\u0648\u062f \u062f\u0648\u0628\u0627\u0631\u0647 \u0627\u062c\u0631\u0627 \u06a9\u0631\u062f."
            code == 409 && raw.contains("github not connected") -> "\u0627\u0648\u0644 \u06af\u06cc\u062a\u200c\u0647\u0627\u0628\u0650 \u062e\u0648\u062f\u062a \u0631\u0627 \u0648\u0635\u0644 \u06a9\u0646."
            code == 402 -> "\u0633\u0642\u0641\u0650 \u0645\u0635\u0631\u0641\u0650 \u0627\u06cc\u0646 \u0645\u0627\u0647\u062a \u067e\u0631 \u0634\u062f\u0647 \u0627\u0633\u062a."
            raw.contains("monthly limit") -> "\u0633\u0642\u0641\u0650 \u0645\u0635\u0631\u0641\u0650 \u0627\u06cc\u0646 \u0645\u0627\u0647 \u067e\u0631 \u0634\u062f\u0647 \u0627\u0633\u062a."
            raw.contains("too many schedules") -> "\u062d\u062f\u0627\u06a9\u062b\u0631 \u06f1\u06f0 \u06a9\u0627\u0631\u0650 \u0632\u0645\u0627\u0646\u200c\u0628\u0646\u062f\u06cc\u200c\u0634\u062f\u0647 \u0645\u06cc\u200c\u062a\u0648\u0627\u0646\u06cc \u062f\u0627\u0634\u062a\u0647 \u0628\u0627\u0634\u06cc."
            raw.contains("schedule not found") -> "\u0627\u06cc\u0646 \u0632\u0645\u0627\u0646\u200c\u0628\u0646\u062f\u06cc \u062f\u06cc\u06af\u0631 \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f."
            code == 409 && raw.contains("conversation is still running") -> "\u0627\u06cc\u0646 \u06af\u0641\u062a\u06af\u0648 \u0647\u0646\u0648\u0632 \u062f\u0631 \u062c\u0631\u06cc\u0627\u0646 \u0627\u0633\u062a\u061b \u0627\u0648\u0644 \u0645\u062a\u0648\u0642\u0641\u0634 \u06a9\u0646."
            raw.contains("unknown model") -> "\u0627\u06cc\u0646 \u0645\u062f\u0644 \u0631\u0648\u06cc \u0633\u0631\u0648\u0631 \u062f\u0631 \u062f\u0633\u062a\u0631\u0633 \u0646\u06cc\u0633\u062a."
            raw.contains("command name") -> "\u0646\u0627\u0645\u0650 \u062f\u0633\u062a\u0648\u0631: \u062d\u0631\u0641 \u0648 \u0639\u062f\u062f \u0648 \u062e\u0637\u0650 \u062a\u06cc\u0631\u0647\u060c \u0628\u062f\u0648\u0646\u0650 \u0641\u0627\u0635\u0644\u0647."
            code == 413 -> "\u0627\u06cc\u0646 \u0641\u0627\u06cc\u0644 \u0628\u0632\u0631\u06af \u0627\u0633\u062a."
            raw.contains("attachment not found") -> "\u067e\u06cc\u0648\u0633\u062a \u067e\u06cc\u062f\u0627 \u0646\u0634\u062f\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u0627\u0636\u0627\u0641\u0647\u200c\u0627\u0634 \u06a9\u0646."
            raw.contains("only pictures") -> "\u0641\u0642\u0637 \u0639\u06a9\u0633 \u0648 \u0641\u0627\u06cc\u0644\u0650 \u0645\u062a\u0646\u06cc \u0631\u0627 \u0645\u06cc\u200c\u0634\u0648\u062f \u067e\u06cc\u0648\u0633\u062a \u06a9\u0631\u062f."
            raw.contains("is larger than") -> "\u0627\u06cc\u0646 \u0641\u0627\u06cc\u0644 \u0628\u0632\u0631\u06af \u0627\u0633\u062a (\u062d\u062f\u0627\u06a9\u062b\u0631 \u062d\u062f\u0648\u062f\u0650 \u06f7\u06f0\u06f0 \u06a9\u06cc\u0644\u0648\u0628\u0627\u06cc\u062a)."
            code == 409 && raw.contains("only the latest") -> "\u0641\u0642\u0637 \u062a\u063a\u06cc\u06cc\u0631\u0647\u0627\u06cc \u0622\u062e\u0631\u06cc\u0646 \u067e\u06cc\u0627\u0645 \u0631\u0627 \u0645\u06cc\u200c\u0634\u0648\u062f \u0628\u0631\u06af\u0631\u062f\u0627\u0646\u062f."
            code == 409 && raw.contains("already undone") -> "\u0627\u06cc\u0646 \u062a\u063a\u06cc\u06cc\u0631\u0647\u0627 \u0642\u0628\u0644\u0627\u064b \u0628\u0631\u06af\u0631\u062f\u0627\u0646\u062f\u0647 \u0634\u062f\u0647 \u0627\u0633\u062a."
            code == 409 && raw.contains("changed no file") -> "\u0627\u06cc\u0646 \u067e\u06cc\u0627\u0645 \u0641\u0627\u06cc\u0644\u06cc \u0631\u0627 \u062a\u063a\u06cc\u06cc\u0631 \u0646\u062f\u0627\u062f\u0647 \u0627\u0633\u062a."
            code == 409 && raw.contains("still running") -> "\u067e\u06cc\u0627\u0645\u0650 \u0642\u0628\u0644\u06cc \u0647\u0646\u0648\u0632 \u062f\u0631 \u062c\u0631\u06cc\u0627\u0646 \u0627\u0633\u062a."
            code == 400 && raw.contains("the app must say") -> "\u062a\u063a\u06cc\u06cc\u0631\u0647\u0627\u06cc \u067e\u0648\u0634\u0647\u200c\u06cc \u06a9\u0627\u0645\u067e\u06cc\u0648\u062a\u0631 \u0631\u0627 \u0641\u0642\u0637 \u0627\u0632 \u0627\u067e\u0650 \u0648\u06cc\u0646\u062f\u0648\u0632 \u0645\u06cc\u200c\u0634\u0648\u062f \u0628\u0631\u06af\u0631\u062f\u0627\u0646\u062f."
            raw.contains("not set up on this server") -> "\u0627\u062a\u0635\u0627\u0644\u0650 \u06af\u06cc\u062a\u200c\u0647\u0627\u0628 \u0647\u0646\u0648\u0632 \u0631\u0648\u06cc \u0633\u0631\u0648\u0631 \u0631\u0627\u0647\u200c\u0627\u0646\u062f\u0627\u0632\u06cc \u0646\u0634\u062f\u0647 \u0627\u0633\u062a."
            code == 404 -> "\u067e\u06cc\u062f\u0627 \u0646\u0634\u062f (\u0634\u0627\u06cc\u062f \u062d\u0630\u0641 \u0634\u062f\u0647)."
            code == 401 || code == 403 -> "\u062f\u0633\u062a\u0631\u0633\u06cc \u0628\u0647 \u062f\u0633\u062a\u06cc\u0627\u0631 \u0646\u06cc\u0633\u062a\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u0627\u0645\u062a\u062d\u0627\u0646 \u06a9\u0646."
            code == 429 -> "\u062f\u0631\u062e\u0648\u0627\u0633\u062a\u0650 \u0632\u06cc\u0627\u062f\u061b \u06a9\u0645\u06cc \u0628\u0639\u062f \u062f\u0648\u0628\u0627\u0631\u0647 \u0627\u0645\u062a\u062d\u0627\u0646 \u06a9\u0646."
            code >= 500 -> "\u062f\u0633\u062a\u06cc\u0627\u0631 \u0627\u0644\u0627\u0646 \u062f\u0631 \u062f\u0633\u062a\u0631\u0633 \u0646\u06cc\u0633\u062a ($code)."
            raw.isEmpty() -> "" + code + ")."
            else -> raw
        }, code)
    }

    fun loadStatus(token: String): Status {
        val resp = exchange("https://agent-host.example/codeagent/api/status/", "GET", token, null)
        if (resp.first == 401) throw Api.AuthException()
        if (resp.first != 200) throw failOf(resp.first, resp.second)
        val j = JSONObject(resp.second)
        val loaded = Status(
            j.optBoolean("enabled"), j.optBoolean("bale_linked"),
            j.optString("base_url", "").trimEnd(*charArrayOf()),
        )
        status = loaded
        statusAt = SystemClock.elapsedRealtime()
        if (loaded.baseUrl.isNotEmpty()) baseUrl = loaded.baseUrl
        return loaded
    }

    @Synchronized fun clear() {
        token = null
        tokenUntil = 0
        status = null
        statusAt = 0
        gh = null
    }

    @Synchronized
    private fun agentToken(ctx: Context, force: Boolean): String {
        val now = SystemClock.elapsedRealtime()
        token?.let { if (!force && now < tokenUntil) return it }
        val session = Prefs.token(ctx) ?: throw Fail("\u0627\u0648\u0644 \u0648\u0627\u0631\u062f \u062d\u0633\u0627\u0628\u062a \u0634\u0648.", 401)
        val resp = exchange("https://agent-host.example/codeagent/api/token/", "POST", session, JSONObject())
        if (resp.first == 401) throw Fail("\u0627\u0632 \u062d\u0633\u0627\u0628 \u062e\u0627\u0631\u062c \u0634\u062f\u0647\u200c\u0627\u06cc\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u0648\u0627\u0631\u062f \u0634\u0648.", 401)
        if (resp.first != 200) throw failOf(resp.first, resp.second)
        val j = JSONObject(resp.second)
        val value = j.optString("token", "").ifEmpty { throw Fail("\u06a9\u0644\u06cc\u062f\u0650 \u062f\u0633\u062a\u06cc\u0627\u0631 \u06af\u0631\u0641\u062a\u0647 \u0646\u0634\u062f.") }
        (j.optString("base_url", "").trimEnd(*charArrayOf())).takeIf { it.isNotEmpty() }?.let { baseUrl = it }
        if (baseUrl.isEmpty()) throw Fail("\u0646\u0634\u0627\u0646\u06cc\u0650 \u062f\u0633\u062a\u06cc\u0627\u0631 \u0631\u0648\u06cc \u0633\u0631\u0648\u0631 \u062a\u0646\u0638\u06cc\u0645 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a.")
        token = value
        tokenUntil = now + (j.optLong("expires_in", 3600) - 60).coerceAtLeast(60) * 1000
        return value
    }

    fun packs(ctx: Context): JSONObject {
        val st = Prefs.token(ctx) ?: throw Fail("\u0627\u0648\u0644 \u0648\u0627\u0631\u062f \u062d\u0633\u0627\u0628\u062a \u0634\u0648.", 401)
        val resp = exchange("https://agent-host.example/codeagent/api/packs/", "GET", st, null)
        if (resp.first != 200) throw failOf(resp.first, resp.second)
        return JSONObject(resp.second)
    }

    fun buyPack(ctx: Context, slug: String): Pair<Int, JSONObject> {
        if (!slug.matches(Regex("")))
            throw Fail("\u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0646\u0627\u0645\u0639\u062a\u0628\u0631 \u0627\u0633\u062a.")
        val st = Prefs.token(ctx) ?: throw Fail("\u0627\u0648\u0644 \u0648\u0627\u0631\u062f \u062d\u0633\u0627\u0628\u062a \u0634\u0648.", 401)
        val resp = exchange("https://agent-host.example/codeagent/api/packs/$slug/buy/", "POST", st, JSONObject())
        val body = try { JSONObject(resp.second) } catch (_: Exception) { JSONObject() }
        if (resp.first != 200 && resp.first != 402 && body.optString("message").isEmpty())
            throw failOf(resp.first, resp.second)
        return resp.first to body
    }

    internal fun call(ctx: Context, method: String, path: String, body: JSONObject? = null, readMs: Int = 20000): String {
        val first = agentToken(ctx, false)
        var resp = exchange(baseUrl + path, method, first, body, readMs)
        if (resp.first == 401) {
            resp = exchange(baseUrl + path, method, agentToken(ctx, true), body, readMs)
        }
        if (resp.first !in 200..299) throw failOf(resp.first, resp.second)
        return resp.second
    }

    private fun enc(v: String) = URLEncoder.encode(v, "UTF-8")

    // GitHub connection state, cached after each fetch.
    @Volatile var gh: JSONObject? = null
        private set

    fun github(ctx: Context): JSONObject = JSONObject(call(ctx, "GET", "/api/github")).also { gh = it }

    fun githubAppUrl(ctx: Context): String =
        JSONObject(call(ctx, "POST", "/api/github/app/start", JSONObject())).optString("url")

    fun githubDisconnect(ctx: Context): JSONObject {
        val info = JSONObject(call(ctx, "DELETE", "/api/github"))
        gh = info
        return info
    }
    fun threads(ctx: Context, query: String = ""): JSONArray =
        JSONArray(call(ctx, "GET", "/api/threads?limit=100" + if (query.isEmpty()) "" else "" + enc(query)))

    fun renameThread(ctx: Context, thread: String, title: String) {
        call(ctx, "POST", "/api/threads/${enc(thread)}/title", JSONObject().put("title", title))
    }

    fun removeThread(ctx: Context, thread: String) {
        call(ctx, "DELETE", "/api/threads/${enc(thread)}")
    }

    // ---- Incognito threads --------------------------------
    // Threads this phone created as incognito are remembered here so they can be erased later.
    private const val KEY_INCOGNITO = "agent_incognito"
    private fun incognitoIds(ctx: Context): List<String> =
        (Prefs.of(ctx).getString(KEY_INCOGNITO, "") ?: "")
            .split(",").filter { it.matches(Regex("")) }

    fun rememberIncognito(ctx: Context, thread: String) {
        val ids = (incognitoIds(ctx) + thread).distinct().takeLast(20)
        Prefs.of(ctx).edit().putString(KEY_INCOGNITO, ids.joinToString(",")).apply()
    }

    private fun forgetIncognito(ctx: Context, thread: String) {
        Prefs.of(ctx).edit()
            .putString(KEY_INCOGNITO, incognitoIds(ctx).filterNot { it == thread }.joinToString(","))
            .apply()
    }

    /** Erase one incognito thread, cancelling [activeTask] first if given and retrying
     *  the delete up to six times while the server answers 409. Returns false when the
     *  thread could not be erased now. */
    fun dropIncognito(ctx: Context, thread: String, activeTask: String = ""): Boolean {
        if (activeTask.isNotEmpty()) try { cancel(ctx, activeTask) } catch (_: Exception) {}
        repeat(6) {
            try {
                removeThread(ctx, thread)
                forgetIncognito(ctx, thread)
                return true
            } catch (e: Fail) {
                // Gone already counts as erased: drop it from the remembered list too.
                if (e.code == 404) {
                    forgetIncognito(ctx, thread)
                    return true
                }
                if (e.code != 409) return false
            } catch (_: Exception) {
                return false
            }
            try { Thread.sleep(1500) } catch (_: InterruptedException) { return false }
        }
        return false
    }

    /** Erase every remembered incognito thread (best effort). */
    fun sweepIncognito(ctx: Context) { incognitoIds(ctx).forEach { dropIncognito(ctx, it) } }

    /** Cached model list; cleared when keys or the BelriFen connection change. */
    @Volatile var models: JSONArray? = null
        private set
    @Volatile var voiceOn: Boolean? = null
        private set

    /** The model list, fetched once and then served from [models]. */
    fun loadModels(ctx: Context): JSONArray {
        val cached = models
        if (cached != null) return cached
        return JSONArray(call(ctx, "GET", "/api/models")).also { models = it }
    }

    // Task schedules.
    fun schedules(ctx: Context): JSONArray =
        JSONArray(call(ctx, "GET", "/api/schedules"))

    fun saveSchedule(ctx: Context, id: String, body: JSONObject) {
        body.put(
            "offset",
            TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000,
        )
        call(
            ctx, "POST",
            if (id.isEmpty()) "/api/schedules" else "/api/schedules/${enc(id)}", body,
        )
    }

    fun removeSchedule(ctx: Context, id: String) {
        call(ctx, "DELETE", "/api/schedules/${enc(id)}")
    }

    fun runSchedule(ctx: Context, id: String) {
        call(ctx, "POST", "/api/schedules/${enc(id)}/run", JSONObject())
    }

    fun commands(ctx: Context): JSONArray =
        JSONArray(call(ctx, "GET", "/api/commands"))

    // Facts saved for the Agent.
    fun memory(ctx: Context): JSONArray =
        JSONArray(call(ctx, "GET", "/api/memory"))

    /** An empty [thread] sends the fact without a thread. */
    fun addMemory(ctx: Context, text: String, thread: String = "") {
        val body = JSONObject().put("text", text)
        if (thread.isNotEmpty()) body.put("thread", thread)
        call(ctx, "POST", "/api/memory", body)
    }

    fun removeMemory(ctx: Context, id: String) {
        call(ctx, "DELETE", "/api/memory/${enc(id)}")
    }

    fun skills(ctx: Context): JSONArray =
        JSONArray(call(ctx, "GET", "/api/skills"))

    fun saveSkill(ctx: Context, name: String, description: String, text: String) {
        call(
            ctx, "PUT", "/api/skills/${enc(name)}",
            JSONObject().put("description", description).put("text", text),
        )
    }

    fun importSkills(ctx: Context, source: String, names: List<String>, add: Boolean): JSONObject =
        JSONObject(call(
            ctx, "POST", "/api/skills/import",
            JSONObject()
                .put("source", source)
                .put("names", JSONArray(names))
                .put("add", add),
        ))

    fun removeSkill(ctx: Context, name: String) {
        call(ctx, "DELETE", "/api/skills/${enc(name)}")
    }

    fun enableSkill(ctx: Context, name: String, enabled: Boolean) {
        call(ctx, "POST", "/api/skills/${enc(name)}/enabled", JSONObject().put("enabled", enabled))
    }

    // Custom tools via MCP.
    fun mcp(ctx: Context): JSONArray = JSONArray(call(ctx, "GET", ""))

    /** A null [key] sends no key. Returns the number of tools. */
    fun saveMcp(ctx: Context, name: String, url: String, header: String, key: String?): Int {
        val body = JSONObject().put("url", url).put("header", header.ifEmpty { "Authorization" })
        if (key != null) body.put("key", key)
        val tools = JSONObject(call(ctx, "PUT", "${enc(name)}", body)).optJSONArray("tools")
        return tools?.length() ?: 0
    }

    fun removeMcp(ctx: Context, name: String) {
        call(ctx, "DELETE", "${enc(name)}")
    }

    fun refreshMcp(ctx: Context, name: String) {
        call(ctx, "POST", "${enc(name)}/refresh", JSONObject())
    }

    fun setMcpTool(ctx: Context, name: String, tool: String, state: String) {
        call(
            ctx, "POST", "${enc(name)}/tools",
            JSONObject().put("tool", tool).put("state", state),
        )
    }

    fun setCommand(ctx: Context, name: String, text: String) {
        call(ctx, "PUT", "/api/commands/${enc(name)}", JSONObject().put("text", text))
    }

    fun removeCommand(ctx: Context, name: String) {
        call(ctx, "DELETE", "/api/commands/${enc(name)}")
    }

    fun thread(ctx: Context, thread: String): JSONObject =
        JSONObject(call(ctx, "GET", "/api/threads/${enc(thread)}"))

    fun repos(ctx: Context, query: String): JSONArray =
        JSONArray(call(ctx, "GET", "/api/repos?limit=40&q=${enc(query)}"))

    fun shared(ctx: Context): JSONArray =
        JSONArray(call(ctx, "GET", "/api/shared"))

    fun task(ctx: Context, id: String): JSONObject =
        JSONObject(call(ctx, "GET", "/api/tasks/${enc(id)}"))

    /** Fetches every event after [after], following full pages of 500. */
    fun events(ctx: Context, id: String, after: Long): List<JSONObject> {
        var cursor = after
        val out = mutableListOf<JSONObject>()
        while (true) {
            val arr = JSONArray(call(ctx, "GET", "/api/tasks/${enc(id)}/events?after=$cursor"))
            for (i in 0 until arr.length()) {
                val frame = arr.getJSONObject(i)
                out.add(frame)
                cursor = frame.optLong("", cursor)
            }
            if (arr.length() < 500) break
        }
        return out
    }

    /** A random id for this phone, created once and kept in prefs. */
    fun phoneId(ctx: Context): String {
        val prefs = Prefs.of(ctx)
        val key = "agent_phone_id"
        prefs.getString(key, null)?.let { return it }
        val fresh = UUID.randomUUID().toString().replace("-", "")
        prefs.edit().putString(key, fresh).apply()
        return fresh
    }

    fun devices(ctx: Context): JSONArray =
        JSONArray(call(ctx, "GET", "/api/devices?phone=${enc(phoneId(ctx))}"))

    /** Pair [device] with this phone, sending [phoneId] and the handset's name. */
    fun pair(ctx: Context, device: String): JSONObject {
        val body = JSONObject().put("phone", phoneId(ctx))
        val label = "${Build.MANUFACTURER} ${Build.MODEL}".trim().take(60)
        body.put("name", label.ifEmpty { "" })
        return JSONObject(call(ctx, "POST", "/api/devices/${enc(device)}/pair", body))
    }

    fun unpair(ctx: Context, pair: String) {
        call(ctx, "DELETE", "/api/pairs/${enc(pair)}")
    }

    class Pc(
        val device: String,
        val pair: String,
        val folderId: String,
        val folderName: String,
        val level: String,
        val pcName: String,
        val policy: String,
    )

    /**
     * Send a message or slash command. Attachments must already be uploaded.
     * An empty [thread] starts a new conversation.
     */
    fun send(
        ctx: Context, input: String, thread: String, mode: String,
        kind: String = "run", repo: String = "", attachments: List<String> = emptyList(),
        model: String = "", pc: Pc? = null, phoneFolder: String = "",
        unsaved: Boolean = false,
    ): JSONObject {
        val body = JSONObject().put("kind", kind).put("input", input).put("mode", mode)
        if (unsaved && thread.isEmpty()) body.put("private", true)
        if (phoneFolder.isNotEmpty() && thread.isEmpty()) {
            body.put("target", "local").put("folder", phoneFolder).put("platform", "android")
        }
        if (pc != null && thread.isEmpty()) {
            // A new conversation bound to a paired computer.
            body.put("device", pc.device).put("pair", pc.pair)
                .put("folder_id", pc.folderId).put("level", pc.level)
        }
        if (model.isNotEmpty()) body.put("model", model)
        if (attachments.isNotEmpty()) body.put("attachments", JSONArray(attachments))
        if (thread.isNotEmpty()) body.put("thread", thread)
        // A repository goes only with a run that targets neither a computer nor a phone folder.
        if (repo.isNotEmpty() && kind == "run" && pc == null && phoneFolder.isEmpty()) {
            body.put("repo", repo)
        }
        return JSONObject(call(ctx, "POST", "/api/tasks", body))
    }

    fun answer(ctx: Context, taskId: String, requestId: String, answer: String) {
        call(ctx, "POST", "/api/tasks/${enc(taskId)}/answer",
            JSONObject().put("request_id", requestId).put("answer", answer))
    }

    /** Download link for one of a task's files. */
    fun fileLink(ctx: Context, taskId: String, fileId: String): String {
        if (!fileId.matches(Regex("")))
            throw Fail("\u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0646\u0627\u0645\u0639\u062a\u0628\u0631 \u0627\u0633\u062a.", 400)
        val viewerPath = JSONObject(call(ctx, "POST",
            "/api/tasks/${enc(taskId)}/files/$fileId/link", JSONObject())).optString("path")
        // Refuse a path of the wrong shape or a gateway that is not HTTPS.
        if (!viewerPath.matches(Regex("")) || !baseUrl.startsWith("https://"))
            throw Fail("\u0627\u06cc\u0646 \u0641\u0627\u06cc\u0644 \u062f\u06cc\u06af\u0631 \u062f\u0631 \u062f\u0633\u062a\u0631\u0633 \u0646\u06cc\u0633\u062a.", 404)
        return baseUrl + viewerPath
    }

    fun retry(ctx: Context, taskId: String) {
        call(ctx, "POST", "/api/tasks/${enc(taskId)}/retry", JSONObject())
    }

    /** Persian text for a task's failure code. */
    fun failText(code: String): String = when (code) {
        "model_busy" -> "\u0645\u062f\u0644 \u0627\u0644\u0627\u0646 \u0634\u0644\u0648\u063a \u0627\u0633\u062a\u061b \u06a9\u0645\u06cc \u0628\u0639\u062f \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646."
        "model_long" -> "\u06af\u0641\u062a\u06af\u0648 \u0627\u0632 \u0627\u0646\u062f\u0627\u0632\u0647\u200c\u0627\u06cc \u06a9\u0647 \u0645\u062f\u0644 \u0645\u06cc\u200c\u067e\u0630\u06cc\u0631\u062f \u0628\u0644\u0646\u062f\u062a\u0631 \u0634\u062f\u0647 \u0627\u0633\u062a. \u067e\u06cc\u0627\u0645\u0650 \u200e/compact\u200e \u0631\u0627 \u0628\u0641\u0631\u0633\u062a \u062a\u0627 \u062e\u0644\u0627\u0635\u0647 \u0634\u0648\u062f\u060c \u06cc\u0627 \u06af\u0641\u062a\u06af\u0648\u06cc \u062a\u0627\u0632\u0647 \u0628\u0627\u0632 \u06a9\u0646."
        "model_down" -> "\u0628\u0647 \u0645\u062f\u0644 \u0648\u0635\u0644 \u0646\u0634\u062f\u0645 (\u0642\u0637\u0639\u06cc \u06cc\u0627 \u06a9\u0646\u062f\u06cc\u0650 \u0634\u0628\u06a9\u0647)."
        "model_unknown" -> "\u0627\u06cc\u0646 \u0645\u062f\u0644 \u0631\u0648\u06cc \u0633\u0631\u0648\u06cc\u0633 \u062a\u0639\u0631\u06cc\u0641 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a\u061b \u0645\u062f\u0644\u0650 \u062f\u06cc\u06af\u0631\u06cc \u0627\u0646\u062a\u062e\u0627\u0628 \u06a9\u0646."
        "sandbox" -> "\u0645\u062d\u06cc\u0637\u0650 \u0627\u062c\u0631\u0627\u06cc \u062c\u062f\u0627\u06af\u0627\u0646\u0647 \u0628\u0627\u0644\u0627 \u0646\u06cc\u0627\u0645\u062f."
        "computer" -> "\u0628\u0647 \u0628\u0631\u0646\u0627\u0645\u0647\u200c\u06cc \u0648\u06cc\u0646\u062f\u0648\u0632 \u062f\u0633\u062a\u0631\u0633\u06cc \u0646\u0628\u0648\u062f (\u0628\u0633\u062a\u0647 \u06cc\u0627 \u0622\u0641\u0644\u0627\u06cc\u0646 \u0628\u0648\u062f)."
        "repo" -> "\u0631\u06cc\u067e\u0648 \u0628\u0627\u0632 \u0646\u0634\u062f."
        "github" -> "\u0645\u0634\u06a9\u0644 \u062f\u0631 \u0627\u062a\u0635\u0627\u0644 \u0628\u0647 \u06af\u06cc\u062a\u200c\u0647\u0627\u0628\u061b \u0627\u062a\u0635\u0627\u0644\u0650 \u06af\u06cc\u062a\u200c\u0647\u0627\u0628 \u0631\u0627 \u062f\u0631 \u062a\u0646\u0638\u06cc\u0645\u0627\u062a\u0650 \u062f\u0633\u062a\u06cc\u0627\u0631 \u0646\u06af\u0627\u0647 \u06a9\u0646."
        "model_request" -> "\u0645\u062f\u0644 \u0627\u06cc\u0646 \u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0631\u0627 \u0646\u067e\u0630\u06cc\u0631\u0641\u062a."
        "model_key" -> "\u06a9\u0644\u06cc\u062f\u0650 \u0645\u062f\u0644 \u067e\u0630\u06cc\u0631\u0641\u062a\u0647 \u0646\u0634\u062f \u06cc\u0627 \u062a\u0646\u0638\u06cc\u0645 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a\u061b \u0627\u06cc\u0646 \u0631\u0627 \u0645\u062f\u06cc\u0631\u0650 \u0633\u0631\u0648\u06cc\u0633 \u0628\u0627\u06cc\u062f \u062f\u0631\u0633\u062a \u06a9\u0646\u062f."
        "model_credit" -> "\u0627\u0639\u062a\u0628\u0627\u0631\u0650 \u062d\u0633\u0627\u0628\u0650 \u0645\u062f\u0644 \u062a\u0645\u0627\u0645 \u0634\u062f\u0647 \u0627\u0633\u062a\u061b \u0645\u062f\u06cc\u0631\u0650 \u0633\u0631\u0648\u06cc\u0633 \u0628\u0627\u06cc\u062f \u0622\u0646 \u0631\u0627 \u0634\u0627\u0631\u0698 \u06a9\u0646\u062f."
        "restart" -> "\u0633\u0631\u0648\u06cc\u0633 \u0648\u0633\u0637\u0650 \u06a9\u0627\u0631 \u062f\u0648\u0628\u0627\u0631\u0647 \u0631\u0627\u0647\u200c\u0627\u0646\u062f\u0627\u0632\u06cc \u0634\u062f \u0648 \u0627\u06cc\u0646 \u067e\u06cc\u0627\u0645 \u0646\u06cc\u0645\u0647\u200c\u06a9\u0627\u0631\u0647 \u0645\u0627\u0646\u062f."
        else -> "\u062e\u0637\u0627\u06cc \u062f\u0627\u062e\u0644\u06cc\u0650 \u0633\u0631\u0648\u06cc\u0633."
    }

    /** Return the phone-side result of one requested Agent tool step. */
    fun toolResult(ctx: Context, taskId: String, requestId: String, output: String) {
        call(ctx, "POST", "/api/tasks/${enc(taskId)}/tool-result",
            JSONObject().put("request_id", requestId).put("output", output))
    }

    // ---- On-phone workspaces --------------------------------

    private const val KEY_PHONE_FOLDERS = "agent_phone_folders"
    private const val KEY_PHONE_THREADS = "agent_phone_threads"

    /** This phone's folders, as stored in prefs. */
    fun phoneFolders(ctx: Context): JSONArray = try {
        JSONArray(Prefs.of(ctx).getString(KEY_PHONE_FOLDERS, "[]") ?: "[]")
    } catch (_: Exception) { JSONArray() }

    fun savePhoneFolders(ctx: Context, list: JSONArray) =
        Prefs.of(ctx).edit().putString(KEY_PHONE_FOLDERS, list.toString()).apply()

    /** The phone folder a thread is bound to, or null. */
    fun phoneFolderOf(ctx: Context, thread: String): JSONObject? {
        val bindings = try {
            JSONObject(Prefs.of(ctx).getString(KEY_PHONE_THREADS, "{}") ?: "{}")
        } catch (_: Exception) { return null }
        val id = bindings.optString(thread, "")
        if (id.isEmpty()) return null
        return phoneFolders(ctx).let { all ->
            (0 until all.length()).map { all.optJSONObject(it) }
                .firstOrNull { it != null && it.optString("") == id }
        }
    }

    fun bindPhoneFolder(ctx: Context, thread: String, folderId: String) {
        val prefs = Prefs.of(ctx)
        val bindings = try {
            JSONObject(prefs.getString(KEY_PHONE_THREADS, "{}") ?: "{}")
        } catch (_: Exception) { JSONObject() }
        bindings.put(thread, folderId)
        prefs.edit().putString(KEY_PHONE_THREADS, bindings.toString()).apply()
    }

    fun cancel(ctx: Context, taskId: String) {
        call(ctx, "POST", "/api/tasks/${enc(taskId)}/cancel", JSONObject())
    }

    /** Whether the server accepts voice input; a failed call counts as off. */
    fun loadVoice(ctx: Context): Boolean {
        val loaded = try {
            JSONObject(call(ctx, "GET", "/api/voice")).optBoolean("", false)
        } catch (fail: Fail) {
            false
        }
        voiceOn = loaded
        return loaded
    }

    fun voice(ctx: Context, bytes: ByteArray): String {
        val resp = JSONObject(call(ctx, "POST", "/api/voice",
            JSONObject().put("data", Base64.encodeToString(bytes, Base64.NO_WRAP)), 60000))
        return resp.optString("text", "").trim()
    }

    fun upload(ctx: Context, name: String, bytes: ByteArray): JSONObject =
        JSONObject(call(ctx, "POST", "/api/uploads",
            JSONObject().put("name", name)
                .put("data", Base64.encodeToString(bytes, Base64.NO_WRAP))))

    /** Upload [input] in parts of the size the server names, retrying a failed part
     *  up to three times; on failure the partial upload is deleted. */
    fun uploadInParts(
        ctx: Context, name: String, size: Long, input: InputStream,
        progress: (percent: Int) -> Unit,
    ): JSONObject {
        val started = JSONObject(call(ctx, "POST", "/api/uploads/start",
            JSONObject().put("name", name).put("size", size)))
        val id = started.getString("")
        // The part size comes with the start response.
        val part = started.getInt("chunk").coerceIn(1_000, 1_500_000)
        var index = 0
        try {
            val buf = ByteArray(part)
            var done = 0L
            while (done < size) {
                var filled = 0
                while (filled < buf.size) {
                    val n = input.read(buf, filled, buf.size - filled)
                    if (n < 0) break
                    filled += n
                }
                if (filled == 0) break
                val body = JSONObject().put("index", index)
                    .put("data", Base64.encodeToString(buf, 0, filled, Base64.NO_WRAP))
                var attempt = 0
                while (true) {
                    try {
                        call(ctx, "POST", "/api/uploads/$id/chunk", body)
                        break
                    } catch (fail: Fail) {
                        // A 4xx answer other than 429 is not retried.
                        val transient = fail.code !in 400..499 || fail.code == 429
                        if (!transient || attempt >= 2) throw fail
                        attempt++
                        Thread.sleep(1500L * attempt)
                    }
                }
                done += filled; index++
                progress(((done * 100) / size).toInt().coerceIn(0, 100))
            }
            return JSONObject(call(ctx, "POST", "/api/uploads/$id/finish", JSONObject()))
        } catch (fail: Throwable) {
            try { call(ctx, "DELETE", "/api/uploads/$id") } catch (_: Throwable) {}
            throw fail
        }
    }

    fun keys(ctx: Context): JSONObject = JSONObject(call(ctx, "GET", "/api/keys"))

    fun keySet(ctx: Context, provider: String, key: String): JSONObject =
        JSONObject(call(ctx, "PUT", "/api/keys/$provider", JSONObject().put("key", key)))
            .also { models = null } // reload the model list next time

    fun keyRemove(ctx: Context, provider: String) {
        call(ctx, "DELETE", "/api/keys/$provider")
        models = null
    }

    fun belrifen(ctx: Context, fresh: Boolean = false): JSONObject =
        JSONObject(call(ctx, "GET", "/api/belrifen" + if (fresh) "?fresh=1" else ""))

    fun belrifenDo(ctx: Context, action: String, toman: Long = 0): JSONObject =
        JSONObject(call(ctx, "POST", "/api/belrifen",
            JSONObject().put("action", action).put("toman", toman)))
            .also { models = null } // reload the model list next time

    // Servers of this account.

    fun servers(ctx: Context): JSONObject = JSONObject(call(ctx, "GET", "/api/servers"))

    fun serverAdd(
        ctx: Context, name: String, workdir: String, backup: String, level: Int,
    ): JSONObject = JSONObject(call(ctx, "POST", "/api/servers", JSONObject()
        .put("name", name).put("workdir", workdir).put("backup", backup).put("level", level)))

    fun serverLevel(ctx: Context, id: String, level: Int): JSONObject =
        JSONObject(call(ctx, "POST", "/api/servers/$id", JSONObject().put("level", level)))

    fun serverPaths(ctx: Context, id: String, workdir: String, backup: String): JSONObject =
        JSONObject(call(ctx, "POST", "/api/servers/$id",
            JSONObject().put("workdir", workdir).put("backup", backup)))

    /** Start the installer for a server. */
    fun serverInstall(ctx: Context, id: String): JSONObject =
        JSONObject(call(ctx, "POST", "/api/servers/$id/install", JSONObject()))

    fun serverRemove(ctx: Context, id: String) { call(ctx, "DELETE", "/api/servers/$id") }

    fun usage(ctx: Context): JSONObject = JSONObject(call(ctx, "GET", "/api/usage"))

    /** Undo a task's file changes. Returns how many files were put back. */
    fun undo(ctx: Context, taskId: String): Int {
        val reverted = JSONObject(
            call(ctx, "POST", "/api/tasks/${enc(taskId)}/undo", JSONObject()),
        ).optJSONArray("files")
        return reverted?.length() ?: 0
    }

    /** Stream URL for a task's events. */
    fun streamUrl(ctx: Context, taskId: String, after: Long): String {
        val bearer = agentToken(ctx, false)
        return baseUrl.replaceFirst("https://", "").replaceFirst("http://", "") +
            "/api/tasks/${enc(taskId)}/stream?token=${enc(bearer)}&after=$after"
    }

    @Synchronized fun dropToken() { token = null; tokenUntil = 0 }
}
