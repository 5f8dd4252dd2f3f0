/*
 * Keeps downloaded lesson videos as files in a vlessons folder under the no-backup files
 * directory, named by lesson id and version, with a .part file holding a download in progress.
 * Licenses, cached text and a queue of playback progress live in Vault under the current Offline
 * owner, so each vault-backed method quietly does nothing or returns null/-1 when there is no
 * owner. download resumes a .part with an offset request, checks length and SHA-256, then renames
 * it into place. fetchLicense asks the server for a key, unwraps it through PlaybackKeys and
 * registers the device key when the server lacks it. queueProgress and flushProgress share one
 * lock around every read and write of "vprog", while network sends happen outside it.
 */
package ir.belrifen.flame

import android.content.Context
import android.util.Base64
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.time.OffsetDateTime
import org.json.JSONObject

/**
 * VideoStore — offline store for video lessons, kept in the no-backup files dir.
 *
 * Layout: noBackupFilesDir/vlessons/l<ID>-v<VERSION>.pycv (finished) plus
 * l<ID>-v<VERSION>.part mid-download (resumable). State inside the vault:
 *   "vlic:<lessonId>"  →  {key, name, version, expires, issued, mark}
 *   "vprog"            →  {"<lessonId>": {position, watched, completed, sent}}   (flush queue)
 */
object VideoStore {

    /**
     * Thrown from inside download's read loop when the cancelled callback says so; the .part is
     * left on disk so the next call resumes from its length.
     */
    class Cancelled : Exception("cancelled")

    /**
     * Times are epoch milliseconds; issued is the local clock at fetch time, not a server value.
     */
    class License(
        val key: ByteArray,
        val name: String,
        val version: Int,
        val expires: Long,
        val issued: Long,
        val mark: String = ""
    ) {
        /**
         * Allows the clock to sit up to one day before issued, e.g. issued = 1,000,000,000 gives a
         * lower bound of 913,600,000, so a clock set back a little still plays.
         */
        fun valid(now: Long = System.currentTimeMillis()): Boolean = now < expires && now > issued - DAY
        /**
         * Integer division truncates, so 1.9 days left reports 1, and any time past expires
         * reports zero or a negative count.
         */
        fun daysLeft(now: Long = System.currentTimeMillis()): Int =
            ((expires - now) / 86_400_000L).toInt()
    }

    private const val DAY = 86_400_000L

    /**
     * Called by every file method; when mkdirs fails, listFiles returns null, which callers handle
     * with ?. and a default.
     */
    private fun dir(ctx: Context): File {
        val d = File(ctx.noBackupFilesDir, "vlessons")
        if (!d.isDirectory) d.mkdirs()
        return d
    }

    /**
     * Lesson 12 version 3 maps to l12-v3.pycv.
     */
    fun file(ctx: Context, lesson: Int, version: Int): File =
        File(dir(ctx), "l$lesson-v$version.pycv")

    private fun part(ctx: Context, lesson: Int, version: Int): File =
        File(dir(ctx), "l$lesson-v$version.part")

    /**
     * True only for the file of the lesson's current video version; older versions do not count.
     */
    fun has(ctx: Context, l: VcLesson) = l.video != null && file(ctx, l.id, l.video.version).isFile

    /** An older version's file of this lesson is still sitting around. */
    fun hasOld(ctx: Context, l: VcLesson): Boolean {
        val vd = l.video ?: return false
        // The "-v" right after the id keeps lesson 1 from matching files of lesson 12, since
        // "l12-v" does not start with "l1-v".
        return dir(ctx).listFiles()?.any {
            it.name.startsWith("l${l.id}-v") && it.name.endsWith(".pycv") &&
                it.name != "l${l.id}-v${vd.version}.pycv"
        } == true
    }

    /**
     * Length of the partial download, which download uses as its resume offset; 0 when there is no
     * video or no .part.
     */
    fun partBytes(ctx: Context, l: VcLesson): Long {
        val vd = l.video ?: return 0
        val p = part(ctx, l.id, vd.version)
        return if (p.isFile) p.length() else 0
    }

    /** Delete the lesson's offline file(s) + key. */
    fun remove(ctx: Context, lesson: Int) {
        // The "l<id>-" prefix covers the .pycv and .part of every version of this lesson only.
        dir(ctx).listFiles()?.forEach {
            if (it.name.startsWith("l$lesson-")) it.delete()
        }
        // The stored license goes only when an owner is available; files are deleted either way.
        Offline.owner(ctx)?.let { o -> Vault.delete(ctx, o, "vlic:$lesson") }
    }

    /**
     * Counts .part files as well as finished ones.
     */
    fun bytes(ctx: Context): Long = dir(ctx).listFiles()?.sumOf { it.length() } ?: 0L

    fun wipe(ctx: Context) {
        dir(ctx).listFiles()?.forEach { it.delete() }
        PlaybackKeys.wipe()
    }

    // ---------- vault-backed cache + license + progress queue ----------

    fun saveCache(ctx: Context, name: String, raw: String) {
        val o = Offline.owner(ctx) ?: return
        // Write failures are swallowed, so a failed cache write simply leaves the old value.
        try { Vault.write(ctx, o, name, raw.toByteArray()) } catch (_: Exception) { }
    }

    fun cache(ctx: Context, name: String): String? {
        val o = Offline.owner(ctx) ?: return null
        // Unlike saveCache, failures from Vault.read are not caught here.
        return Vault.read(ctx, o, name)?.toString(Charsets.UTF_8)
    }

    fun license(ctx: Context, lesson: Int): License? {
        val o = Offline.owner(ctx) ?: return null
        // No stored entry, malformed JSON or an undecodable key all end as null.
        val raw = Vault.read(ctx, o, "vlic:$lesson") ?: return null
        return try {
            val j = JSONObject(raw.toString(Charsets.UTF_8))
            License(
                key = Base64.decode(j.getString("key"), Base64.DEFAULT),
                name = j.getString("name"),
                version = j.getInt("version"),
                expires = j.getLong("expires"),
                issued = j.getLong("issued"),
                mark = j.optString("mark", "")
            )
        } catch (_: Exception) { null }
    }

    /** Registers this device's playback public key with the server. */
    private fun register(ctx: Context, token: String) {
        val r = Api.vcDeviceKey(token, PlaybackKeys.publicB64())
        // 401 maps to AuthException; any other non-200 becomes ApiException with the server's
        // message or a fallback text.
        if (r.status == 401) throw Api.AuthException()
        if (r.status != 200) throw Api.ApiException(
            r.message().ifEmpty { "ثبتِ کلیدِ پخش انجام نشد (${r.status})." })
    }

    /** Fetches the lesson's license, unwraps its key, persists and returns it. Re-registers the key on 409 no_device_key. */
    fun fetchLicense(ctx: Context, token: String, lesson: Int): License {
        var res = Api.vcLicense(token, lesson)
        // Only this exact 409 error triggers one registration and one retry; if the retry also
        // fails it falls through to the status checks below.
        if (res.status == 409 && res.json.optString("error") == "no_device_key") {
            register(ctx, token)
            res = Api.vcLicense(token, lesson)
        }
        if (res.status == 401) throw Api.AuthException()
        // A 403 without error "tfa" reaches the generic ApiException below.
        if (res.status == 403 && res.json.optString("error") == "tfa") throw Api.TwoFactorException()
        if (res.status != 200) throw Api.ApiException(
            res.message().ifEmpty { "مجوزِ پخش گرفته نشد (${res.status})." })
        // If the key cannot be unwrapped, registers once and fetches again; a second unwrap
        // failure propagates to the caller.
        val key = try {
            PlaybackKeys.unwrap(res.json.getString("key"))
        } catch (_: Exception) {
            // Key could not be unwrapped → re-register once and ask again.
            register(ctx, token)
            res = Api.vcLicense(token, lesson)
            if (res.status != 200) throw Api.ApiException(
                res.message().ifEmpty { "مجوزِ پخش گرفته نشد." })
            PlaybackKeys.unwrap(res.json.getString("key"))
        }
        // expires_at is parsed as an ISO offset timestamp; missing or unparsable values fall back
        // to seven days from now.
        val exp = try {
            OffsetDateTime.parse(res.json.getString("expires_at")).toInstant().toEpochMilli()
        } catch (_: Exception) { System.currentTimeMillis() + 7 * DAY }
        val lic = License(
            key = key,
            name = res.json.getString("name"),
            version = res.json.getInt("version"),
            expires = exp,
            issued = System.currentTimeMillis(),
            mark = res.json.optString("mark", "")
        )
        // The owner is checked only after the network calls; without one the fetched license is
        // not saved and AuthException is thrown.
        val o = Offline.owner(ctx) ?: throw Api.AuthException()
        val blob = JSONObject()
            .put("key", Base64.encodeToString(key, Base64.NO_WRAP))
            .put("name", lic.name).put("version", lic.version)
            .put("expires", exp).put("issued", lic.issued)
            .put("mark", lic.mark)
        // Stored with NO_WRAP; license() decodes with DEFAULT, which reads that form.
        Vault.write(ctx, o, "vlic:$lesson", blob.toString().toByteArray())
        return lic
    }

    // ---------- download (resumable, hash-checked into a .pycv) ----------

    private fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        // Streams the file in 256 KiB reads so large videos are never held in memory.
        file.inputStream().use { ins ->
            val buf = ByteArray(1 shl 18)
            while (true) {
                val n = ins.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        val sb = StringBuilder()
        // A negative byte still formats as two hex digits, e.g. -1 becomes "ff", giving lowercase
        // hex of 64 characters.
        for (b in md.digest()) sb.append("%02x".format(b))
        return sb.toString()
    }

    /**
     * Downloads the lesson's video into a .part file, resuming where it left off,
     * checks its size and sha256, then renames it to the .pycv. Throws Cancelled
     * once [cancelled] returns true; the .part stays for resuming.
     * A sha mismatch deletes the .part so the retry starts fresh.
     */
    fun download(
        ctx: Context,
        token: String,
        l: VcLesson,
        progress: (downloaded: Long, total: Long) -> Unit,
        cancelled: () -> Boolean
    ) {
        val vd = l.video ?: throw Api.ApiException("ویدیوی این درس هنوز آماده نیست.")
        val target = file(ctx, l.id, vd.version)
        // Nothing to do when this version is already complete; progress is never called in that
        // case.
        if (target.isFile) return // already have this version
        val p = part(ctx, l.id, vd.version)
        var have = if (p.isFile) p.length() else 0L
        if (have > vd.size) { p.delete(); have = 0 } // .part longer than the video: start over
        // keep some free space spare beyond what the download needs
        if (dir(ctx).usableSpace < (vd.size - have) + 50L * (1 shl 20))
            throw Api.ApiException("فضای خالیِ گوشی برای این درس کافی نیست.")

        // A .part already at full size skips the network and goes straight to verification.
        if (have < vd.size) {
            val c = Api.vcOpenFile(token, l.id, vd.version, have)
            try {
                val code = c.responseCode
                if (code == 401) throw Api.AuthException()
                // 409 means the requested version is no longer current on the server.
                if (code == 409) throw Api.ApiException("نسخه‌ی تازه‌ای از این درس آمده؛ صفحه را تازه کن.")
                if (code != 200 && code != 206) {
                    // The error body is read as JSON for a message field; a missing or non-JSON
                    // body uses the fallback text.
                    val txt = c.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
                    val m = try { JSONObject(txt).optString("message", "") } catch (_: Exception) { "" }
                    throw Api.ApiException(m.ifEmpty { "دانلود انجام نشد ($code)." })
                }
                // 200 carries the whole file, so writing restarts at offset zero.
                if (code == 200) have = 0L // server ignored the range: start over
                RandomAccessFile(p, "rw").use { out ->
                    out.setLength(have); out.seek(have)
                    c.inputStream.use { ins ->
                        val buf = ByteArray(1 shl 16)
                        while (true) {
                            // Checked before each read; everything written so far stays in the
                            // .part.
                            if (cancelled()) throw Cancelled()
                            val n = ins.read(buf)
                            if (n < 0) break
                            have += n
                            // Checked before writing, so the .part never grows past the expected
                            // size; the IOException leaves the .part in place.
                            if (have > vd.size) throw IOException("too long")
                            out.write(buf, 0, n)
                            progress(have, vd.size)
                        }
                    }
                }
            } finally { c.disconnect() }
        }
        // A stream that ends early leaves the .part for a later resume.
        if (p.length() != vd.size) throw IOException("incomplete")
        // Compared ignoring case because sha256 returns lowercase hex; only a mismatch deletes the
        // .part.
        if (!sha256(p).equals(vd.sha256, ignoreCase = true)) {
            p.delete()
            throw Api.ApiException("فایل سالم نرسید؛ دوباره دانلود کن.")
        }
        // Removes older versions and their .part files; the target cannot exist yet, since the
        // early return covered it.
        dir(ctx).listFiles()?.forEach { // drop other files of this lesson
            if (it.name.startsWith("l${l.id}-") && it != p) it.delete()
        }
        if (!p.renameTo(target)) throw IOException("rename failed")
    }

    fun dropPart(ctx: Context, l: VcLesson) {
        val vd = l.video ?: return
        part(ctx, l.id, vd.version).delete()
    }

    // ---------- playback progress queue (kept in the vault, flushed when online) ----------

    private val lock = Any()

    /**
     * Merges with the queued entry: position is replaced, watched keeps the maximum, completed
     * stays true once set, and sent resets to false, e.g. previous watched 120 and completed true
     * plus new watched 90 and false stores 120 and true.
     */
    fun queueProgress(ctx: Context, lesson: Int, position: Int, watched: Int, completed: Boolean) {
        val o = Offline.owner(ctx) ?: return
        synchronized(lock) {
            try {
                val root = Vault.read(ctx, o, "vprog")?.toString(Charsets.UTF_8)
                    ?.let { JSONObject(it) } ?: JSONObject()
                val prev = root.optJSONObject(lesson.toString())
                root.put(lesson.toString(), JSONObject()
                    .put("position", position)
                    .put("watched", maxOf(watched, prev?.optInt("watched") ?: 0))
                    .put("completed", completed || (prev?.optBoolean("completed") ?: false))
                    .put("sent", false))
                Vault.write(ctx, o, "vprog", root.toString().toByteArray())
            } catch (_: Exception) { /* best-effort */ }
        }
    }

    /**
     * Returns -1 when there is no owner, no entry for the lesson, or an unreadable queue.
     */
    fun localPosition(ctx: Context, lesson: Int): Int {
        val o = Offline.owner(ctx) ?: return -1
        return try {
            Vault.read(ctx, o, "vprog")?.toString(Charsets.UTF_8)
                ?.let { JSONObject(it).optJSONObject(lesson.toString())?.optInt("position", -1) } ?: -1
        } catch (_: Exception) { -1 }
    }

    /** Send queued lesson reports; mark sent on success (200/403/404 drop, others retry). */
    fun flushProgress(ctx: Context, token: String) {
        val o = Offline.owner(ctx) ?: return
        // Only the read is under the lock, so queueProgress is not blocked during the network
        // sends below.
        val root = synchronized(lock) {
            Vault.read(ctx, o, "vprog")?.toString(Charsets.UTF_8)
                ?.let { try { JSONObject(it) } catch (_: Exception) { null } }
        } ?: return
        val ids = mutableListOf<String>()
        val keys = root.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            val e = root.optJSONObject(k) ?: continue
            if (e.optBoolean("sent")) continue
            // Keys that are not numbers are skipped and stay in the queue.
            val vid = k.toIntOrNull() ?: continue
            try {
                val res = Api.vcProgress(token, vid, e.optInt("position"),
                    e.optInt("watched"), e.optBoolean("completed"))
                // 403 and 404 are treated as final and marked sent like 200; any other status
                // stays unsent for the next flush.
                if (res.status == 200 || res.status == 403 || res.status == 404) ids.add(k)
                // Returning here also skips marking entries already accepted in this run, so they
                // are sent again next time.
                if (res.status == 401) return // token died; stop flushing silently
            } catch (_: Exception) { return }
        }
        if (ids.isEmpty()) return
        synchronized(lock) {
            try {
                // Re-reads under the lock so entries queued during the sends are kept, and only
                // sets sent on the accepted ids whose entry is still the one sent; an empty store
                // ends the flush.
                val fresh = Vault.read(ctx, o, "vprog")?.toString(Charsets.UTF_8)
                    ?.let { JSONObject(it) } ?: return
                ids.forEach { k -> fresh.optJSONObject(k)?.takeIf { it.toString() == root.optJSONObject(k)?.toString() }?.put("sent", true) }
                Vault.write(ctx, o, "vprog", fresh.toString().toByteArray())
            } catch (_: Exception) { /* retried next flush */ }
        }
    }
}
