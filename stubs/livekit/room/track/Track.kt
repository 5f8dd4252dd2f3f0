/* Stand-in for LiveKit's tracks (see LiveKit.kt): they carry no media. */
package io.livekit.android.room.track

open class Track(val kind: Kind) {
    enum class Kind { AUDIO, VIDEO }
    enum class Source { CAMERA, MICROPHONE, SCREEN_SHARE, SCREEN_SHARE_AUDIO, UNKNOWN }
}

class VideoTrack : Track(Kind.VIDEO)

open class TrackPublication(val source: Track.Source, val kind: Track.Kind) {
    var muted: Boolean = false
    /**
     * Always null here; in LiveKit it holds the track once published.
     */
    open val track: Track? get() = null
}

class RemoteTrackPublication(source: Track.Source, kind: Track.Kind) : TrackPublication(source, kind) {
    var subscribed = true
        private set
    fun setSubscribed(subscribed: Boolean) { this.subscribed = subscribed }
}
