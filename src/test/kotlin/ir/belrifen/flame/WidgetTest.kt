/*
 * Robolectric tests of the home-screen widgets, the live-wallpaper offer and the notices of
 * background workers. Each runs against its own FlameServer and a MainActivity signed in with the
 * test WorkManager in place. Widgets are created through the AppWidgetManager shadow and read by
 * polling the texts of their views. Workers are run one at a time with
 * TestListenableWorkerBuilder, and their notices are read from the NotificationManager shadow.
 * NotifLive is stopped before each test and Agent cleared after it, so what those objects hold
 * does not cross tests.
 */
package ir.belrifen.flame

import android.app.NotificationManager
import android.app.WallpaperManager
import android.content.ComponentName
import android.appwidget.AppWidgetManager
import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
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

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private lateinit var server: FlameServer

    @Before fun up() {
        NotifLive.stop()   // as in a fresh process; earlier tests' activities were never stopped
        server = FlameServer().start(); System.setProperty("flame.server", server.url)
    }
    @After fun down() { Agent.clear(); System.clearProperty("flame.server"); server.stop() }

    private fun signedIn(phone: String): MainActivity {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The test WorkManager is set up before sign-in, so WorkManager calls the app makes from
        // then on reach the synchronous test instance.
        WorkManagerTestInitHelper.initializeTestWorkManager(act)
        Drive.signIn(server, act, phone)
        return act
    }

    @Test
    fun widgetsAreFilledFromTheServersDataAndTheWallpaperIsOffered() {
        val act = signedIn("09126666666")
        // One offline item for chapter 101 is the work behind the one-day streak and «۱ از ۴ انجام
        // شد» checked below.
        Api.offlineProgress(Prefs.token(act)!!, JSONObject().put("items", JSONArray().put(JSONObject().put("chapter", 101))))
        act.loadMe(); act.loadPlan(true)
        // Widgets are created only once the plan is cached and the streak is 1.
        Drive.until("plan cached") { Prefs.of(act).getString("plan_json", null) != null && Prefs.state(act)?.streak == 1 }
        val widgets = shadowOf(AppWidgetManager.getInstance(act))
        fun shown(provider: Class<out android.appwidget.AppWidgetProvider>, layout: Int): List<String> {
            val id = widgets.createWidget(provider, layout)
            lateinit var texts: List<String>
            // Re-reads every TextView of the widget on each poll until one of them has text.
            Drive.until("widget filled") { texts = Drive.views(widgets.getViewFor(id)).mapNotNull { (it as? android.widget.TextView)?.text?.toString() }; texts.any { it.isNotEmpty() } }
            return texts
        }
        assertTrue(shown(TodayWidget::class.java, R.layout.widget_today).containsAll(listOf("کارِ امروز", "شرط‌ها", "۱ از ۴ انجام شد")))
        assertTrue(shown(FlameWidget::class.java, R.layout.widget_flame).contains("۱ روز"))
        val srv = widgets.createWidget(ServerWidget::class.java, R.layout.widget_server)
        fun serverShows() = Drive.views(widgets.getViewFor(srv)).mapNotNull { (it as? android.widget.TextView)?.text?.toString() }
        Drive.until("no server yet") { serverShows().contains("در دسترس نیست") }
        // The call runs on its own thread and is joined, so it is off the main thread yet done
        // before the test goes on.
        Thread { Agent.serverAdd(act, "خانه", "/srv", "", 1) }.apply { start(); join() }
        shadowOf(act.application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        AppNotify.post(act, 900, "server_alert", "سرورِ خانه", "")   // as the inbox hands on an alert
        // The server widget then shows its name, «روشن» and three percentages.
        Drive.until("server shown") { serverShows().let { it.containsAll(listOf("خانه", "روشن")) && it.count { t -> t.endsWith("٪") } == 3 } }

        Drive.tap(act.window.decorView, "شعله")
        Drive.tap(act.window.decorView, "والپیپرِ شعله")
        val picker = shadowOf(act).nextStartedActivity
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.action)
        // The wallpaper button opens the system's live-wallpaper picker preset to
        // FlameWallpaperService.
        assertEquals(FlameWallpaperService::class.java.name, picker.getParcelableExtra<ComponentName>(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT)!!.className)
    }

    @Test
    fun workersPostTheirNotices() {
        val act = signedIn("09127777777")
        shadowOf(act.application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val nm = shadowOf(act.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        fun run(worker: Class<out ListenableWorker>, vararg input: Pair<String, Any?>) =
            TestListenableWorkerBuilder.from(act, worker).setInputData(workDataOf(*input)).build().startWork().get()

        run(InboxWorker::class.java)   // the first run only notes where the inbox stands
        Api.createMeeting(Prefs.token(act)!!, "مرورِ شب", 30, 4, true, emptyMap<String, Any>())
        assertEquals(ListenableWorker.Result.success(), run(InboxWorker::class.java))
        // single() means the first run posted nothing and the second only the meeting's notice.
        assertEquals("جلسه‌ی «مرورِ شب» ساخته شد", nm.allNotifications.single().extras.getString("android.title"))
        // the open app counted it live beside «من»
        Drive.until("live count") { act.texts().contains("من · ۱") }

        server.release = 120 to ByteArray(64)
        run(Sync.Job::class.java)
        run(Sync.Job::class.java)
        assertTrue(Prefs.classesJson(act)!!.contains("مرورِ شب"))
        // With a release set on the server, two Sync runs post its notice once, not twice.
        assertEquals(1, nm.allNotifications.count { it.extras.getString("android.title") == "نسخه‌ی تازه‌ی نمونه" })

        run(ClassReminder.Job::class.java, "title" to "مرورِ شب", "slug" to "m2")
        // The reminder's notice is the last one posted.
        assertEquals("کلاس تا ده دقیقه‌ی دیگر", nm.allNotifications.last().extras.getString("android.title"))
    }
}
