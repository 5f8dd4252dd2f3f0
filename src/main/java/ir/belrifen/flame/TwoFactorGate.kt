package ir.belrifen.flame

import android.content.Context

/** Remembers that the server asked this account for its second-factor code (Prefs "tfa_needed"). */
object TwoFactorGate {
    fun mark(ctx: Context) = Prefs.of(ctx).edit().putBoolean("tfa_needed", true).apply()
    fun needed(ctx: Context): Boolean = Prefs.of(ctx).getBoolean("tfa_needed", false)
    fun clear(ctx: Context) = Prefs.of(ctx).edit().remove("tfa_needed").apply()
}
