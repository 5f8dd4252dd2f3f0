package ir.belrifen.flame

/** A guest waiting for the host to admit or block them. */
class WaitingGuest(val id: Int, val name: String)
