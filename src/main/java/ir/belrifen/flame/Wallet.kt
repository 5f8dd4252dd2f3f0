package ir.belrifen.flame

/** Persian digits for amounts and counts, and the wallet page cached while signed in. */
object Wallet {
    private const val FA = "۰۱۲۳۴۵۶۷۸۹"
    private const val AR = "٠١٢٣٤٥٦٧٨٩"

    @Volatile var page: WalletPage? = null

    /** ASCII digits → Persian digits; everything else stays. */
    fun fa(s: String): String = s.map { if (it in '0'..'9') FA[it - '0'] else it }.joinToString("")

    /** Persian or Arabic digits → ASCII digits; everything else stays. */
    fun digits(s: String): String = s.map {
        val i = FA.indexOf(it).takeIf { k -> k >= 0 } ?: AR.indexOf(it)
        if (i >= 0) '0' + i else it
    }.joinToString("")

    /** Drops the cached page on sign-out. */
    fun clear() { page = null }
}
