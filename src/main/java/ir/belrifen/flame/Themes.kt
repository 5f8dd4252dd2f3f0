/*
 * Defines the light and dark color sets and picks one for a context from the saved theme mode.
 */
package ir.belrifen.flame

import android.content.Context
import android.content.res.Configuration

/** The app's two palettes; Prefs.themeMode picks one (0 follows the system, 1 light, 2 dark). */
object Themes {
    val LIGHT = Palette(
        dark = false, bg = 0xFFF7F5F2.toInt(), surface = 0xFFFFFFFF.toInt(), surface2 = 0xFFF0ECE6.toInt(),
        border = 0xFFE2DCD3.toInt(), accent = 0xFFE65100.toInt(), onAccent = 0xFFFFFFFF.toInt(),
        text = 0xFF1F1B16.toInt(), muted = 0xFF6D655C.toInt(), success = 0xFF2E7D32.toInt(),
        warn = 0xFFB26A00.toInt(), danger = 0xFFC62828.toInt(), ripple = 0x22000000,
    )
    val DARK = Palette(
        dark = true, bg = 0xFF15120F.toInt(), surface = 0xFF1F1B17.toInt(), surface2 = 0xFF2A2520.toInt(),
        border = 0xFF3A332C.toInt(), accent = 0xFFFF8A3D.toInt(), onAccent = 0xFF1A0E05.toInt(),
        text = 0xFFF3EEE8.toInt(), muted = 0xFFA79D92.toInt(), success = 0xFF66BB6A.toInt(),
        warn = 0xFFFFB74D.toInt(), danger = 0xFFEF5350.toInt(), ripple = 0x33FFFFFF,
    )

    /**
     * Modes 1 and 2 force a palette. Any other value, 0 included, follows the night bit of the
     * current configuration, so the result can change when the system switches mode.
     */
    fun resolve(ctx: Context): Palette = when (Prefs.themeMode(ctx)) {
        1 -> LIGHT
        2 -> DARK
        else -> if ((ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES) DARK else LIGHT
    }
}
