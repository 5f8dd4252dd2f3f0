package ir.belrifen.flame

/** The line icons that IconView draws. */
enum class Icon {
    HOME, EXAMS, CLASSES, FLAME, MOON, SUN, LEARN, SOCIAL, SUPPORT, USER, TICKET, CALENDAR, MONITOR,
    SHIELD, LOCK, KEY, WALLET, LOGOUT, INFO, BELL, PALETTE, PLAY, REFRESH, WIDGET, PHONE, CHART, MIC,
    CHECK, CLOSE, ARROW_UP, STOP, PLUS, TRASH, CODE, LIVE, AUTO,
}

/** The media buttons (MediaUiKt) draw the same icons under the name Glyph. */
typealias Glyph = Icon
typealias GlyphView = IconView
