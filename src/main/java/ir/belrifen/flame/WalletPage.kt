package ir.belrifen.flame

/**
 * One page of wallet rows, a more-pages flag, balance in toman.
 */
class WalletPage(val items: List<WalletRow>, val more: Boolean, val balanceToman: Long)
