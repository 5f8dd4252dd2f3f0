package ir.belrifen.flame

/** The flame's state as the server sends it (see Prefs.parseState). */
class FlameState(
    val enrolled: Boolean, val stage: String, val size: Float, val fade: Float, val streak: Int,
    val idleDays: Int, val studiedToday: Boolean, val todayTotal: Int, val todayDone: Int,
    val message: String, val nudge: String,
)
