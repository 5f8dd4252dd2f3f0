/*
 * Puts rows whose identity is in hands first, because swapping the arguments makes true sort
 * before false.
 */
package ir.belrifen.flame

class RoomActivityFillPeopleCompareByDescending1<T>(
    private val hands: Set<Any>
) : Comparator<T> {
    override fun compare(o: T, o1: T): Int =
        compareValues(hands.contains((o1 as PRow).identity), hands.contains((o as PRow).identity))
}
