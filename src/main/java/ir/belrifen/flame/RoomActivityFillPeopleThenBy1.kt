/*
 * Keeps the previous comparator's order and breaks only its ties, by ascending name.
 */
package ir.belrifen.flame

class RoomActivityFillPeopleThenBy1<T>(
    private val previous: Comparator<T>
) : Comparator<T> {
    override fun compare(o: T, o1: T): Int {
        val result = previous.compare(o, o1)
        return if (result == 0) compareValues((o as PRow).name, (o1 as PRow).name) else result
    }
}
