/*
 * When the previous comparator ties, the swapped arguments put the row with isMe true first.
 */
package ir.belrifen.flame

class RoomActivityFillPeopleThenByDescending1<T>(
    private val previous: Comparator<T>
) : Comparator<T> {
    override fun compare(o: T, o1: T): Int {
        val result = previous.compare(o, o1)
        return if (result == 0) compareValues((o1 as PRow).isMe, (o as PRow).isMe) else result
    }
}
