/*
 * Defines the container constants and the per-chunk nonce and AAD byte layouts. The reader relies
 * on these to locate and authenticate every chunk. wrapAad supplies the associated data passed
 * when the data key is unwrapped.
 */
package ir.belrifen.flame

import java.nio.ByteBuffer

/**
 * Verschlüsselter Asset-Container. Streamfähig (seekbar) durch chunk-weise GCM.
 *
 * Format (Datei):
 *   MAGIC(5) = "PYCV" 0x01
 *   wrapIV(12)
 *   wrappedLen(u16) + wrappedKey(wrappedLen)   // DEK, vom KEK gewrappt
 *   baseIV(8)
 *   Chunks ab dataStart:
 *     jeder Chunk: Ciphertext(bis CHUNK) + Tag(16)
 *   n = ceil((Dateilänge - dataStart) / (CHUNK + TAG))
 *
 * Nonce_i = baseIV(8) || u32(i)   — eindeutig pro Chunk
 * AAD_i   = name_utf8 || u32(i) || byte(last?0x01:0x00)
 *           — bindet Chunks an ihre Position und an den Asset-Namen.
 */
object VaultCore {
    val MAGIC = byteArrayOf(0x50, 0x59, 0x43, 0x56, 0x01)   // "PYCV" v1
    const val CHUNK = 64 * 1024          // Plaintext pro Chunk (64 KiB): Seek-Granularität
    const val TAG = 16                   // GCM-Tag

    /**
     * The base must be exactly 8 bytes. A longer one overflows the 12-byte buffer, and a shorter
     * one leaves zeros at the end. The index is written big-endian, so chunk 1 gives the base
     * followed by 00 00 00 01.
     */
    fun nonce(base: ByteArray, index: Int): ByteArray {
        val b = java.nio.ByteBuffer.allocate(12)
        b.put(base)                      // baseIV(8)
        b.putInt(index)                  // u32
        return b.array()
    }

    fun chunkAad(name: ByteArray, index: Int, last: Boolean): ByteArray {
        val b = java.nio.ByteBuffer.allocate(name.size + 4 + 1)
        b.put(name)
        b.putInt(index)
        b.put(if (last) 0x01.toByte() else 0x00.toByte())
        return b.array()
    }

    /**
     * Uses the same NUL-separated owner and name form that Vault hashes for the file name.
     */
    fun wrapAad(owner: String, name: String): ByteArray =
        "$owner\u0000$name".toByteArray(Charsets.UTF_8)
}
