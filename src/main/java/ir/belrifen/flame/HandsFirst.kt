/*
 * Puts rows whose identity is in hands first, because swapping the arguments makes true sort
 * before false.
 */
package ir.belrifen.flame

class HandsFirst(
    private val hands: Set<Any>
) : Comparator<PRow> {
    override fun compare(a: PRow, b: PRow): Int =
        compareValues(hands.contains(b.identity), hands.contains(a.identity))
}
