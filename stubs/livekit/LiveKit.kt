/*
 * Stand-in for the LiveKit Android SDK (io.livekit.android), which is not served here and whose
 * WebRTC is native code: only the members RoomManager calls. It carries no audio or video. Rooms
 * joined in this process with the same room name see each other as participants and pass their
 * data messages to one another. The join token is read as LiveKit's own is, a JWT whose payload
 * names the identity, the name, the metadata and video.room; its signature is not checked. The
 * server side updates a participant's publish right through permit.
 */
package io.livekit.android

import android.content.Context
import android.util.Base64
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.ParticipantPermission
import org.json.JSONObject

class AudioOptions(val audioHandler: AudioSwitchHandler? = null)

class LiveKitOverrides(val audioOptions: AudioOptions? = null)

object LiveKit {
    fun create(appContext: Context, overrides: LiveKitOverrides = LiveKitOverrides()): Room =
        Room(overrides.audioOptions?.audioHandler)

    /** The rooms joined in this process, by room name. */
    internal val rooms = HashMap<String, MutableList<Room>>()

    internal fun claims(token: String): JSONObject {
        val part = token.split('.').getOrNull(1) ?: throw IllegalArgumentException("bad token")
        return JSONObject(String(Base64.decode(part, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)))
    }

    internal fun join(name: String, room: Room) {
        val others = synchronized(rooms) { rooms.getOrPut(name) { ArrayList() }.toList().also { rooms[name]!!.add(room) } }
        for (o in others) {
            o.addRemote(room.localParticipant)
            room.addRemote(o.localParticipant)
        }
    }

    internal fun leave(name: String, room: Room) {
        val others = synchronized(rooms) { rooms[name]?.apply { remove(room) }?.toList() ?: emptyList() }
        for (o in others) o.removeRemote(room.localParticipant)
    }

    /** The server's update of a joined participant's publish right, as the host grants it. */
    fun permit(name: String, identity: String, canPublish: Boolean) {
        val rs = synchronized(rooms) { rooms[name]?.toList() ?: emptyList() }
        for (r in rs) if (r.localParticipant.identity?.value == identity)
            r.emit(RoomEvent.ParticipantPermissionsChanged(r, r.localParticipant, ParticipantPermission(canPublish), null))
    }

    internal fun send(name: String, from: Room, data: ByteArray) {
        val others = synchronized(rooms) { rooms[name]?.filter { it !== from } ?: emptyList() }
        for (o in others) o.emit(RoomEvent.DataReceived(o, data, o.remoteParticipants.values.firstOrNull {
            it.identity == from.localParticipant.identity }, null))
    }
}
