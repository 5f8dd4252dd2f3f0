/*
 * Returns the previous comparator's result unless it is zero; on a tie, the row with isMe true is
 * placed first.
 */
package ir.belrifen.flame

class RoomActivityRenderListThenByDescending3<T>(
    private val previous: Comparator<T>
) : Comparator<T> {
    override fun compare(o: T, o1: T): Int {
        var result = previous.compare(o, o1)
        if (result != 0) return result
        return compareValues((o1 as PRow).isMe, (o as PRow).isMe)
    }
}
