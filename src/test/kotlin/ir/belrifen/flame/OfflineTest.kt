/*
 * Covers reading while offline with later sync, the lesson licence, and update checksums, each
 * against a FlameServer. Tests sign in through Drive and reach content through the courses screen.
 * The first test turns the simulated network on midway and then redirects flame.server to a slow
 * MockWebServer. Every test sets the property anew, and down clears it.
 */
package ir.belrifen.flame

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.webkit.WebView
import ir.belrifen.flame.stub.AndroidKeyStoreStandIn
import ir.belrifen.flame.stub.FlameServer
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class OfflineTest {
    private lateinit var server: FlameServer

    @Before fun up() {
        // AndroidKeyStoreStandIn is installed before the server starts and before any activity is
        // built.
        AndroidKeyStoreStandIn.install()
        server = FlameServer().start(); System.setProperty("flame.server", server.url)
    }
    @After fun down() { System.clearProperty("flame.server"); server.stop() }

    /**
     * Signs in, opens the courses screen and waits for the video lessons header, so tests start
     * from the course list.
     */
    private fun signedIn(phone: String): MainActivity {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Drive.signIn(server, act, phone)
        act.openCourses()
        Drive.until("courses") { act.texts().contains("درس‌های ویدیویی") }
        return act
    }

    @Test
    fun savedChapterOpensInTheReaderAndWhatIsReadOfflineReachesTheServerWhenTheAppIsBackOnline() {
        val act = signedIn("09123333333")
        Drive.tap(act.window.decorView, "پایتون از صفر")
        Drive.until("chapters") { act.texts().contains("۱. متغیرها") }
        Drive.tap(act.window.decorView, "ذخیره برای خواندنِ بی‌اینترنت")
        Drive.until("saved") { act.texts().contains("روی گوشی") }
        Drive.tap(act.window.decorView, "۱. متغیرها")

        val opened = shadowOf(act).nextStartedActivity
        assertEquals(ReaderActivity::class.java.name, opened.component?.className)
        // Robolectric's network starts without internet, so the phone reads this chapter offline.
        assertFalse(Offline.online(act))
        val reading = Robolectric.buildActivity(ReaderActivity::class.java, opened).setup()
        val web = Drive.views(reading.get().window.decorView).filterIsInstance<WebView>().single()
        val page = shadowOf(web).lastLoadDataWithBaseURL.data
        // The reader gets the chapter as JSON in the loaded page, including its number in Persian
        // digits.
        assertTrue(page.contains("\"title\":\"متغیرها\"") && page.contains("\"n_fa\":\"۱\""))
        // Thirty simulated seconds pass with the chapter open before pause, and pause leaves one
        // progress record queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        reading.pause()
        Drive.until("queued") { Offline.pendingCount(act) == 1 }
        val token = Prefs.token(act)!!
        assertEquals(0, JSONObject(Api.fetchState(token)).getInt("today_done"))

        val cm = act.getSystemService(ConnectivityManager::class.java)!!
        // Giving the active network the internet capability makes Offline.online true, and
        // building a MainActivity then sends the queue.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Drive.until("sent") { Offline.pendingCount(act) == 0 && JSONObject(Api.fetchState(token)).getInt("today_done") == 1 }

        // two syncs at once, against a slow server, still send each of 25 queued records once
        Offline.queueProgress(act, 101, emptySet(), 0, 25 * 300)
        val got = AtomicInteger()
        val slow = MockWebServer().apply { dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val n = JSONObject(request.body.readUtf8()).getJSONArray("items").length().also { got.addAndGet(it) }
                // The 300 ms delay before headers keeps each request open long enough for the two
                // flushes to overlap.
                return MockResponse().setBody(JSONObject().put("ok", true).put("items", n).put("answers", 0).toString())
                    .setHeadersDelay(300, TimeUnit.MILLISECONDS)
            }
        }; start() }
        // url("/") ends in a slash. It is trimmed to match the form of the FlameServer url given
        // to the property.
        System.setProperty("flame.server", slow.url("/").toString().trimEnd('/'))
        List(2) { Thread { Offline.flush(act) }.apply { start() } }.forEach { it.join() }
        slow.shutdown()
        // A total of exactly 25 means no record was sent twice and none was lost across the two
        // concurrent flushes.
        assertEquals(25, got.get())
    }

    @Test
    fun downloadedLessonIsRefusedWithoutALicence() {
        val act = signedIn("09124444444")
        Drive.tap(act.window.decorView, "۴ درس · استادِ پایتون از صفر")
        Drive.until("lessons") { act.texts().contains("متغیرها") }
        Drive.tap(act.window.decorView, "متغیرها")
        Drive.until("downloaded") { act.texts().contains("آماده‌ی پخش") }
        Drive.tap(act.window.decorView, "متغیرها")

        val opened = shadowOf(act).nextStartedActivity
        val player = Robolectric.buildActivity(VideoPlayerActivity::class.java, opened).setup().get()
        // With no valid licence, the player closes as soon as it is created and explains why in a
        // toast.
        assertTrue(player.isFinishing)
        assertEquals("مجوزِ پخشِ این درس معتبر نیست؛ با اینترنت دوباره امتحان کن.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun updateIsInstalledOnlyWhenItsChecksumMatches() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val act = screen.get()
        Drive.signIn(server, act, "09125555555")
        // The bytes run 0, 1, 2 and so on, wrapping past 127, so setting the first byte to 9 below
        // changes the content.
        val build = ByteArray(4096) { it.toByte() }
        server.release = 120 to build
        Updater.checkNow(act)
        Drive.until("offer") { Drive.views(Drive.dialog()).any { it is android.widget.TextView && it.text == "دانلود و نصب" } }
        // the stand-in now sends other bytes than those whose checksum it announced
        server.release = 120 to build.copyOf().also { it[0] = 9 }
        Drive.tap(Drive.dialog(), "دانلود و نصب")
        Drive.until("rejected") { Drive.views(Drive.dialog()).any { it is android.widget.TextView && it.text == "فایل درست دریافت نشد؛ دوباره امتحان کن." } }

        server.release = 120 to build
        Drive.tap(Drive.dialog(), "دانلود و نصب")
        Drive.until("permission asked") { Drive.views(Drive.dialog()).any { it is android.widget.TextView && it.text == "اجازه‌ی نصب" } }
        Drive.tap(Drive.dialog(), "باز کردنِ تنظیمات")
        // Without permission to install packages, the app opens the unknown-sources settings
        // screen instead of the installer.
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(act).nextStartedActivity.action)
        // back from the settings with the permission given
        shadowOf(act.packageManager).setCanRequestPackageInstalls(true)
        // The pause and resume stand for returning from settings. On resume the app must retry and
        // start the installer.
        screen.pause().resume()
        Drive.until("installer") { shadowOf(act).peekNextStartedActivity()?.type == "application/vnd.android.package-archive" }
        // The package is handed over through the app's FileProvider authority, package name plus
        // .files.
        assertEquals(act.packageName + ".files", shadowOf(act).nextStartedActivity.data!!.authority)
    }
}
