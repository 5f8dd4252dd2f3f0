package ir.belrifen.flame

/** Counts of the current room session, shown in the room; RoomManager resets them on teardown. */
object RoomStats {
    @Volatile var messages = 0
    @Volatile var reactions = 0

    fun reset() { messages = 0; reactions = 0 }
}
