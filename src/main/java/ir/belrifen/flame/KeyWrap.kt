package ir.belrifen.flame

/**
 * How a live session's room key is wrapped and unwrapped.
 */
interface KeyWrap {
    /** → (iv, sealed). */
    fun wrap(key: ByteArray, aad: ByteArray): Pair<ByteArray, ByteArray>

    /** Returns the room key. */
    fun unwrap(iv: ByteArray, sealed: ByteArray, aad: ByteArray): ByteArray
}
