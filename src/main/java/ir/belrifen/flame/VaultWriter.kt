/*
 * Encrypts written bytes into a vault stream. The constructor writes a header holding a fresh
 * random data key wrapped by KeyWrap. Bytes then collect in a 64 KiB buffer and leave as separate
 * AES-GCM chunks, each using its index for its nonce and authenticated data. Only the chunk
 * written by close() is marked last, so the output is incomplete until close() runs.
 */
package ir.belrifen.flame

import java.io.IOException
import java.io.OutputStream
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Stream-encrypts plaintext into a vault file; the last chunk is only written by close(). */
class VaultWriter(private val out: OutputStream, wrap: KeyWrap, owner: String, name: String) : OutputStream() {
    private val nameBytes = name.toByteArray()
    private val dek = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private val base = ByteArray(8).also { SecureRandom().nextBytes(it) }
    private val buf = ByteArray(65536)
    private var fill = 0
    private var index = 0
    private var closed = false
    private val key = SecretKeySpec(dek, "AES")

    /**
     * The header goes out in this order: MAGIC, the 12-byte wrap IV, the wrapped key length as two
     * big-endian bytes, the wrapped key, then the 8-byte nonce base.
     */
    init {
        val (iv, wrapped) = wrap.wrap(dek, VaultCore.wrapAad(owner, name))
        if (iv.size != 12) throw IOException("bad iv")
        out.write(VaultCore.MAGIC)
        out.write(iv)
        out.write(byteArrayOf((wrapped.size shr 8).toByte(), wrapped.size.toByte()))
        out.write(wrapped)
        out.write(base)
    }

    private fun flushChunk(last: Boolean) {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, VaultCore.nonce(base, index)))
        c.updateAAD(VaultCore.chunkAad(nameBytes, index, last))
        out.write(c.doFinal(buf, 0, fill))
        index++
        fill = 0
    }

    override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
    override fun write(b: ByteArray, off: Int, len: Int) {
        var o = off; var n = len
        while (n > 0) {
            // A full buffer is flushed only when more bytes arrive. So writing 70000 bytes sends
            // chunk 0 with 65536 bytes here and leaves 4464 for the last chunk that close()
            // writes.
            if (fill == 65536) flushChunk(false)
            val take = minOf(n, 65536 - fill)
            System.arraycopy(b, o, buf, fill, take)
            fill += take; o += take; n -= take
        }
    }

    override fun close() {
        if (closed) return
        closed = true
        // The final chunk is encrypted even when empty, giving a chunk with only a tag. The
        // finally block zeroes the key and buffer and closes out even if encryption throws.
        try { flushChunk(true) } finally {
            dek.fill(0); buf.fill(0); out.close()
        }
    }
}
