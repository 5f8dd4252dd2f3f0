/*
 * Sorts host rows before all others by comparing in swapped order.
 */
package ir.belrifen.flame

class RoomActivityRenderListCompareByDescending1<T> : Comparator<T> {
    override fun compare(o: T, o1: T): Int =
        compareValues((o1 as PRow).isHost, (o as PRow).isHost)
}
