/*
 * Shared WebSocket client and base URL for live signaling.
 */
package ir.belrifen.flame

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/** One OkHttp for all live signaling so connections are pooled and reused. */
val wsClient: OkHttpClient by lazy {
    // A zero read timeout disables the timeout so idle sockets stay open, while 25-second pings
    // detect dead connections.
    OkHttpClient.Builder()
        .pingInterval(25, TimeUnit.SECONDS) // heartbeat keeps the socket alive during quiet gaps
        .readTimeout(0, TimeUnit.MILLISECONDS) // a connection may sit idle between messages
        .build()
}

/** Scheme-switched WebSocket base URL (https→wss). */
fun wsBase(): String = Api.local("https://lessons.example").replaceFirst("https://", "wss://").replaceFirst("http://", "ws://")
