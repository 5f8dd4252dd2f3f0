/*
 * The share box's calls on the assistant's gateway (through Agent.call, so errors arrive as
 * Agent.Fail in Persian): the incoming and outgoing lists, seen and remove marks, a file sent in
 * the parts the server names, and a download by the one-time link the server gives. Downloads and
 * files from the direct link are kept in the phone's Download/BelriFen folder.
 */
package ir.belrifen.flame

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Base64
import androidx.core.content.FileProvider
import java.io.File
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONObject

object Share {
    private fun enc(v: String) = URLEncoder.encode(v, "UTF-8")

    /** One box, "in" or "out": its items, the unseen count and the sender's limits. */
    fun list(ctx: Context, box: String): JSONObject = JSONObject(Agent.call(ctx, "GET", "/api/share?box=" + enc(box)))

    fun seen(ctx: Context, token: String) { Agent.call(ctx, "POST", "/api/share/${enc(token)}/seen", JSONObject()) }

    fun remove(ctx: Context, token: String) { Agent.call(ctx, "DELETE", "/api/share/${enc(token)}") }

    /** The user with this username, with their display name under "name". */
    fun who(ctx: Context, user: String): JSONObject = JSONObject(Agent.call(ctx, "GET", "/api/share/users/" + enc(user)))

    /** For example 1536 gives «۱٫۵ کیلوبایت». */
    fun size(bytes: Long): String {
        val units = listOf("بایت", "کیلوبایت", "مگابایت", "گیگابایت")
        var v = bytes.toDouble(); var i = 0
        while (v >= 1024 && i < units.lastIndex) { v /= 1024; i++ }
        val n = if (i == 0) bytes.toString() else String.format(Locale.US, "%.1f", v).removeSuffix(".0")
        return Wallet.fa(n.replace('.', '٫')) + " " + units[i]
    }

    /** A picked file's name and size; the size is 0 when the provider does not know it. */
    fun describe(ctx: Context, uri: Uri): Pair<String, Long> {
        var name = uri.lastPathSegment ?: "file"; var size = 0L
        ctx.contentResolver.query(uri, null, null, null, null)?.use { c ->
            if (c.moveToFirst()) {
                c.getColumnIndex(OpenableColumns.DISPLAY_NAME).takeIf { it >= 0 && !c.isNull(it) }?.let { name = c.getString(it) }
                c.getColumnIndex(OpenableColumns.SIZE).takeIf { it >= 0 && !c.isNull(it) }?.let { size = c.getLong(it) }
            }
        }
        return name to size
    }

    /** Sends the file to [user] in the server's parts; a failed send is deleted on the server. */
    fun send(ctx: Context, uri: Uri, name: String, size: Long, user: String, note: String, progress: (Long, Long) -> Unit) {
        val started = JSONObject(Agent.call(ctx, "POST", "/api/share/send",
            JSONObject().put("name", name).put("size", size).put("to", user).put("note", note)))
        val path = "/api/share/send/" + enc(started.getString("id"))
        try {
            val buf = ByteArray(started.getInt("chunk"))
            var sent = 0L; var index = 0
            ctx.contentResolver.openInputStream(uri)!!.use { input ->
                while (true) {
                    var filled = 0
                    while (filled < buf.size) { val n = input.read(buf, filled, buf.size - filled); if (n < 0) break; filled += n }
                    if (filled == 0) break
                    Agent.call(ctx, "POST", "$path/$index", JSONObject().put("data", Base64.encodeToString(buf, 0, filled, Base64.NO_WRAP)))
                    sent += filled; index++
                    progress(sent, size)
                }
            }
            Agent.call(ctx, "POST", "$path/done", JSONObject())
        } catch (e: Exception) {
            try { Agent.call(ctx, "DELETE", path) } catch (_: Exception) {}
            throw e
        }
    }

    /** Fetches a received file into Download/BelriFen and gives where it was kept. */
    fun download(ctx: Context, token: String, name: String, progress: (Long, Long) -> Unit): Uri {
        val link = JSONObject(Agent.call(ctx, "POST", "/api/share/${enc(token)}/link", JSONObject())).optString("path")
        val conn = URL(Api.local(Agent.baseUrl + link)).openConnection() as HttpURLConnection
        try {
            if (conn.responseCode != 200) throw Agent.Fail("فایل دیگر در دسترس نیست.", conn.responseCode)
            val total = conn.contentLengthLong
            val (uri, out) = output(ctx, name)
            out.use { o -> conn.inputStream.use { input ->
                val buf = ByteArray(64 * 1024); var done = 0L
                while (true) { val n = input.read(buf); if (n < 0) break; o.write(buf, 0, n); done += n; progress(done, total) }
            } }
            return uri
        } finally { conn.disconnect() }
    }

    /** A new file in Download/BelriFen and its stream; the name is cut to one safe part. */
    fun output(ctx: Context, name: String): Pair<Uri, OutputStream> {
        val safe = DirectWire.safeName(name)
        if (Build.VERSION.SDK_INT >= 29) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, safe)
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/BelriFen")
            }
            val uri = ctx.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?: throw Agent.Fail("جایی برای ذخیره‌ی فایل نبود.")
            return uri to ctx.contentResolver.openOutputStream(uri)!!
        }
        @Suppress("DEPRECATION")
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "BelriFen").apply { mkdirs() }
        val f = File(dir, safe)
        return FileProvider.getUriForFile(ctx, ctx.packageName + ".files", f) to f.outputStream()
    }
}
