package ir.belrifen.flame

/** A raised hand in the host panel: a user (userId) or an admitted guest (guestId). */
class HandRow(val userId: Int, val guestId: Int, val name: String, val micOn: Boolean) {
    val isGuest: Boolean get() = guestId > 0
    /** Tells a user and a guest with the same number apart. */
    val key: String get() = if (isGuest) "g$guestId" else "u$userId"
}
