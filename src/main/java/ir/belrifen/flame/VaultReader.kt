/*
 * Gives random access to one container's plaintext by decrypting only the chunks that are asked
 * for. init checks the header, unwraps the data key and derives the chunk count and plaintext
 * length from the file size. chunk decrypts and authenticates one chunk and keeps only the most
 * recent result. read maps a plaintext position to a chunk and an offset, and readAll concatenates
 * every chunk.
 */
package ir.belrifen.flame

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Wahlfreier Leser; entschlüsselt nur die benötigten Chunks (LRU=1). */
class VaultReader(file: File, wrap: KeyWrap, owner: String, name: String) : Closeable {
    private val raf = RandomAccessFile(file, "r")
    private val key: javax.crypto.spec.SecretKeySpec
    /**
     * Holds the 8-byte baseIV, the fixed prefix of every 12-byte chunk nonce.
     */
    private val base = ByteArray(12 - 4)
    private val nameBytes = name.toByteArray(Charsets.UTF_8)
    private val dataStart: Long
    private val chunks: Int
    val length: Long                       // Plaintext-Gesamtlänge
    private var cachedIndex = -1
    private var cached = ByteArray(0)

    init {
        try {
            val magic = ByteArray(VaultCore.MAGIC.size); raf.readFully(magic)
            if (!magic.contentEquals(VaultCore.MAGIC)) throw IOException("not a vault file")
            val wrapIv = ByteArray(12); raf.readFully(wrapIv)
            // A big-endian u16 length. At end of file both reads return -1, wlen becomes -1, and
            // the range check rejects it.
            val wlen = (raf.read() shl 8) or raf.read()
            if (wlen !in 32..512) throw IOException("bad header")
            val wrapped = ByteArray(wlen); raf.readFully(wrapped)
            raf.readFully(base)
            dataStart = raf.filePointer
            val dek = wrap.unwrap(wrapIv, wrapped, VaultCore.wrapAad(owner, name))
            key = javax.crypto.spec.SecretKeySpec(dek, "AES")
            // SecretKeySpec keeps its own copy of the bytes, so zeroing dek here leaves the key
            // usable.
            dek.fill(0)                   // frühestmöglich wegwischen
            val diskLen = raf.length() - dataStart
            if (diskLen < VaultCore.TAG) throw IOException("truncated")
            // Ceiling division. Example: 65652 data bytes give (65652 + 65551) / 65552 = 2 chunks
            // and a length of 65652 - 32 = 65620 plaintext bytes.
            chunks = ((diskLen + VaultCore.CHUNK + VaultCore.TAG - 1) / (VaultCore.CHUNK + VaultCore.TAG)).toInt()
            length = diskLen - chunks.toLong() * VaultCore.TAG
        } catch (e: Exception) {
            raf.close(); throw if (e is IOException) e else IOException("vault open failed", e)
        }
    }

    private fun chunk(i: Int): ByteArray {
        if (i == cachedIndex) return cached
        if (i !in 0 until chunks) throw IOException("chunk out of range")
        // Every chunk except the last takes exactly CHUNK plus TAG bytes on disk, so each offset
        // is a multiple of that sum.
        val off = dataStart + i.toLong() * (VaultCore.CHUNK + VaultCore.TAG)
        val remain = raf.length() - off
        val struct = ByteArray(minOf((VaultCore.CHUNK + VaultCore.TAG).toLong(), remain).toInt())
        raf.seek(off); raf.readFully(struct)
        // The last flag goes into the AAD, so a file cut at a chunk boundary fails authentication
        // on its new final chunk.
        val last = i == chunks - 1
        val c = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(VaultCore.TAG * 8, VaultCore.nonce(base, i)))
            updateAAD(VaultCore.chunkAad(nameBytes, i, last))
        }
        // A tag mismatch from altered data, a wrong key or a different name becomes an
        // IOException, and the cache is left unchanged.
        val plain = try { c.doFinal(struct) } catch (e: Exception) { throw IOException("vault chunk rejected", e) }
        cachedIndex = i; cached = plain
        return plain
    }

    /** Liest ab [position] in [out] – wie RandomAccessFile.read(buf, off, len). */
    fun read(position: Long, out: ByteArray, off: Int, len: Int): Int {
        if (position >= length) return -1
        val idx = (position / VaultCore.CHUNK).toInt()
        // Example: position 70000 maps to chunk 1 at offset 70000 - 65536 = 4464.
        val inIdx = (position % VaultCore.CHUNK).toInt()
        val c = chunk(idx)
        val count = minOf(len, c.size - inIdx)
        // A len of zero also lands here and returns -1 rather than 0.
        if (count <= 0) return -1
        System.arraycopy(c, inIdx, out, off, count)
        return count
    }

    fun readAll(): ByteArray {
        // The whole plaintext must fit in one array, so lengths near Int.MAX_VALUE are refused.
        if (length > Int.MAX_VALUE - 16) throw IOException("too large")
        val bos = ByteArrayOutputStream(length.toInt())
        for (i in 0 until chunks) bos.write(chunk(i))
        return bos.toByteArray()
    }

    /**
     * Zeroes the cached plaintext before closing the file.
     */
    override fun close() { cached.fill(0); raf.close() }
}
