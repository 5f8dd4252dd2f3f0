/* Stand-in for LiveKit's Room (see LiveKit.kt). */
package io.livekit.android.room

import io.livekit.android.LiveKit
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant

class Room internal constructor(val audioHandler: AudioSwitchHandler?) {
    val events = EventListenable()
    var name: String? = null
        private set
    val localParticipant = LocalParticipant(this)
    private val remotes = LinkedHashMap<Participant.Identity, RemoteParticipant>()
    val remoteParticipants: Map<Participant.Identity, RemoteParticipant>
        get() = synchronized(remotes) { LinkedHashMap(remotes) }

    /**
     * The url argument is ignored here, so no server is dialled; the room and the local identity
     * come only from the token's claims, where LiveKit's Room.connect opens a connection to the
     * server at that URL.
     */
    suspend fun connect(url: String, token: String) {
        val c = LiveKit.claims(token)
        val room = c.optJSONObject("video")?.optString("room", "") ?: ""
        require(room.isNotEmpty()) { "token names no room" }
        localParticipant.identity = Participant.Identity(c.optString("sub"))
        localParticipant.name = c.optString("name", "")
        localParticipant.metadata = c.optString("metadata", "")
        name = room
        LiveKit.join(room, this)
    }

    fun disconnect() {
        val n = name ?: return
        name = null
        LiveKit.leave(n, this)
        emit(RoomEvent.Disconnected(this, null))
    }

    fun release() { synchronized(remotes) { remotes.clear() } }

    internal fun emit(e: RoomEvent) { events.flow.tryEmit(e) }

    internal fun addRemote(p: LocalParticipant) {
        val rp = RemoteParticipant(p)
        synchronized(remotes) { remotes[rp.identity!!] = rp }
        emit(RoomEvent.ParticipantConnected(this, rp))
    }

    internal fun removeRemote(p: LocalParticipant) {
        val rp = synchronized(remotes) { remotes.remove(p.identity) } ?: return
        emit(RoomEvent.ParticipantDisconnected(this, rp))
    }

    internal fun publish(data: ByteArray) { name?.let { LiveKit.send(it, this, data) } }
}
