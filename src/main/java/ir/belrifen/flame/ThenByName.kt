/*
 * Uses ascending name order only when the previous comparator reports a tie.
 */
package ir.belrifen.flame

class ThenByName(
    private val previous: Comparator<ParticipantRow>
) : Comparator<ParticipantRow> {
    override fun compare(a: ParticipantRow, b: ParticipantRow): Int {
        val result = previous.compare(a, b)
        return if (result == 0) compareValues(a.name, b.name) else result
    }
}
