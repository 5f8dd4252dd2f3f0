package ir.belrifen.flame

/** A page of the support thread (see Comm.support). */
class SupportPage(
    val thread: Int, val closed: Boolean, val seenUpto: Int, val more: Boolean,
    val messages: List<SupportMsg>, val allowFiles: Boolean,
)
