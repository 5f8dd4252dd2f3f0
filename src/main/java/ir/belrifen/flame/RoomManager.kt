/*
 * Holds the one live-class session for the whole process and moves it through IDLE, CONNECTING,
 * CONNECTED and ENDED. join resets all session state and starts the foreground service. It then
 * runs a main-thread coroutine that fetches a join grant on the IO dispatcher, builds a LiveKit
 * room with a headset-preferring audio handler, connects, and starts the chat and host helpers.
 * Room events then reach onEvent, which tracks video for the stage and checks incoming data
 * against the sender's metadata. The controls act on the live room and call changed so the UI
 * re-reads these fields, and both leave and finish end in teardown, after which reset returns an
 * ENDED session to IDLE.
 */
package ir.belrifen.flame

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper

import com.twilio.audioswitch.AudioDevice

import io.livekit.android.AudioOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack

import java.util.concurrent.CancellationException

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Process-wide owner of the single live session: phase, mic state, hand-raise and
 * the stage video. It runs the LiveKit room and raises [listener] on the main
 * thread so the UI re-renders.
 */
object RoomManager {

    /**
     * IDLE means no session, CONNECTING spans from join until connect returns, and ENDED keeps
     * message on screen until reset; active is true only for CONNECTING and CONNECTED.
     */
    enum class Phase { IDLE, CONNECTING, CONNECTED, ENDED }

    /**
     * Main dispatcher, so every launched block and the event collector change state on the main
     * thread; SupervisorJob keeps one failing child, such as a publish, from cancelling the join
     * job or the end-watch loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * The join coroutine; cancelling it in teardown also cancels the event collector launched
     * inside it.
     */
    private var job: Job? = null
    /**
     * Application context saved by join and never cleared here, so onData, startScreen,
     * toggleHand, leave and teardown can still reach it.
     */
    private var appCtx: Context? = null

    /**
     * Stays null while the token is being fetched, so every control that needs the room returns
     * early until LiveKit.create has run.
     */
    var room: Room? = null; private set
    var phase: Phase = Phase.IDLE; private set
    var message: String? = null; private set   // shown when phase == ENDED
    /**
     * Set true only after setMicrophoneEnabled succeeds, in toggleMic.
     */
    var micOn = false; private set
    var handUp = false; private set
    /**
     * Taken from the join grant; toggleMic refuses to open the mic while it is false.
     */
    var canPublish = false; private set
    /**
     * The track on the single stage, chosen by pickVideo.
     */
    var video: VideoTrack? = null; private set
    /**
     * The latest subscribed remote screen share; only one is kept, so a newer one replaces it.
     */
    private var screenTrack: VideoTrack? = null
    /**
     * One camera track per remote participant, where a second subscription overwrites the first;
     * it is a HashMap, so firstOrNull in pickVideo follows no join order.
     */
    private val camTracks = HashMap<Participant, VideoTrack>()
    var videoLabel = ""; private set            // what `video` shows: "اشتراکِ صفحه" / "دوربینِ تو" / "تصویرِ استاد"
    var videoIsScreen = false; private set      // is the stage showing the shared screen (vs a camera)
    /**
     * Called with no arguments by changed; the UI reads the public fields itself.
     */
    var listener: (() -> Unit)? = null
    /** Live reactions (emoji, sender name). */
    var emojiListener: ((emoji: String, who: String) -> Unit)? = null
    /**
     * The current or last JoinSource. join compares it with sameAs, and it survives leave until
     * reset clears an ENDED session.
     */
    var source: JoinSource? = null; private set
    private var audio: AudioSwitchHandler? = null
    var endsAtMs = 0L; private set          // 0 = unlimited
    private var endWatch = false   // a one-shot poll loop running → don't start another
    var joinedAtMs = 0L; private set   // 0 when not in a session
    var audioOnly = false; private set   // data saver: don't decode remote video
    // Role and features from the join grant. initialFeatures is the join-time set;
    // hasFeature prefers the local participant's live metadata once it carries them.
    var isHost = false; private set
    /**
     * Join-time feature set, used by hasFeature only while the local metadata carries neither a
     * host role nor a feature list.
     */
    private var initialFeatures: Set<String> = emptySet()

    /**
     * True from join until leave or finish, including the token fetch before room exists.
     */
    val active get() = phase == Phase.CONNECTING || phase == Phase.CONNECTED

    /**
     * A second join with the same source while active is ignored; a different source leaves the
     * old room with no message (IDLE) and then starts over.
     */
    fun join(ctx: Context, src: JoinSource) {
        if (active) { if (src.sameAs(source)) return; leave(null) }   // same source: stay; otherwise leave the current room first

        val app = ctx.applicationContext
        appCtx = app
        source = src
        phase = Phase.CONNECTING
        message = null
        micOn = false
        handUp = false
        canPublish = false
        // Every per-session field is cleared before the fetch so nothing from a previous session
        // shows while connecting.
        video = null; screenTrack = null; camTracks.clear()
        endsAtMs = 0L
        joinedAtMs = 0L
        audioOnly = false
        isHost = false; initialFeatures = emptySet()
        // Lets the UI show CONNECTING at once, before any network call.
        changed()

        // The foreground service starts before the token fetch, so the process stays in the
        // foreground during connection.
        RoomService.start(app, src.title)

        // Kept in job so teardown can cancel a join that is still fetching or connecting.
        job = scope.launch {
            try {
                // Fetch the access token: by guest link, or as the signed-in user for the class.
                val info = withContext(Dispatchers.IO) { fetchJoin(app, src) }
                // Grant values are applied before the room exists; hasFeature falls back to them
                // until live metadata arrives.
                canPublish = info.canPublish
                initialFeatures = info.features
                isHost = info.isHost
                // A negative secondsLeft means unlimited and leaves endsAtMs at 0; for example,
                // 600 gives endsAtMs = now + 600000.
                if (info.secondsLeft >= 0) endsAtMs = System.currentTimeMillis() + info.secondsLeft * 1000L

                // Route audio through a switchable handler, preferring headsets over the speaker.
                val handler = AudioSwitchHandler(app)
                // The order in which the handler picks an output when several are available:
                // Bluetooth, then wired, then speaker, then earpiece.
                handler.preferredDeviceList = listOf(
                    AudioDevice.BluetoothHeadset::class.java,
                    AudioDevice.WiredHeadset::class.java,
                    AudioDevice.Speakerphone::class.java,
                    AudioDevice.Earpiece::class.java,
                )
                audio = handler
                // The room is built with this handler, so outputDevices and selectOutput act on
                // the same routing the room uses.
                val r = LiveKit.create(
                    app,
                    overrides = LiveKitOverrides(
                        audioOptions = AudioOptions(audioHandler = handler),
                    ),
                )
                // Assigned before connect so that leave can disconnect the room mid-connection.
                room = r

                // Act on room events as they arrive.
                launch { r.events.events.collect { onEvent(it) } }

                // Suspends until connected; a failure lands in one of the catch clauses below and
                // ends the session through finish.
                r.connect(info.url, info.token)
                // Marked CONNECTED only after connect returns; watchEnd and updateSecondsLeft
                // depend on this phase.
                phase = Phase.CONNECTED
                joinedAtMs = System.currentTimeMillis()
                // A signed-in (non-guest) user of this class joins the class chat.
                val slug = src.slug
                // Signed-in members chat by class slug; a guest chats only if it has both a link
                // and a guest token, and otherwise gets no chat.
                if (src.isGuest.not() && slug != null) {
                    RoomChat.start(app, slug)
                    if (info.isHost) RoomHost.start(app, slug)     // the host also runs the host controls
                } else if (src.isGuest && src.link != null && src.guestToken != null) {
                    // A course-link guest joins the class chat with its link and guest token.
                    RoomChat.start(app, "", src.link, src.guestToken)
                }
                // Notifies the UI of CONNECTED, joinedAtMs and the end time.
                changed()
                watchEnd()       // end the session when a timed room's time is up
            } catch (e: CancellationException) {
                // Rethrown so that a cancel from teardown is not turned into finish, which would
                // overwrite the phase and message and run teardown again.
                throw e
            } catch (e: Api.AuthException) {
                // Signed out on this device; ask the user to sign in again.
                finish("از حساب در این گوشی خارج شدی (شاید با گوشیِ دیگری وارد شدی)؛ دوباره وارد شو.")
            } catch (e: Api.ApiException) {
                // A server-given reason — show it.
                finish(e.message ?: "ورود به کلاس انجام نشد.")
            } catch (e: Exception) {
                // Any other failure gets a generic message instead of the raw error.
                finish("اتصال برقرار نشد. اینترنتت را بررسی کن و دوباره تلاش کن.")
            }
        }
    }

    /**
     * Runs on the IO dispatcher. Without a saved token the signed-in path throws AuthException,
     * which join turns into the sign-in message.
     */
    private fun fetchJoin(ctx: Context, src: JoinSource): Api.JoinInfo = when {
        src.isGuest -> Api.guestToken(src.link!!, src.guestToken ?: "")
        else -> Api.classToken(Prefs.token(ctx) ?: throw Api.AuthException(), src.slug ?: "")
    }

    /** Adopt a new end time from the server's remaining seconds while connected. */
    fun updateSecondsLeft(sec: Int) {
        if (sec < 0 || phase != Phase.CONNECTED) return        // unlimited / offline — keep current
        // Example: with sec = 120, next = now + 120000; a current deadline 2000 ms away from that
        // stays, while one 5000 ms away is replaced.
        val next = System.currentTimeMillis() + sec * 1000L
        // Only move the deadline when unset or off by more than three seconds.
        if (endsAtMs <= 0 || abs(endsAtMs - next) > 3000) {
            // watchEnd returns at once if its loop is already running; that loop reads the new
            // endsAtMs on its next tick.
            endsAtMs = next
            watchEnd()
            changed()
        }
    }

    /**
     * Leave the session once its countdown hits zero. One loop, rechecking [endsAtMs]
     * each second so a new deadline takes effect.
     */
    private fun watchEnd() {
        // Nothing to watch when there is no deadline, and endWatch allows only one loop at a time.
        if (endsAtMs <= 0 || endWatch) return
        endWatch = true
        scope.launch {
            // The loop ends by itself once the phase leaves CONNECTED and clears endWatch, so a
            // later session can start a new one.
            while (phase == Phase.CONNECTED) {
                if (System.currentTimeMillis() >= endsAtMs) {
                    endWatch = false
                    // A message is given, so the session goes to ENDED and the server is told
                    // about the leave.
                    leave("زمانِ جلسه تمام شد.")
                    return@launch
                }
                // Checks once a second, so the session ends within about a second of the deadline.
                kotlinx.coroutines.delay(1000)
            }
            endWatch = false
        }
    }

    /**
     * Runs on the main thread from the collector started in join; errors from any branch are
     * swallowed so one bad event cannot stop collection.
     */
    private fun onEvent(ev: RoomEvent) {
        try {
            when (ev) {
                is RoomEvent.TrackSubscribed -> {
                    // Audio tracks are not stored here; only video reaches the stage.
                    val vt = ev.track as? VideoTrack
                    if (vt != null) {
                        // Screen shares and cameras are kept apart so pickVideo can rank them.
                        if (ev.publication.source == Track.Source.SCREEN_SHARE) screenTrack = vt
                        else camTracks[ev.participant] = vt
                        pickVideo()
                    }
                }
                is RoomEvent.TrackUnsubscribed -> {
                    // Compared by identity, so only the exact unsubscribed track is dropped.
                    if (ev.track === screenTrack) screenTrack = null
                    // Removes every camera entry holding this track and leaves other participants'
                    // entries alone.
                    camTracks.entries.removeAll { it.value === ev.track }
                    pickVideo()
                }
                is RoomEvent.TrackPublished -> {
                    // Keep newly published remote video unsubscribed while the data saver is on.
                    if (audioOnly) applyAudioOnly()
                }
                is RoomEvent.DataReceived -> onData(ev.data, ev.participant)   // app messages, with their sender
                is RoomEvent.ParticipantConnected -> RoomBoard.onParticipantJoined()
                // The host's grant or withdrawal of publishing reaches the mic toggle live.
                is RoomEvent.ParticipantPermissionsChanged -> if (ev.participant === room?.localParticipant)
                    ev.newPermissions?.let { canPublish = it.canPublish }
                is RoomEvent.Disconnected -> if (phase == Phase.CONNECTED ||
                    phase == Phase.CONNECTING
                ) { finish("ارتباط با کلاس قطع شد."); return }
                else -> Unit
            }
        } catch (_: Exception) {
        }
        // Skipped only on the Disconnected path above, which returns because finish has already
        // notified. A Disconnected that arrives after leave or finish sees phase IDLE or ENDED and
        // reaches here without ending the session again.
        changed()
    }

    /**
     * Returns null for null, empty or malformed metadata, so callers treat all three as no grant.
     */
    private fun parseMeta(md: String?): JSONObject? =
        try { if (md.isNullOrEmpty()) null else JSONObject(md) } catch (_: Exception) { null }

    /**
     * Example: {"features":["emoji"]} returns true for "emoji" and false for "screen";
     * {"role":"host"} returns true for any key.
     */
    private fun metaHas(md: JSONObject?, key: String): Boolean {
        if (md == null) return false
        if (md.optString("role", "") == "host") return true   // the host can do anything
        val arr = md.optJSONArray("features") ?: return false
        for (i in 0 until arr.length()) if (arr.optString(i, "") == key) return true
        return false
    }

    /** Whether this user may play shared media: the host always can; others need both
     *  the `files` and `screen` features. */
    fun canPlayMedia(): Boolean =
        isHost || (hasFeature("files") && hasFeature("screen"))

    /**
     * Whether this user has [key]. When the local participant's metadata carries a role
     * or a feature list it decides; otherwise the join-time [initialFeatures] are used.
     */
    fun hasFeature(key: String): Boolean {
        // Reads the local participant's live metadata, which can change during the session.
        val local = room?.localParticipant?.metadata
        val md = parseMeta(local)
        // Metadata decides only when it has a host role or a features array. {"features":[]}
        // denies every key even if initialFeatures had it, while {} or unparsable text falls back
        // to initialFeatures.
        if (md != null && (md.optString("role", "") == "host" || md.optJSONArray("features") != null)) {
            return metaHas(md, key)
        }
        return key in initialFeatures
    }

    /** Incoming data messages (shared media, reactions, whiteboard), each checked against
     *  its sender's metadata. */
    private fun onData(data: ByteArray, from: Participant?) {
        // Malformed JSON or a failing handler is swallowed, so a bad message is dropped.
        try {
            val msg = JSONObject(String(data, Charsets.UTF_8))
            val t = msg.optString("t", "")
            if (t == "smedia") {
                // Shared-media signal: accepted from the host or from a sender granted
                // both `files` and `screen`.
                val ctx = appCtx ?: return
                // With no sender or no metadata md is null, the check fails, and the message is
                // ignored.
                val md = parseMeta(from?.metadata)
                if (md?.optString("role", "") == "host" ||
                    (metaHas(md, "files") && metaHas(md, "screen"))
                ) RoomMedia.onMessage(ctx, msg)
                return
            }
            // wb and wbc go to the whiteboard check below, emoji goes to the reaction branch, and
            // every other type is dropped.
            if (t != "wb" && t != "wbc") {
                if (t != "emoji") return
                // A live reaction: the emoji plus the sender's name, gated on the sender's `emoji` feature.
                val e = msg.optString("e", "")
                // Empty reactions and ones longer than 16 UTF-16 units are dropped.
                if (e.isEmpty() || e.length > 16) return
                if (!metaHas(parseMeta(from?.metadata), "emoji")) return
                // The participant's name is preferred over the name inside the message, and either
                // one is cut to 30 characters.
                emojiListener?.invoke(e, (from?.name ?: msg.optString("n", "")).take(30))
                return
            }
            // Whiteboard data, only from a sender with the `whiteboard` feature.
            val ctx = appCtx ?: return
            if (metaHas(parseMeta(from?.metadata), "whiteboard")) RoomBoard.onData(ctx, msg, true)
        } catch (_: Exception) {
        }
    }

    /** Send any app message (whiteboard / board-state) to everyone in the room. */
    fun sendJson(j: JSONObject) {
        // Without a room the message is dropped silently; publish failures are ignored as well.
        val p = room?.localParticipant ?: return
        val bytes = j.toString().toByteArray(Charsets.UTF_8)
        scope.launch { try { p.publishData(bytes) } catch (_: Exception) {} }
    }

    /** Send a live reaction to the room. Gated on the `emoji` feature: if it isn't granted,
     *  nothing is sent and [onDenied] gets the reason. */
    fun sendEmoji(e: String, onDenied: (String) -> Unit) {
        // Before connect this returns without calling onDenied.
        val p = room?.localParticipant ?: return
        if (!hasFeature("emoji")) {
            onDenied("استاد ایموجی را برایت باز نکرده.")
            return
        }
        // The sender's name rides along so receivers can label who sent it.
        val s = JSONObject().put("t", "emoji").put("e", e).put("n", p.name ?: "").toString()
        val bytes = s.toByteArray(Charsets.UTF_8)
        scope.launch { try { p.publishData(bytes) } catch (_: Exception) {} }
    }

    // ---- audio ---------------------------------------------------------------

    /** Data saver on/off. On → stop decoding remote video; off → re-subscribe.
     *  Applies to every current remote video publication. */
    fun setAudioOnly(on: Boolean) {
        // Stored first so that TrackPublished events keep applying it to video published later.
        audioOnly = on
        applyAudioOnly()
        changed()
    }

    /**
     * Only remote video publications are touched; audio stays subscribed either way.
     */
    private fun applyAudioOnly() {
        val r = room ?: return
        try {
            for (rp in r.remoteParticipants.values) {
                rp.trackPublications.values.forEach { pub ->
                    if (pub is RemoteTrackPublication && pub.kind == Track.Kind.VIDEO) {
                        // Unsubscribing triggers TrackUnsubscribed, and onEvent then removes the
                        // track from the stage.
                        pub.setSubscribed(!audioOnly)
                    }
                }
            }
        } catch (_: Exception) {
        }
    }

    /** LiveKit's connection-quality estimate for the local participant. */
    fun connectionQuality(): String = try {
        // The enum constant's name, or UNKNOWN when there is no room or the read throws.
        room?.localParticipant?.connectionQuality?.name ?: "UNKNOWN"
    } catch (_: Exception) {
        "UNKNOWN"
    }

    /** An output the user can pick: the label to show + whether it's current. */
    class OutDevice(val label: String, val selected: Boolean, val device: AudioDevice)

    /**
     * Bluetooth entries carry the device's name so that two headsets can be told apart.
     */
    private fun deviceLabel(d: AudioDevice): String = when (d) {
        is AudioDevice.Speakerphone -> "🔊 بلندگو"
        is AudioDevice.Earpiece -> "📞 گوشیِ مکالمه"
        is AudioDevice.BluetoothHeadset -> "🎧 بلوتوث: ${d.name}"
        is AudioDevice.WiredHeadset -> "🎧 هدفونِ سیمی"
        else -> d.name
    }

    /** Audio outputs connected right now (speaker / earpiece / Bluetooth / wired). */
    fun outputDevices(): List<OutDevice> {
        // Empty until join has built the audio handler, and again after teardown.
        val a = audio ?: return emptyList()
        val selected = a.selectedAudioDevice
        return try {
            // The current output is marked by equality with the handler's selected device.
            a.availableAudioDevices.map { OutDevice(deviceLabel(it), it == selected, it) }
        } catch (_: Exception) { emptyList() }
    }

    fun selectOutput(d: OutDevice) {
        // Failure is ignored; changed still runs so the chip re-reads the actual selection.
        try { audio?.selectDevice(d.device) } catch (_: Exception) {}
        changed()
    }

    /** Short label for the currently selected output, for the audio chip. */
    fun outputShort(): String = when (try { audio?.selectedAudioDevice } catch (_: Exception) { null }) {
        is AudioDevice.Speakerphone -> "بلندگو"
        is AudioDevice.Earpiece -> "گوشی"
        is AudioDevice.BluetoothHeadset -> "بلوتوث"
        is AudioDevice.WiredHeadset -> "هدفون"
        else -> "صدا"
    }

    /** Our own screen share is on. */
    val screenOn: Boolean
        get() = try { room?.localParticipant?.isScreenShareEnabled == true } catch (_: Exception) { false }

    /** Start sharing the screen, from the `data` Intent of a granted
     *  MediaProjection consent. Switches the foreground service to screen mode
     *  before the capture starts, then enables screen share. */
    fun startScreen(data: Intent, onError: (String) -> Unit) {
        // Before connect this returns without calling onError.
        val p = room?.localParticipant ?: return
        val ctx = appCtx ?: return
        // The check runs before the service is switched, so a refusal leaves the service as it is.
        if (!hasFeature("screen")) { onError("استاد اشتراکِ صفحه را برایت باز نکرده."); return }
        // The service is restarted in screen mode before capture, as the method comment requires.
        RoomService.start(
            ctx,
            source?.title ?: "کلاس آنلاین",
            screen = true,
        )
        scope.launch {
            try {
                // Give the service a moment to enter screen mode before capture begins.
                kotlinx.coroutines.delay(700)
                // Uses the consent Intent handed in by the caller.
                p.setScreenShareEnabled(true, data)
            } catch (e: Exception) {
                // onError runs on the main thread because scope uses the Main dispatcher.
                onError("اشتراکِ صفحه شروع نشد.")
            }
            changed()
        }
    }

    /** Stop sharing the screen and restart the foreground service in its normal mode. */
    fun stopScreen() {
        // The context is captured now because the service restart happens after the suspend call.
        val p = room?.localParticipant ?: return
        val ctx = appCtx
        scope.launch {
            try { p.setScreenShareEnabled(false) } catch (_: Exception) {}
            // The service is restarted in normal mode only if the session is still active, so it
            // is not brought back after leave.
            if (ctx != null && active) {
                RoomService.start(ctx, source?.title ?: "کلاس آنلاین", screen = false)
            }
            changed()
        }
    }

    /** Whether participant metadata marks the host. */
    private fun isHostMeta(md: String?): Boolean =
        try {
            // Null metadata is read as an empty object, and unparsable metadata counts as not
            // host.
            JSONObject(md ?: "{}").optString("role", "") == "host"
        } catch (_: Exception) {
            false
        }

    /**
     * Pick what the single stage shows: a subscribed screen share first, then the
     * host's camera, then your own camera, then any other participant's camera.
     */
    private fun pickVideo() {
        // Example: with no screen share, a host camera present and your camera on, the host camera
        // wins with the host label. Your own camera is used only when no remote host camera is
        // subscribed.
        var label = ""
        val track: VideoTrack? = screenTrack
            ?: camTracks.entries.firstOrNull { isHostMeta(it.key.metadata) }
                ?.also { label = "تصویرِ استاد" }?.value
            ?: (try {
                // The local camera is read from the live publication instead of camTracks, because
                // camTracks holds only remote subscriptions.
                if (camOn) room?.localParticipant
                    ?.getTrackPublication(Track.Source.CAMERA)?.track as? VideoTrack else null
            } catch (_: Exception) {
                null
            })?.also { label = "دوربینِ تو" }
            ?: camTracks.entries.firstOrNull()?.also { label = "دوربینِ ${it.key.name ?: "شرکت‌کننده"}" }?.value
        // Null when nothing qualifies, which leaves the stage empty.
        video = track
        videoIsScreen = screenTrack != null
        // A screen share overrides whatever label the chain chose.
        videoLabel = if (screenTrack != null) "اشتراکِ صفحه" else label
    }

    /** Our own camera is on. */
    val camOn: Boolean
        get() = try { room?.localParticipant?.isCameraEnabled == true } catch (_: Exception) { false }

    /** Turn your own camera on/off, then re-pick the stage video. Gated on the
     *  `camera` feature when turning on. */
    fun setCamera(on: Boolean, onError: (String) -> Unit) {
        // Turning the camera off is never refused; only turning it on is checked.
        val p = room?.localParticipant ?: return
        if (on && !hasFeature("camera")) { onError("استاد دوربین را برایت باز نکرده."); return }
        scope.launch {
            // pickVideo still runs after a failure so the stage matches the real camera state.
            try { p.setCameraEnabled(on) } catch (_: Exception) { onError("دوربین باز نشد.") }
            pickVideo()
            changed()
        }
    }

    /** Everyone currently in the room — host first, then speaking, then name. */
    fun participants(): List<ParticipantRow> {
        // Empty before connect and after teardown.
        val r = room ?: return emptyList()
        val rows = ArrayList<ParticipantRow>()
        // If reading one participant throws, the rows gathered so far are still returned.
        try {
            rows.add(participantRow(r.localParticipant, true))
            for (rp in r.remoteParticipants.values) rows.add(participantRow(rp, false))
        } catch (_: Exception) {
        }
        // Hosts come first, then those speaking, then names in ascending order; the local row is
        // included with isYou true.
        return rows.sortedWith(compareByDescending<ParticipantRow> { it.isHost }.thenByDescending { it.speaking }.thenBy { it.name })
    }

    private fun participantRow(p: Participant, isYou: Boolean): ParticipantRow {
        // A missing or malformed role is read as empty, so the row is not marked host.
        val role = try { org.json.JSONObject(p.metadata ?: "{}").optString("role", "") } catch (_: Exception) { "" }
        // The mic counts as on only if a microphone publication exists and is not muted.
        val mic = p.getTrackPublication(Track.Source.MICROPHONE)
        val quality = try { p.connectionQuality?.name ?: "UNKNOWN" } catch (_: Exception) { "UNKNOWN" }
        return ParticipantRow(
            p.name?.takeIf { it.isNotEmpty() } ?: "شرکت‌کننده",
            p.isSpeaking,
            mic != null && !mic.muted,
            role == "host",
            isYou,
            p.identity?.value ?: "",
            quality,
        )
    }

    // ---- controls ------------------------------------------------------------

    /** Tap-to-toggle mic — only once publishing is allowed and the mic permission is granted. */
    fun toggleMic(ctx: Context, onDenied: (String) -> Unit) {
        // Before connect this returns without calling onDenied.
        val p = room ?: return
        if (!canPublish) {
            onDenied("میزبان هنوز میکروفنت را باز نکرده. «دست بلند کردن» را بزن.")
            return
        }
        if (ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            onDenied("اجازه‌ی میکروفن داده نشده؛ از تنظیماتِ گوشی بازش کن.")
            return
        }
        // The target state is taken now, and micOn changes only after the call succeeds, so a
        // failure leaves it as it was.
        val want = !micOn
        scope.launch {
            try {
                p.localParticipant.setMicrophoneEnabled(want)
                micOn = want
            } catch (_: Exception) {
                onDenied("میکروفن باز نشد.")
            }
            changed()
        }
    }

    /** Raise/lower your hand, routed through the backend API. */
    fun toggleHand(onError: (String) -> Unit) {
        // Both values are needed for the API call; before join this returns without calling
        // onError.
        val src = source ?: return
        val ctx = appCtx ?: return
        val want = !handUp
        // The blocking API call runs on its own thread, and the result is posted back to the main
        // looper where UI state changes.
        Thread {
            var err: String? = null
            try {
                if (src.isGuest) Api.guestHand(src.link!!, src.guestToken ?: "", want)
                else Api.classHand(Prefs.token(ctx) ?: "", src.slug ?: "", want)
            } catch (e: Exception) {
                err = "دست بلند نشد؛ اینترنت را بررسی کن."
            }
            Handler(Looper.getMainLooper()).post {
                // handUp flips only on success; on failure only onError runs.
                if (err != null) onError(err!!) else {
                    handUp = want
                    changed()
                }
            }
        }.start()
    }

    /**
     * Used for failures: it always ends in ENDED and, unlike leave, does not tell the server.
     */
    private fun finish(msg: String) {
        message = msg
        phase = Phase.ENDED
        teardown()
        changed()
    }

    /**
     * End the call: release camera/mic/connection; if [msg] is given show the
     * "ended" card, otherwise go back to idle.
     */
    fun leave(msg: String?) {
        // Best-effort: tell the server we left; a failure is ignored.
        val srcLeave = source
        val ctxLeave = appCtx
        // The server is told only if the session was connecting or connected, not for an IDLE or
        // already ENDED one.
        if (srcLeave != null && ctxLeave != null && phase != Phase.IDLE && phase != Phase.ENDED) {
            Thread {
                try {
                    if (srcLeave.isGuest) Api.guestLeave(srcLeave.link!!, srcLeave.guestToken ?: "")
                    else Api.classLeave(Prefs.token(ctxLeave) ?: "", srcLeave.slug ?: "")
                } catch (_: Exception) {
                }
            }.start()
        }
        // An unpaired guest gets a flag so the app can prompt them once afterwards.
        if (srcLeave != null && srcLeave.isGuest && ctxLeave != null && !Prefs.isPaired(ctxLeave)) {
            // The flag is set on every leave by an unpaired guest, even one with no active
            // session.
            Prefs.of(ctxLeave).edit().putBoolean("guest_prompt", true).apply()
        }
        message = msg
        // The phase is set before teardown, so any Disconnected event fired by the disconnect
        // below fails onEvent's phase check.
        phase = if (msg == null) Phase.IDLE else Phase.ENDED
        teardown()
        changed()
    }

    /**
     * Clears per-session room state; canPublish, isHost, endsAtMs, initialFeatures and source stay
     * as they are until the next join or reset.
     */
    private fun teardown() {
        RoomMedia.stop(false)
        RoomBoard.reset()
        RoomChat.stop()
        RoomHost.stop()
        // The join coroutine and its event collector are cancelled before disconnecting, so no
        // further events are handled.
        job?.cancel()
        job = null
        val r = room
        // Nulled before disconnect so that controls called meanwhile return early.
        room = null
        video = null
        screenTrack = null
        camTracks.clear()
        micOn = false
        handUp = false
        audioOnly = false
        joinedAtMs = 0L
        audio = null
        // disconnect and release are each wrapped, so a failure in one still lets the other and
        // the service stop run.
        try { r?.disconnect() } catch (_: Exception) {}
        try { r?.release() } catch (_: Exception) {}
        // Stops the foreground service started by join or startScreen.
        appCtx?.let { RoomService.stop(it) }
    }

    /** Clear the "ended" state. */
    fun reset() {
        // Drop the previous session's diagnostics.
        RoomStats.reset()
        // Only an ENDED session goes back to IDLE; an active or already IDLE one is left alone,
        // though RoomStats is reset in every case.
        if (phase == Phase.ENDED) {
            phase = Phase.IDLE
            message = null
            source = null
        }
    }

    /**
     * Every state change in this object ends here so the UI re-renders.
     */
    private fun changed() { listener?.invoke() }
}
