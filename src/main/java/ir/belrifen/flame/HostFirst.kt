/*
 * Sorts host rows before all others by comparing in swapped order.
 */
package ir.belrifen.flame

class HostFirst : Comparator<ParticipantRow> {
    override fun compare(a: ParticipantRow, b: ParticipantRow): Int =
        compareValues(b.isHost, a.isHost)
}
