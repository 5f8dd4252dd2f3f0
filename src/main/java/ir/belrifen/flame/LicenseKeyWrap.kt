/*
 * KeyWrap that hands back a fixed key and cannot wrap one.
 */
package ir.belrifen.flame

/** Returns a copy of the key it was built with; never wraps. */
class LicenseKeyWrap(private val key: ByteArray) : KeyWrap {
    override fun wrap(key: ByteArray, aad: ByteArray): Pair<ByteArray, ByteArray> =
        throw UnsupportedOperationException()
    /**
     * Here key is the constructor field; iv, sealed and aad are ignored, and each call returns a
     * fresh copy.
     */
    override fun unwrap(iv: ByteArray, sealed: ByteArray, aad: ByteArray) = key.copyOf()
}
