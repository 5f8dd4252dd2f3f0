/*
 * When the previous comparator ties, rows whose identity is in the hands set sort first. Comparing
 * b before a reverses the usual false-before-true order.
 */
package ir.belrifen.flame

class ThenHandsFirst(
    private val previous: Comparator<ParticipantRow>,
    private val hands: Set<Any>
) : Comparator<ParticipantRow> {
    override fun compare(a: ParticipantRow, b: ParticipantRow): Int {
        var result = previous.compare(a, b)
        if (result == 0) {
            result = compareValues(hands.contains(b.identity), hands.contains(a.identity))
        }
        return result
    }
}
