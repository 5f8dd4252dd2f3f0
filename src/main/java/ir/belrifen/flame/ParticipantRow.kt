package ir.belrifen.flame

/**
 * One participant row descriptor. [identity] is the participant's identity;
 * [quality] is its connection quality label (UNKNOWN by default).
 */
class ParticipantRow(
    val name: String,
    val speaking: Boolean,
    val micOn: Boolean,
    val isHost: Boolean,
    val isMe: Boolean,
    val identity: String = "",
    val quality: String = "UNKNOWN",
)
