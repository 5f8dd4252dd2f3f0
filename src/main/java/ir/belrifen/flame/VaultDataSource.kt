/*
 * Streams the plaintext of one container to a Media3 player. open builds a VaultReader with the
 * raw key and derives the start position and remaining byte count from the DataSpec. read copies
 * bytes from the reader and advances both counters. close releases the reader and reports the end
 * of the transfer once. read returns end of input if it is called before open or after close.
 */
package ir.belrifen.flame

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSourceException
import androidx.media3.datasource.DataSpec
import java.io.File

/**
 * Media3-DataSource, die verschlüsselte Vault-Dateien chunk-weise
 * entschlüsselt streamt, ohne sie unverschlüsselt auf die Platte zu schreiben.
 */
class VaultDataSource(
    private val file: File,
    private val key: ByteArray,
    private val name: String
) : BaseDataSource(false) {
    private var reader: VaultReader? = null
    private var uri: Uri? = null
    private var opened = false
    private var remaining = 0L
    private var position = 0L

    override fun open(dataSpec: DataSpec): Long {
        uri = dataSpec.uri
        transferInitializing(dataSpec)
        val r = try {
            VaultReader(file, LicenseKeyWrap(key), "", name)
        } catch (e: Exception) {
            throw DataSourceException(e, PlaybackException.ERROR_CODE_IO_UNSPECIFIED)
        }
        reader = r
        position = dataSpec.position
        // A position equal to the length is accepted and gives zero remaining, so the first read
        // reports end of input.
        if (position > r.length) throw DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE)
        // Example: plaintext of 200 KiB, position 150 KiB and a requested length of 100 KiB give
        // 50 KiB remaining.
        remaining = if (dataSpec.length != C.LENGTH_UNSET.toLong())
            minOf(dataSpec.length, r.length - position) else r.length - position
        opened = true
        transferStarted(dataSpec)
        return remaining
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (remaining <= 0) return C.RESULT_END_OF_INPUT
        val r = reader ?: return C.RESULT_END_OF_INPUT
        // The reader returns at most the rest of the current chunk, so a request that crosses a
        // chunk boundary comes back short and the player calls again.
        val want = minOf(length.toLong(), remaining).toInt()
        val n = try { r.read(position, buffer, offset, want) }
            catch (e: Exception) { throw DataSourceException(e, PlaybackException.ERROR_CODE_IO_UNSPECIFIED) }
        if (n <= 0) return C.RESULT_END_OF_INPUT
        position += n
        remaining -= n
        bytesTransferred(n)
        return n
    }

    override fun getUri(): Uri? = uri

    override fun close() {
        uri = null
        // The finally block drops the reader and fires transferEnded only once, even if closing
        // the file throws.
        try { reader?.close() } finally {
            reader = null
            if (opened) { opened = false; transferEnded() }
        }
    }
}
