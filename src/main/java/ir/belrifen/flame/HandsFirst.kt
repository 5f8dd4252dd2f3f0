/*
 * Puts rows whose identity is in hands first, because swapping the arguments makes true sort
 * before false.
 */
package ir.belrifen.flame

class HandsFirst(
    private val hands: Set<Any>
) : Comparator<ParticipantRow> {
    override fun compare(a: ParticipantRow, b: ParticipantRow): Int =
        compareValues(hands.contains(b.identity), hands.contains(a.identity))
}
