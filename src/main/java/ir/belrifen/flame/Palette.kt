package ir.belrifen.flame

/**
 * A theme palette: the colors of one theme, dark or light.
 */
class Palette(
    val dark: Boolean,
    val bg: Int,
    val surface: Int,
    val surface2: Int,
    val border: Int,
    val accent: Int,
    val onAccent: Int,
    val text: Int,
    val muted: Int,
    val success: Int,
    val warn: Int,
    val danger: Int,
    val ripple: Int,
)
