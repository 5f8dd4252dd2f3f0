package ir.belrifen.flame

/** A live session as listed on the class page. */
data class LiveClass(
    val slug: String,
    val title: String,
    val classTitle: String,
    val host: String,
    val startMs: Long,
    val isLive: Boolean,
    val joinable: Boolean,
    val isHost: Boolean,
    val isPrivate: Boolean,
    val durationMin: Int,
    val guestPath: String,
)
