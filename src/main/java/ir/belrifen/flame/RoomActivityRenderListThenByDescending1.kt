/*
 * When the previous comparator ties, rows marked speaking come first, because the arguments are
 * swapped.
 */
package ir.belrifen.flame

class RoomActivityRenderListThenByDescending1<T>(
    private val previous: Comparator<T>
) : Comparator<T> {
    override fun compare(o: T, o1: T): Int {
        val result = previous.compare(o, o1)
        return if (result == 0) compareValues((o1 as PRow).speaking, (o as PRow).speaking) else result
    }
}
