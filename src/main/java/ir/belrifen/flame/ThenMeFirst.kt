/*
 * Returns the previous comparator's result unless it is zero; on a tie, the row with isMe true is
 * placed first.
 */
package ir.belrifen.flame

class ThenMeFirst(
    private val previous: Comparator<ParticipantRow>
) : Comparator<ParticipantRow> {
    override fun compare(a: ParticipantRow, b: ParticipantRow): Int {
        val result = previous.compare(a, b)
        if (result != 0) return result
        return compareValues(b.isMe, a.isMe)
    }
}
