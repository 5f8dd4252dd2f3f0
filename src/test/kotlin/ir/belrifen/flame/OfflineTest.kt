package ir.belrifen.flame

import android.webkit.WebView
import ir.belrifen.flame.stub.AndroidKeyStoreStandIn
import ir.belrifen.flame.stub.FlameServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OfflineTest {
    private lateinit var server: FlameServer

    @Before fun up() {
        AndroidKeyStoreStandIn.install()
        server = FlameServer().start(); System.setProperty("flame.server", server.url)
    }
    @After fun down() { System.clearProperty("flame.server"); server.stop() }

    private fun signedIn(phone: String): MainActivity {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Drive.signIn(server, act, phone)
        act.openCourses()
        Drive.until("courses") { act.texts().contains("درس‌های ویدیویی") }
        return act
    }

    @Test
    fun savedChapterOpensInTheReader() {
        val act = signedIn("09123333333")
        Drive.tap(act.window.decorView, "پایتون از صفر")
        Drive.until("chapters") { act.texts().contains("۱. متغیرها") }
        Drive.tap(act.window.decorView, "ذخیره برای خواندنِ بی‌اینترنت")
        Drive.until("saved") { act.texts().contains("روی گوشی") }
        Drive.tap(act.window.decorView, "۱. متغیرها")

        val opened = shadowOf(act).nextStartedActivity
        assertEquals(ReaderActivity::class.java.name, opened.component?.className)
        val reader = Robolectric.buildActivity(ReaderActivity::class.java, opened).setup().get()
        val web = Drive.views(reader.window.decorView).filterIsInstance<WebView>().single()
        val page = shadowOf(web).lastLoadDataWithBaseURL.data
        assertTrue(page.contains("\"title\":\"متغیرها\"") && page.contains("\"n_fa\":\"۱\""))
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
        assertTrue(player.isFinishing)
        assertEquals("مجوزِ پخشِ این درس معتبر نیست؛ با اینترنت دوباره امتحان کن.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun updateIsInstalledOnlyWhenItsChecksumMatches() {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Drive.signIn(server, act, "09125555555")
        val build = ByteArray(4096) { it.toByte() }
        server.release = 120 to build
        Updater.checkNow(act)
        Drive.until("offer") { Drive.views(Drive.dialog()).any { it is android.widget.TextView && it.text == "دانلود و نصب" } }
        // the stand-in now sends other bytes than those whose checksum it announced
        server.release = 120 to build.copyOf().also { it[0] = 9 }
        Drive.tap(Drive.dialog(), "دانلود و نصب")
        Drive.until("rejected") { Drive.views(Drive.dialog()).any { it is android.widget.TextView && it.text == "فایل درست دریافت نشد؛ دوباره امتحان کن." } }

        server.release = 120 to build
        shadowOf(act.packageManager).setCanRequestPackageInstalls(true)
        Drive.tap(Drive.dialog(), "دانلود و نصب")
        Drive.until("installer") { shadowOf(act).peekNextStartedActivity()?.type == "application/vnd.android.package-archive" }
        assertEquals(act.packageName + ".files", shadowOf(act).nextStartedActivity.data!!.authority)
    }
}
