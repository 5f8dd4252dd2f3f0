/*
 * Posts the app's system notifications and cancels them again. targetOf turns a JSON record into a
 * destination tag, which callers can pass to post. post drops the notice when permission or
 * pairing is missing, or when the chat is already open. Otherwise it creates the channels and
 * builds a deep link into MainActivity. It then picks a notification id so that later notices of
 * the same kind replace earlier ones. clearRoom and clearSupport cancel those same ids.
 */
package ir.belrifen.flame

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

/* اعلان‌های سیستمیِ اپ: پیام‌ها، پشتیبانی و هشدارِ سرور. */
object AppNotify {
    /**
     * Channel ids; the visible names are set where the channels are created.
     */
    private const val CHANNEL = "site"
    private const val SERVER_CHANNEL = "server_alert"

    /* روی اندروید ۱۳+ بدونِ اجازهٔ POST_NOTIFICATIONS اعلانی نشان
     * داده نمی‌شود. */
    fun allowed(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < 33 ||
        ctx.checkSelfPermission(
            android.Manifest.permission.POST_NOTIFICATIONS,
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED

    /* تگِ مقصدِ باز شدن را از نوعِ رکورد حساب می‌کند. */
    fun targetOf(item: org.json.JSONObject): String {
        // Example: kind "chat_reply" with data {"room_id": 42} gives "chat:42". A missing data
        // object or room 0 gives "". Any other kind also gives "".
        val kind = item.optString("kind")
        if (kind == "server_alert") return "servers"
        val data = item.optJSONObject("data")
        if (kind in setOf("chat_reply", "room_role", "chat_message")) {
            val r = data?.optInt("room_id", 0) ?: 0
            return if (r > 0) "chat:$r" else ""
        }
        return ""
    }

    /* شناسهٔ گفت‌وگو از تگِ «chat:N»؛ در غیرِ این صورت ۰. */
    private fun roomOf(target: String): Int =
        if (target.startsWith("chat:")) target.substring(5).toIntOrNull() ?: 0 else 0

    /* target: تگِ مقصد (مثلاً "chat:42")؛ خالی = مقصد از روی kind.
     * روی PendingIntent قرار می‌گیرد تا MainActivity همان مقصد را باز کند. */
    fun post(
        ctx: Context, id: Int, kind: String, title: String,
        body: String, target: String = "",
    ) {
        // Missing permission or pairing drops the notice silently.
        if (!allowed(ctx) || !Prefs.isPaired(ctx)) return
        /* کسی که همین حالا خودِ این گفت‌وگو را باز کرده به اعلانش
         * نیاز ندارد. */
        val room = roomOf(target)
        // Only a positive room can match, so non-chat notices never stop here.
        if (room > 0 && room == ChatActivity.openRoom) return
        val man = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Created on every post. Re-creating an existing channel id does not reset user settings.
        man.createNotificationChannel(NotificationChannel(
            CHANNEL, "اعلان‌ها و پشتیبانی",
            NotificationManager.IMPORTANCE_HIGH,
        ))
        val serverAlert = kind == "server_alert"
        if (serverAlert) ServerWidget.Companion.refresh(ctx)
        /* هشدارِ سرور کانالِ جدای خودش را دارد. */
        if (serverAlert) {
            man.createNotificationChannel(NotificationChannel(
                SERVER_CHANNEL, "هشدارِ سرور",
                NotificationManager.IMPORTANCE_HIGH))
        }
        // Example: kind "dm" with target "chat:7" opens chat:7, because the room check comes
        // first.
        val dest = if (room > 0) "chat:$room"
            else if (kind == "dm") "support"
            else if (serverAlert || target == "servers") "servers"
            else "notifs"
        // Request code example: room 42 gives 642, and id 300 gives (300 and 255) + 40, which is
        // 84. UPDATE_CURRENT lets a matching pending intent take the new contents.
        val open = PendingIntent.getActivity(ctx,
            if (room > 0) (room and 0x1ff) + 600 else (id and 0xff) + 40,
            Intent(Intent.ACTION_VIEW,
                Uri.parse("belrifen://open?to=$dest"), ctx,
                MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    or Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // Server alerts use their own channel, so users can set their importance apart from the
        // rest.
        val n = Notification.Builder(ctx, if (serverAlert) SERVER_CHANNEL else CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setContentIntent(open)
            .setAutoCancel(true)
            .setCategory(
                if (serverAlert) Notification.CATEGORY_ALARM
                else if (kind == "dm" || room > 0) Notification.CATEGORY_MESSAGE
                else Notification.CATEGORY_SOCIAL,
            )
            .build()
        /* پشتیبانی یک شناسهٔ ثابت دارد، هر گفت‌وگو شناسهٔ خودش را،
         * و بقیه از روی id. */
        man.notify(when {
            // One fixed id, so each new support message replaces the previous notice, and
            // clearSupport cancels it.
            kind == "dm" -> 4000                        // رشته ثابت: همان یکی
            // Example: room 42 gives 5242. For other notices, id 300 gives (300 and 1023) + 4100,
            // which is 4400.
            room > 0 -> roomNotifId(room)              // یک‌اعلانِ ثابت هر گفت‌وگو
            else -> (id and 0x3ff) + 4100
        }, n)
    }

    /* اعلانِ یک گفت‌وگو را برمی‌دارد. */
    fun clearRoom(ctx: Context, room: Int) {
        // Errors from the notification service are swallowed, so clearing is best-effort.
        try {
            (ctx.getSystemService(Context.NOTIFICATION_SERVICE)
                    as NotificationManager).cancel(roomNotifId(room))
        } catch (_: Exception) {}
    }

    /* اعلانِ پشتیبانی را برمی‌دارد. */
    fun clearSupport(ctx: Context) {
        try {
            (ctx.getSystemService(Context.NOTIFICATION_SERVICE)
                    as NotificationManager).cancel(4000)
        } catch (_: Exception) {}
    }

    /**
     * Shared by post and clearRoom so that they cancel and replace the same id.
     */
    private fun roomNotifId(room: Int): Int = 5200 + (room and 0x1ff)
}
