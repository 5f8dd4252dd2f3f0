/* Stand-in for LiveKit's participants (see LiveKit.kt). Tracks carry no media here. */
package io.livekit.android.room.participant

import android.content.Intent
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication

/** What the server lets a participant do; only the publish right is carried here. */
class ParticipantPermission(val canPublish: Boolean)

enum class ConnectionQuality { EXCELLENT, GOOD, POOR, LOST, UNKNOWN }

open class Participant {
    data class Identity(val value: String)

    open var identity: Identity? = null
        internal set
    open var name: String? = null
        internal set
    open var metadata: String? = null
        internal set
    /**
     * These are fixed values: a participant is never speaking and its quality is always EXCELLENT,
     * where LiveKit updates both from the server during the call.
     */
    open val isSpeaking: Boolean get() = false
    open val connectionQuality: ConnectionQuality? get() = ConnectionQuality.EXCELLENT
    internal val pubs = LinkedHashMap<String, TrackPublication>()
    open val trackPublications: Map<String, TrackPublication> get() = pubs

    fun getTrackPublication(source: Track.Source): TrackPublication? = trackPublications.values.firstOrNull { it.source == source }
}

class LocalParticipant internal constructor(private val room: Room) : Participant() {
    private fun set(source: Track.Source, kind: Track.Kind, on: Boolean) {
        if (on) pubs[source.name] = TrackPublication(source, kind) else pubs.remove(source.name)
    }

    val isCameraEnabled: Boolean get() = pubs.containsKey(Track.Source.CAMERA.name)
    val isScreenShareEnabled: Boolean get() = pubs.containsKey(Track.Source.SCREEN_SHARE.name)
    val isMicrophoneEnabled: Boolean get() = pubs.containsKey(Track.Source.MICROPHONE.name)

    /**
     * Each toggle here only adds or removes a publication that has no track and always returns
     * true; LiveKit captures the device's media and publishes it.
     */
    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean { set(Track.Source.MICROPHONE, Track.Kind.AUDIO, enabled); return true }
    suspend fun setCameraEnabled(enabled: Boolean): Boolean { set(Track.Source.CAMERA, Track.Kind.VIDEO, enabled); return true }
    suspend fun setScreenShareEnabled(enabled: Boolean, screenCaptureParams: Intent? = null): Boolean {
        set(Track.Source.SCREEN_SHARE, Track.Kind.VIDEO, enabled); return true
    }

    suspend fun publishData(data: ByteArray) = room.publish(data)
}

/** Another participant of the same room, read through its own local side. */
class RemoteParticipant internal constructor(private val peer: LocalParticipant) : Participant() {
    override var identity: Identity? = peer.identity
    override var name: String? = peer.name
    override var metadata: String? = peer.metadata
    override val trackPublications: Map<String, TrackPublication> get() = peer.trackPublications
}
