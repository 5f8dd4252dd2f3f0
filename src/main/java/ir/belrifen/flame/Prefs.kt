/*
 * Stores the sign-in token, settings and cached server JSON in one private SharedPreferences file,
 * with most values behind a small read and save pair. Every accessor goes through of(), so all
 * keys share one file, and writes use apply(), which updates the in-memory copy at once and saves
 * to disk in the background. Cached JSON stays as raw strings, except the flame state, which
 * parseState turns into a FlameState on each read. clear() drops the token and the per-account
 * caches but keeps settings such as the theme, toggles and install id.
 */
package ir.belrifen.flame

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.SecureRandom
import org.json.JSONObject

/** Auth token, settings and cached JSON kept in the app's SharedPreferences. */
object Prefs {
    private const val NAME = "flame"
    private const val KEY_TOKEN = "token"
    /**
     * Unlike the other key constants this one is public, so code outside this object can name the
     * state entry.
     */
    const val KEY_STATE = "state_json"
    private const val KEY_THEME = "theme_mode"
    private const val KEY_EXAMS = "exams_json"
    private const val KEY_CLASSES = "classes_json"
    private const val KEY_SLIDES = "slides_json"
    private const val KEY_CLASS_REMIND = "class_remind_on"
    private const val KEY_GUEST_NAME = "guest_name"
    private const val KEY_GUEST_PREFIX = "guest_token_"
    private const val KEY_NUDGES = "nudges_on"
    private const val KEY_ASKED_NOTIF = "asked_notif_permission"
    private const val KEY_LAST_NUDGE = "last_nudge_day"

    /**
     * The application context is used so no short-lived context such as an Activity is held by the
     * call, and MODE_PRIVATE limits the file to this app.
     */
    fun of(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    fun token(ctx: Context): String? = of(ctx).getString(KEY_TOKEN, null)

    /**
     * Pairing depends only on whether a token is stored, and clear() removes it, which makes this
     * false again.
     */
    fun isPaired(ctx: Context): Boolean = token(ctx) != null

    /** Random install id, generated once and then reused. */
    fun installId(ctx: Context): String {
        val p = of(ctx)
        // 18 random bytes encode to exactly 24 URL-safe Base64 characters with no padding or line
        // break, since 18 is a multiple of 3. Later calls return the stored value unchanged, and
        // clear() does not remove this key, so the id outlives sign-out.
        return p.getString("install_id", null) ?: run {
            val b = ByteArray(18).also { SecureRandom().nextBytes(it) }
            val id = Base64.encodeToString(b, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            p.edit().putString("install_id", id).apply(); id
        }
    }

    fun saveToken(ctx: Context, token: String) {
        of(ctx).edit().putString(KEY_TOKEN, token).apply()
    }

    /**
     * Removes each listed key in a single edit; keys not named here, such as the theme, toggles,
     * install id and guest entries, stay.
     */
    fun clear(ctx: Context) = of(ctx).edit()
        .remove(KEY_TOKEN).remove(KEY_STATE).remove(KEY_LAST_NUDGE).remove(KEY_EXAMS)
        .remove(KEY_CLASSES).remove("me_json").remove("courses_json").remove("last_notif_id")
        .remove("social_json").remove("plan_json")
        .remove("onboard").remove("onboard_path").remove("tfa_needed")
        .apply()

    fun saveState(ctx: Context, raw: String) =
        of(ctx).edit().putString(KEY_STATE, raw).apply()

    /**
     * Null both when nothing is stored and when the stored text fails to parse; the text is parsed
     * again on every call.
     */
    fun state(ctx: Context): FlameState? =
        of(ctx).getString(KEY_STATE, null)?.let { parseState(it) }

    fun themeMode(ctx: Context): Int = of(ctx).getInt(KEY_THEME, 0)

    fun setThemeMode(ctx: Context, mode: Int) =
        of(ctx).edit().putInt(KEY_THEME, mode).apply()

    fun examsJson(ctx: Context): String? = of(ctx).getString(KEY_EXAMS, null)

    fun saveExamsJson(ctx: Context, raw: String) =
        of(ctx).edit().putString(KEY_EXAMS, raw).apply()

    fun classesJson(ctx: Context): String? = of(ctx).getString(KEY_CLASSES, null)

    fun saveClassesJson(ctx: Context, raw: String) =
        of(ctx).edit().putString(KEY_CLASSES, raw).apply()

    fun meJson(ctx: Context): String? = of(ctx).getString("me_json", null)
    fun saveMeJson(ctx: Context, raw: String) =
        of(ctx).edit().putString("me_json", raw).apply()

    // Cached offerings list.
    fun offeringsJson(ctx: Context): String? = of(ctx).getString("offerings_json", null)
    fun saveOfferingsJson(ctx: Context, raw: String) =
        of(ctx).edit().putString("offerings_json", raw).apply()

    // Cached groups/channels catalog.
    fun vcCatalogJson(ctx: Context): String? = of(ctx).getString("vc_catalog_json", null)
    fun saveVcCatalogJson(ctx: Context, raw: String) =
        of(ctx).edit().putString("vc_catalog_json", raw).apply()

    // Highest notification id stored so far; it only ever increases.
    fun lastNotifId(ctx: Context): Int = of(ctx).getInt("last_notif_id", 0)
    fun setLastNotifId(ctx: Context, id: Int) {
        // Only a larger id is written, so an older or repeated one is ignored: with 7 stored,
        // setLastNotifId(5) keeps 7. clear() resets it to the default 0.
        if (id > lastNotifId(ctx)) of(ctx).edit().putInt("last_notif_id", id).apply()
    }

    fun coursesJson(ctx: Context): String? = of(ctx).getString("courses_json", null)

    fun saveCoursesJson(ctx: Context, raw: String) =
        of(ctx).edit().putString("courses_json", raw).apply()

    // Per-course presentation files (slides).
    fun slidesJson(ctx: Context): String? = of(ctx).getString(KEY_SLIDES, null)

    fun saveSlidesJson(ctx: Context, raw: String) =
        of(ctx).edit().putString(KEY_SLIDES, raw).apply()

    // Class reminders toggle (default on).
    fun classRemindOn(ctx: Context): Boolean = of(ctx).getBoolean(KEY_CLASS_REMIND, true)

    fun setClassRemindOn(ctx: Context, on: Boolean) =
        of(ctx).edit().putBoolean(KEY_CLASS_REMIND, on).apply()

    // Guest access: the guest's display name and a guest token stored per link.
    fun guestName(ctx: Context): String = of(ctx).getString(KEY_GUEST_NAME, "") ?: ""

    fun setGuestName(ctx: Context, name: String) =
        of(ctx).edit().putString(KEY_GUEST_NAME, name).apply()

    /**
     * Appending the link to the prefix gives each link its own entry, so tokens for different
     * links never overwrite each other, and clear() leaves them in place.
     */
    fun guestToken(ctx: Context, link: String): String? = of(ctx).getString(KEY_GUEST_PREFIX + link, null)

    fun saveGuestToken(ctx: Context, link: String, token: String) =
        of(ctx).edit().putString(KEY_GUEST_PREFIX + link, token).apply()

    /** Forgets the guest token stored for this link. */
    fun clearGuestToken(ctx: Context, link: String) =
        of(ctx).edit().remove(KEY_GUEST_PREFIX + link).apply()

    // Nudge toggle (default on).
    fun nudgesOn(ctx: Context): Boolean = of(ctx).getBoolean(KEY_NUDGES, true)

    fun setNudgesOn(ctx: Context, on: Boolean) =
        of(ctx).edit().putBoolean(KEY_NUDGES, on).apply()

    // App lock toggle (default off).
    fun lockEnabled(ctx: Context): Boolean = of(ctx).getBoolean("app_lock", false)

    fun setLockEnabled(ctx: Context, on: Boolean) =
        of(ctx).edit().putBoolean("app_lock", on).apply()

    fun askedNotificationPermission(ctx: Context): Boolean =
        of(ctx).getBoolean(KEY_ASKED_NOTIF, false)

    /**
     * This only ever sets true, and clear() keeps the key, so once set the flag stays set.
     */
    fun setAskedNotificationPermission(ctx: Context) =
        of(ctx).edit().putBoolean(KEY_ASKED_NOTIF, true).apply()

    fun lastNudgeDay(ctx: Context): String? = of(ctx).getString(KEY_LAST_NUDGE, null)

    fun setLastNudgeDay(ctx: Context, day: String) =
        of(ctx).edit().putString(KEY_LAST_NUDGE, day).apply()

    /**
     * Missing fields fall back to defaults, e.g. {"streak":3} gives enrolled false, stage smoke,
     * size 0, fade 1, streak 3 and idle days -1; an explicit null idle_days also gives -1.
     * Malformed JSON throws inside JSONObject and is caught, yielding null. Arguments are
     * positional, so their order must match FlameState's constructor.
     */
    fun parseState(raw: String): FlameState? = try {
        val o = JSONObject(raw)
        FlameState(
            o.optBoolean("enrolled", false),
            o.optString("stage", "smoke"),
            o.optDouble("size", 0.0).toFloat(),
            o.optDouble("fade", 1.0).toFloat(),
            o.optInt("streak", 0),
            if (o.isNull("idle_days")) -1 else o.optInt("idle_days", -1),
            o.optBoolean("studied_today", false),
            o.optInt("today_total", 0),
            o.optInt("today_done", 0),
            o.optString("message", ""),
            o.optString("nudge", "none"),
        )
    } catch (e: Exception) {
        null
    }
}
