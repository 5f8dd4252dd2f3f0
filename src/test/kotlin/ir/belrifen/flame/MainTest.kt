/*
 * Provides Drive, the helpers the Robolectric tests share, and MainTest, which runs sign-in,
 * classes, the plan and exams against a FlameServer. Drive finds views by their text anywhere in a
 * tree and clicks the nearest ancestor that has a click listener, idling the main looper around
 * each action. Because server answers arrive on background threads, checks go through until, which
 * polls. signIn goes through the activity's own dialogs, while token uses Api alone.
 */
package ir.belrifen.flame

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import ir.belrifen.flame.stub.FlameServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.time.LocalDate

/** Helpers for driving screens and dialogs the way a user does. */
object Drive {
    /**
     * Runs every main-looper task due within one second of simulated time, delayed posts included.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** Lets background threads answer, then runs what they posted. */
    fun until(what: String, ok: () -> Boolean) {
        // At most 100 rounds. That is about five seconds of real sleep, while the looper clock
        // moves on by up to 100 simulated seconds.
        repeat(100) { idle(); if (ok()) return; Thread.sleep(50) }
        throw AssertionError("never: $what")
    }

    /**
     * Depth first, each parent before its children, so first() in tap and type picks the earliest
     * match in tree order.
     */
    fun views(root: View): List<View> = listOf(root) +
        if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    /** FileProvider keeps each authority's folders in a static cache, which outlives Robolectric's per-test folders. */
    fun forgetFileRoots() = (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
        .apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

    fun dialog(): View = ShadowDialog.getLatestDialog().window!!.decorView

    fun tap(root: View, text: String) {
        // Throws NoSuchElementException when no TextView shows exactly this text.
        val v = views(root).first { it is TextView && it.text.toString() == text }
        idle()
        var c: View = v
        // Labels often sit inside a clickable row. If no ancestor has a listener, the climb
        // reaches the decor view's parent, and the cast to View fails.
        while (!c.hasOnClickListeners()) c = c.parent as View
        c.performClick()
        idle()
    }

    fun type(root: View, text: String) { views(root).filterIsInstance<EditText>().first().setText(text) }

    /** Signs in through Api alone, as another phone would, and gives the session token. */
    fun token(server: FlameServer, phone: String): String {
        Api.requestCode(phone)
        // The server must have recorded a code for this phone, or the !! throws.
        return Api.verifyCode(phone, server.lastCode(phone)!!)
    }

    /** Signs in through MainActivity's own dialogs and leaves the walkthrough behind. */
    fun signIn(server: FlameServer, act: MainActivity, phone: String, walkthrough: Boolean = false) {
        act.goConnect()
        type(dialog(), phone)
        tap(dialog(), "ارسالِ کد")
        // Waits until the server has issued the code and the screen shows text, before looking for
        // the code dialog.
        until("code asked") { server.lastCode(phone) != null && act.texts().isNotEmpty() }
        until("code dialog") { views(dialog()).any { it is TextView && it.text == "ورود" } }
        type(dialog(), server.lastCode(phone)!!)
        tap(dialog(), "ورود")
        until("signed in") { Prefs.isPaired(act) }
        Thread.sleep(300); idle()   // the sign-in thread saves the token just before it posts the home screen
        // Writing 0 to onboard is the same step the walkthrough test takes to get past the
        // walkthrough.
        if (!walkthrough) Prefs.of(act).edit().putInt("onboard", 0).apply()
    }
}

@RunWith(RobolectricTestRunner::class)
class MainTest {
    private lateinit var server: FlameServer

    @Before fun up() {
        Plan.at = 0L   // as in a fresh process; an earlier test's plan fetch may still count
        server = FlameServer().start(); System.setProperty("flame.server", server.url)
    }
    @After fun down() { System.clearProperty("flame.server"); server.stop() }

    private fun Activity.root() = window.decorView

    @Test
    fun signInThenClassesAndPlanComeFromTheServer() {
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        val act = ctl.get()
        Drive.signIn(server, act, "09121111111", walkthrough = true)
        // the first-run walkthrough: one course path only, so it goes straight to the study hour
        Drive.until("walkthrough") { act.texts().contains("کِی وقتِ مطالعه داری؟") }
        Prefs.of(act).edit().putInt("onboard", 0).apply()

        val token = Prefs.token(act)!!
        // Creates a class through Api with the saved token, so the classes tab has something to
        // list.
        Api.createMeeting(token, "جلسه‌ی تمرین", 30, 4, true, emptyMap<String, Any>())
        Drive.tap(act.root(), "کلاس‌ها")
        Drive.until("class listed") { act.texts().contains("جلسه‌ی تمرین") }

        act.openPlan(); ctl.pause().stop().destroy()   // closed before the plan arrives
        // The plan answer must be handled while no screen is open, and a new activity must still
        // show the plan.
        Drive.until("plan answer handled") { !Plan.loading }
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        again.openPlan()
        Drive.until("plan filled") { again.texts().contains("متغیرها") }
    }

    @Test
    fun aPlanBegunThreeDaysAgoWithNothingStudiedIsReplannedFromToday() {
        // The plan starts three days back and nothing is done, so its earlier items are overdue
        // and today is empty.
        server.planFrom("09123333333", LocalDate.now().minusDays(3))
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Drive.signIn(server, act, "09123333333")
        act.openPlan()
        Drive.until("overdue shown") { act.texts().contains("جامانده‌ها (۷)") }
        assertTrue(act.texts().contains("امروز کاری در برنامه نیست."))
        Drive.tap(act.root(), "برنامه را از امروز بچین")
        Drive.tap(Drive.dialog(), "از امروز بچین")
        Drive.until("replanned") { act.texts().contains("برنامه از امروز دوباره چیده شد.") && !act.texts().any { it.startsWith("جامانده‌ها") } }
        val texts = act.texts()
        val rest = texts.indexOf("ادامه‌ی هفته")
        // After replanning, the first item falls before the rest-of-week header and the second
        // after it.
        assertTrue(texts.toString(), texts.indexOf("متغیرها") in 0 until rest && texts.indexOf("حلقه‌ها") > rest)
    }

    @Test
    fun theExamsTabOpensOnlyFinishedCoursesAndShowsServerErrors() {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Drive.signIn(server, act, "09122222222")
        // Reports the three chapters as done, so that only the course they finish has an exam open
        // to enter.
        Api.offlineProgress(Prefs.token(act)!!, JSONObject().put("items", JSONArray(listOf(201, 202, 203).map { JSONObject().put("chapter", it) })))
        Drive.tap(act.root(), "آزمون‌ها")
        Drive.until("exams") { act.texts().contains("آزمونِ هوش مصنوعی مقدماتی") }
        val texts = act.texts()
        assertEquals(listOf("آزمونِ پایتون از صفر", "این آزمون هنوز آماده نیست.", "آزمونِ هوش مصنوعی مقدماتی", "ورود به آزمون"),
            texts.filter { it.startsWith("آزمونِ ") || it == "این آزمون هنوز آماده نیست." || it == "ورود به آزمون" })
        // With the server gone, a refresh must show the connection error and leave the exams tab,
        // index 1, selected.
        server.stop()
        Drive.tap(act.root(), "تازه‌سازیِ فهرست")
        Drive.until("error shown") { act.texts().contains("اینترنت یا سرور در دسترس نبود.") }
        assertEquals(1, act.tab)
    }
}
