/*
 * Loads slide images through three tiers: an in-memory LRU of decoded bitmaps, a "slides"
 * directory under the app cache, and an HTTP download. A memory hit answers at once, while a miss
 * starts a background thread that downloads only when no file exists, decodes with power-of-two
 * downsampling, caches the bitmap and posts the result to the main thread. prune removes disk
 * files not tied to the kept slides.
 */
package ir.belrifen.flame

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.io.use

object SlideImages {

    private val main = Handler(Looper.getMainLooper())
    // In-memory cache of decoded slide bitmaps, sized by byte count
    private val mem = object : LruCache<String, Bitmap>(6 * 1024 * 1024) {
        // With the 6 MiB budget, one 1280x720 bitmap at 4 bytes per pixel (3,686,400 bytes) takes
        // over half the cache.
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    private fun dir(ctx: Context): File =
        File(ctx.applicationContext.cacheDir, "slides").apply { if (!exists()) mkdirs() }

    fun cached(s: Slide): Bitmap? = mem.get(s.cacheKey)

    fun load(ctx: Context, s: Slide, maxW: Int = 1280, cb: (Bitmap?) -> Unit) {
        // A memory hit calls cb synchronously on the caller's thread rather than posting it.
        mem.get(s.cacheKey)?.let { cb(it); return }
        val app = ctx.applicationContext
        Thread {
            val bmp: Bitmap? = try {
                val d = dir(app)
                val f = File(d, s.cacheKey + ".webp")
                if (!f.exists()) download(s, f)           // network only on disk cache miss
                val b = if (f.exists()) decode(f, maxW) else null
                if (b == null && f.exists()) f.delete()   // purge an undecodable file
                b
            } catch (e: Exception) { null }
            if (bmp != null) mem.put(s.cacheKey, bmp)
            main.post { cb(bmp) }
        }.start()
    }

    private fun download(s: Slide, to: File) {
        val url = s.imageUrl() ?: return
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10000; readTimeout = 15000
            setRequestProperty("User-Agent", "BelriFenApp/1.39.0")
        }
        try {
            // A non-200 status leaves no file, so decode is skipped and cb receives null.
            if (c.responseCode != 200) return
            // Each download has its own temp file, so two loads of one slide never mix.
            val tmp = File.createTempFile(to.name, ".tmp", to.parentFile)
            c.inputStream.use { input ->
                FileOutputStream(tmp).use { out ->
                    val buf = ByteArray(16384)
                    var total = 0L
                    while (true) {
                        val n = input.read(buf); if (n < 0) break
                        total += n
                        if (total > 3L * 1024 * 1024) { tmp.delete(); return }   // size cap
                        out.write(buf, 0, n)
                    }
                }
            }
            tmp.renameTo(to)   // only promote a complete download
        } finally { c.disconnect() }
    }

    private fun decode(f: File, maxW: Int = 1280): Bitmap? {
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(f.path, o)
        var scale = 1
        // Doubles while half-width still reaches maxW: width 5000 with maxW 1280 gives scale 2
        // (2500 wide), since 1250 falls below 1280.
        while (o.outWidth / (scale * 2) >= maxW) scale *= 2
        return BitmapFactory.decodeFile(f.path, BitmapFactory.Options().apply { inSampleSize = scale })
    }

    /** Drop on-disk images for slides not in [keep]. */
    fun prune(ctx: Context, keep: List<Slide>) {
        // Only exact cacheKey plus ".webp" names survive, so leftover ".tmp" files are deleted
        // too, except names starting with "slide_-".
        val alive = keep.map { it.cacheKey + ".webp" }.toSet()
        Thread {
            try {
                dir(ctx.applicationContext).listFiles()?.forEach { f ->
                    if (f.name !in alive && !f.name.startsWith("slide_-")) f.delete()
                }
            } catch (_: Exception) {}
        }.start()
    }
}
