/*
 * When the previous comparator ties, rows whose identity is in the hands set sort first. Comparing
 * o1 before o reverses the usual false-before-true order.
 */
package ir.belrifen.flame

class RoomActivityRenderListThenByDescending2<T>(
    private val previous: Comparator<T>,
    private val hands: Set<Any>
) : Comparator<T> {
    override fun compare(o: T, o1: T): Int {
        var result = previous.compare(o, o1)
        if (result == 0) {
            result = compareValues(hands.contains((o1 as PRow).identity), hands.contains((o as PRow).identity))
        }
        return result
    }
}
