/* Stand-in for LiveKit's audio router (see LiveKit.kt): it keeps the chosen output only. */
package io.livekit.android.audio

import android.content.Context
import com.twilio.audioswitch.AudioDevice

class AudioSwitchHandler(context: Context) {
    var preferredDeviceList: List<Class<out AudioDevice>> = emptyList()
    /** No output device exists here. */
    val availableAudioDevices: List<AudioDevice> = emptyList()
    var selectedAudioDevice: AudioDevice? = null
        private set

    fun selectDevice(device: AudioDevice?) { if (device in availableAudioDevices) selectedAudioDevice = device }
}
