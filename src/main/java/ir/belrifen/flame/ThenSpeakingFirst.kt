/*
 * When the previous comparator ties, rows marked speaking come first, because the arguments are
 * swapped.
 */
package ir.belrifen.flame

class ThenSpeakingFirst(
    private val previous: Comparator<ParticipantRow>
) : Comparator<ParticipantRow> {
    override fun compare(a: ParticipantRow, b: ParticipantRow): Int {
        val result = previous.compare(a, b)
        return if (result == 0) compareValues(b.speaking, a.speaking) else result
    }
}
