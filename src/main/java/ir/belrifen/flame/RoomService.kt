/*
 * Keeps a foreground service running with an ongoing, low-importance notice while a room is open.
 * start passes a title in the intent, onStartCommand builds the notice, and tapping the notice
 * brings RoomActivity back. stop ends the service and its notice.
 */
package ir.belrifen.flame

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/** Keeps the process in the foreground while a class room is open, with a notice that returns to it. */
class RoomService : Service() {
    companion object {
        private const val CHANNEL = "room"

        fun start(ctx: Context, title: String, screen: Boolean = false) {
            ctx.startForegroundService(Intent(ctx, RoomService::class.java)
                .putExtra("title", title).putExtra("screen", screen))
        }

        fun stop(ctx: Context) { ctx.stopService(Intent(ctx, RoomService::class.java)) }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel has to exist before the notice is posted; creating it again with the same id
        // on later starts keeps the existing channel.
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "کلاس آنلاین", NotificationManager.IMPORTANCE_LOW))
        // SINGLE_TOP makes a tap reuse a RoomActivity already on top instead of stacking a second
        // one.
        val open = PendingIntent.getActivity(this, 5, Intent(this, RoomActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE)
        val n = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setContentTitle(intent?.getStringExtra("title") ?: "کلاس آنلاین")
            .setContentText("در کلاس هستی")
            .setContentIntent(open).setOngoing(true).build()
        // A service started with startForegroundService must call startForeground soon after, or
        // the system stops the app.
        startForeground(1003, n)
        // If the process is killed, the service is not recreated, so no notice appears without an
        // open room.
        return START_NOT_STICKY
    }
}
