package ir.belrifen.flame

/**
 * A single wallet entry: amount and balance in toman, plus text fields.
 */
class WalletRow(
    val id: Int, val kind: String, val label: String,
    val amountToman: Long, val balanceToman: Long, val note: String, val date: String, val time: String,
)
