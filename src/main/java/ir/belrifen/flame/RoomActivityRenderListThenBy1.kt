/*
 * Uses ascending name order only when the previous comparator reports a tie.
 */
package ir.belrifen.flame

class RoomActivityRenderListThenBy1<T>(
    private val previous: Comparator<T>
) : Comparator<T> {
    override fun compare(o: T, o1: T): Int {
        val result = previous.compare(o, o1)
        return if (result == 0) compareValues((o as PRow).name, (o1 as PRow).name) else result
    }
}
