/*
 * Two background sync steps for a signed-in token. syncClasses caches a parsable class schedule
 * and re-arms reminders, rethrowing only auth failures. checkInbox posts up to three new unread
 * notifications past a stored id.
 */
package ir.belrifen.flame

import android.content.Context

/**
 * Refresh the class schedule and re-arm per-class reminders. A failed or
 * unparseable fetch keeps the cached schedule untouched.
 */
fun syncClasses(ctx: Context, token: String) {
    try {
        val raw = Api.fetchClasses(token)
        // Parsing comes before saving, so a null parse returns without overwriting the cached JSON
        // or the reminders.
        val schedule = Classes.parse(raw) ?: return
        Prefs.saveClassesJson(ctx, raw)
        ClassReminder.schedule(ctx, schedule)
    } catch (e: Api.AuthException) {
        throw e
    } catch (_: Exception) {
        // other failures leave the cached schedule as it is
    }
}

/**
 * Post unread notifications newer than the last one seen (at most three).
 *
 * The first run only records the newest id as a baseline.
 */
fun checkInbox(ctx: Context, token: String) {
    val feed = Comm.notifications(Api.fetchNotifications(token)) ?: return
    val newest = feed.first.maxOfOrNull { it.id } ?: 0
    val lastSeen = Prefs.lastNotifId(ctx)
    if (lastSeen == 0) {
        // With an empty feed, newest is 0, so 1 is stored; a stored 0 would make every later run a
        // baseline run again.
        Prefs.setLastNotifId(ctx, maxOf(newest, 1))
        return
    }
    val unseen = feed.first.filter { !it.read && it.id > lastSeen }
    // For unseen ids 5, 7, 9 and 12, only 7, 9 and 12 are posted, in ascending order.
    for (item in unseen.sortedBy { it.id }.takeLast(3)) {
        AppNotify.post(ctx, item.id, item.kind, item.title, item.body.ifEmpty { "برای دیدن بزن" }, item.target)
    }
    Prefs.setLastNotifId(ctx, newest)
}
