/*
 * Sorts host rows before all others by comparing in swapped order.
 */
package ir.belrifen.flame

class HostFirst : Comparator<PRow> {
    override fun compare(a: PRow, b: PRow): Int =
        compareValues(b.isHost, a.isHost)
}
