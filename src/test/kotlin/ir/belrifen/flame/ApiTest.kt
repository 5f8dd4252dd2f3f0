/*
 * Calls Api directly, with no screens, against a FlameServer started for each test, and checks
 * what callers receive: created classes as parsed, an unknown token as AuthException, the
 * second-factor step, and server error text.
 */
package ir.belrifen.flame

import ir.belrifen.flame.stub.FlameServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private lateinit var server: FlameServer

    @Before fun up() { server = FlameServer().start(); System.setProperty("flame.server", server.url) }
    @After fun down() { System.clearProperty("flame.server"); server.stop() }

    @Test
    fun signInThenFetchTheClassesMade() {
        val token = Drive.token(server, "09120000001")
        val m = Api.createMeeting(token, "کلاس جبر", 45, 5, true, mapOf("chat" to true))
        val list = Classes.parse(Api.fetchClasses(token))!!
        assertEquals(listOf("کلاس جبر"), list.map { it.title })
        // The listed class must be the one just created: same guest path, with the creator as
        // host.
        assertEquals(m.guestPath, list[0].guestPath)
        assertTrue(list[0].isHost)
    }

    @Test(expected = Api.AuthException::class)
    fun unknownTokenIsAuthException() { Api.fetchPlan("nobody") }

    @Test
    fun twoFactorAccountsMustGiveTheirSecondCode() {
        server.enableTwoFactor("09120000002")
        val token = Drive.token(server, "09120000002")
        // Until the second code is given, the account's requests raise TwoFactorException. After
        // twoFactor with the server's last code, the same token gets two exams.
        try { Api.fetchExams(token); throw AssertionError("no TwoFactorException") } catch (_: Api.TwoFactorException) {}
        Api.twoFactor(token, server.lastCode("09120000002")!!)
        assertEquals(2, Exams.parse(Api.fetchExams(token))!!.size)
    }

    @Test
    fun serverMessagesReachTheCaller() {
        Api.requestCode("09120000003")
        // The server's own wording reaches the caller as the exception message.
        try { Api.verifyCode("09120000003", "000000x"); throw AssertionError("accepted a wrong code") }
        catch (e: Api.ApiException) { assertEquals("کد درست نیست.", e.message) }
        val r = Api.vcLicense(Drive.token(server, "09120000003"), 5)
        // vcLicense reports a refusal through its status instead of throwing, and the server's
        // message still comes through.
        assertEquals(403, r.status)
        assertTrue(r.message().isNotEmpty())
    }
}
