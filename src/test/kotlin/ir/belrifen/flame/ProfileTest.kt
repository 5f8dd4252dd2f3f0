/*
 * Robolectric tests that drive a signed-in MainActivity through notices opened from a deep link,
 * the support thread, the wallet's paged history, social posts and comments, the home slider and
 * the app lock. up() works in a fixed order: it starts a FlameServer, points the app at it through
 * the flame.server property, builds the activity and signs in the one phone. Checks read the
 * screen through texts() and wait with Drive.until. Several also read the server through Api,
 * which shows the change left the device. down() resets AppLock and Social, whose state outlives
 * each activity.
 */
package ir.belrifen.flame

import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.view.MotionEvent
import ir.belrifen.flame.stub.FlameServer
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    private lateinit var server: FlameServer
    private lateinit var ctl: ActivityController<MainActivity>
    private lateinit var act: MainActivity
    /**
     * The same number signs in and is credited by the server, so credits land in the wallet and
     * notices shown here.
     */
    private val phone = "09123333333"

    @Before fun up() {
        server = FlameServer().start(); System.setProperty("flame.server", server.url)
        AppLock.started = 0   // as in a fresh process; earlier tests' activities were never stopped
        ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        act = ctl.get()
        Drive.signIn(server, act, phone)
    }
    @After fun down() { AppLock.reset(); Social.clear(); System.clearProperty("flame.server"); server.stop() }

    private fun root() = act.window.decorView
    /**
     * Opens the «من» tab and waits for its wallet entry, so the taps that follow find the profile
     * screen drawn.
     */
    private fun profile() { Drive.tap(root(), "من"); Drive.until("profile") { act.texts().contains("کیف پول") } }

    @Test
    fun aNoticeOpensFromItsLinkAndIsMarkedRead() {
        // This credit leaves exactly one unread notice, which the header below counts as «۱ تازه».
        server.credit(phone, 50_000, "هدیه")
        // newIntent hands the link to the activity already running, as when a link is followed
        // with the app open.
        ctl.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("belrifen://open?to=notifs")))
        Drive.until("listed") { act.texts().contains("اعلان‌ها · ۱ تازه") }
        Drive.tap(root(), "🔔 کیف پولت به‌روز شد")
        // texts() holds whole strings, so this matches only once the header has lost its count.
        Drive.until("read") { act.texts().contains("اعلان‌ها") }
        // The list is read back from the server, so the read mark is known to have reached it.
        assertTrue(Comm.notifications(Api.fetchNotifications(Prefs.token(act)!!))!!.first.all { it.read })
    }

    @Test
    fun aSupportMessageIsSentAndShown() {
        profile()
        Drive.tap(root(), "پشتیبانی")
        Drive.until("empty thread") { act.texts().contains("پیامی نیست؛ سؤالت را بنویس.") }
        Drive.tap(root(), "فرستادن")   // an empty box sends nothing
        Drive.type(root(), "درس سوم باز نمی‌شود")
        Drive.tap(root(), "فرستادن")
        Drive.until("sent") { "پیامی نیست؛ سؤالت را بنویس." !in act.texts() && act.texts().contains("درس سوم باز نمی‌شود") }
        // Exactly one message on the server shows that the earlier tap on an empty box sent
        // nothing.
        assertEquals(1, Comm.support(Api.support(Prefs.token(act)!!))!!.messages.size)
    }

    @Test
    fun theWalletShowsItsBalanceAndPagesThroughItsHistory() {
        // Twenty-one refunds of 1,000 and a purchase of -500 give 21,000 - 500 = 20,500, the
        // balance awaited below. The oldest row, refund 0, is not on the first page and comes only
        // with «بیشتر».
        repeat(21) { server.credit(phone, 1_000, "بازگشتِ وجه $it") }
        server.credit(phone, -500, "خرید")
        profile()
        Drive.tap(root(), "کیف پول")
        Drive.until("balance") { act.texts().contains("۲۰٬۵۰۰ تومان") }
        assertTrue(act.texts().contains("خرید · -۵۰۰ تومان"))
        assertFalse(act.texts().any { it.startsWith("بازگشتِ وجه 0 ") })
        Drive.tap(root(), "بیشتر")
        Drive.until("older rows") { act.texts().contains("بازگشتِ وجه 0 · ۱٬۰۰۰ تومان") }
        // With every row loaded, the «بیشتر» button is gone.
        assertFalse(act.texts().contains("بیشتر"))
    }

    @Test
    fun aPostAndItsCommentReachTheFeed() {
        profile()
        Drive.tap(root(), "فضای اجتماعی")
        Drive.tap(root(), "نوشتنِ پست")
        Drive.type(Drive.dialog(), "اولین برنامه‌ام")
        Drive.tap(Drive.dialog(), "انتشار")
        Drive.until("posted") { act.texts().contains("اولین برنامه‌ام") }
        Drive.tap(root(), "اولین برنامه‌ام")
        // Waiting for Social.detailLoading to clear keeps the comment from being typed while the
        // post still loads.
        Drive.until("post open") { act.texts().contains("نظرها") && !Social.detailLoading }
        Drive.type(root(), "آفرین")
        Drive.tap(root(), "فرستادنِ نظر")
        // The counters now read no likes and one comment.
        Drive.until("commented") { act.texts().contains("آفرین") && act.texts().contains("❤ ۰   💬 ۱") }
    }

    @Test
    fun anOfferingOnTheHomeSliderOpensItsPage() {
        act.loadMe()
        Drive.until("slider") { act.texts().contains("پایتون از صفر") }
        Drive.tap(Drive.views(root()).first { it is SliderView }, "پایتون از صفر")   // the hero shows it too
        val opened = shadowOf(act).nextStartedActivity
        assertEquals(server.url + "/courses/1/", opened.data.toString())

        // a tap while the slider moves on lets the next page settle in place (tried again if the home rebuilt it)
        Drive.until("page settled") {
            // The slider is looked up on each poll, since the home may have replaced it.
            val slider = Drive.views(root()).first { it is SliderView } as SliderView
            val stage = slider.getChildAt(0) as android.view.ViewGroup
            assertTrue(stage.width > 0 && stage.childCount > 1)
            // A jump to page 0, then an animated move to page 1, leaves the slider in motion for
            // the tap.
            slider.goTo(0, false); slider.goTo(1, true)
            for (a in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, 5f, 5f, 0))
            Drive.idle()
            // Passes when the slider is still attached and its current page sits at translationX
            // 0, settled in place.
            slider.isAttachedToWindow && stage.getChildAt(slider.current()).translationX == 0f
        }
    }

    @Test
    fun theAppLockCoversTheAppOnReturnAfterTheGrace() {
        profile()
        val bm = act.getSystemService(BiometricManager::class.java)
        Shadow.extract<ShadowBiometricManager>(bm).setCanAuthenticate(false)
        Drive.tap(root(), "قفلِ اپ")   // no lock on the phone: refused
        assertFalse(Prefs.lockEnabled(act))
        Shadow.extract<ShadowBiometricManager>(bm).setCanAuthenticate(true)
        Shadow.extract<ShadowBiometricManager>(bm).setAuthenticatorType(BiometricManager.Authenticators.DEVICE_CREDENTIAL)
        Drive.tap(root(), "قفلِ اپ")
        assertTrue(Prefs.lockEnabled(act))

        ctl.pause().stop()
        // Idling the main looper moves the clock on while the activity is stopped.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        ctl.restart().resume()
        assertFalse(act.texts().contains("اپ قفل است"))   // back within 30 s
        ctl.pause().stop()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        ctl.restart().resume()
        assertTrue(act.texts().contains("اپ قفل است"))
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        Drive.idle()
        assertFalse(act.texts().contains("اپ قفل است"))

        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))   // still in the app
        assertFalse(Robolectric.buildActivity(MainActivity::class.java).setup().get().texts().contains("اپ قفل است"))
        // fingerprint hardware with no screen lock: nothing to ask, so the lock turns off at once
        shadowOf(act.packageManager).setSystemFeature(android.content.pm.PackageManager.FEATURE_FINGERPRINT, true)
        Drive.tap(root(), "قفلِ اپ")
        assertFalse(Prefs.lockEnabled(act))
    }
}
