/*
 * Follows enrollment from consent to the administrator's decision, key renewal and number choice,
 * with the real activity and model talking to the server from TesterStubRule. Each test drives
 * either the UI or the model and then waits with settle before reading the model's state, the
 * stored enrollment preferences and the server's record. Key identity is checked by comparing the
 * server's keyId with DeviceKeys' id for the alias in the preferences. The server's clock, number
 * pool and dropped responses set up renewal, resumption and the empty cases.
 */
package pl.garvefen.tester

import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.garvefen.alpha.BackendEndpoint
import pl.garvefen.alpha.BackendRoutes
import pl.garvefen.stub.StubPhone
import pl.garvefen.stub.TesterStubRule
import pl.garvefen.tester.core.Finding
import pl.garvefen.tester.core.Stage
import pl.garvefen.tester.security.DeviceKeys

/**
 * Enrollment tests: checking, waiting for the administrator, renewal, numbers and connection
 * checks.
 */
@RunWith(RobolectricTestRunner::class)
class EnrolmentTest {
    @get:Rule(order = 0) val stub = TesterStubRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val server get() = stub.server
    private val model get() = ViewModelProvider(compose.activity)[TesterViewModel::class.java]
    private val state get() = model.state.value
    /**
     * Holds the key alias, the pending renewal packet and its alias.
     */
    private val prefs get() = compose.activity.getSharedPreferences("enrollment", Context.MODE_PRIVATE)

    /** Runs the main looper beside the model's IO work until [done] (by default: not busy). */
    private fun settle(done: () -> Boolean = { !state.busy }) {
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out in $state" }
            compose.waitForIdle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        compose.waitForIdle()
    }

    /** "Dalej" with consent already given. */
    private fun checkPhone() {
        TesterConsent.grant(compose.activity)
        compose.onNodeWithText("Dalej").performClick()
        settle()
    }

    private fun approvedPhone(): String {
        checkPhone()
        val id = state.enrollmentId!!
        server.decide(id, true)
        model.refresh()
        settle()
        assertEquals(Stage.APPROVED, state.stage)
        return id
    }

    private fun keyIdOnServer(id: String) = server.describe(id)!!.getString("keyId")

    @Test
    fun checkPhoneAfterConsentReachesWaitingAdmin() {
        compose.onNodeWithText("Dalej").performClick()
        // Accepting in the dialog starts the check without any separate call.
        compose.onNodeWithText("Rozumiem i zgadzam się").performClick()
        settle()
        assertEquals(Stage.WAITING_ADMIN, state.stage)
        val id = state.enrollmentId!!
        assertEquals(listOf(id), server.waiting())
        assertEquals("passed", server.describe(id)!!.getString("evidence"))
        // The key the server holds is the one stored under the alias in the preferences.
        assertEquals(keyIdOnServer(id), DeviceKeys().keyId(prefs.getString("alias", null)!!))
        assertTrue(state.checks.none { it.finding == Finding.PROBLEM })
        compose.onNodeWithText("Czekamy na zgodę administratora").assertExists()
    }

    @Test
    fun administratorsApprovalReachesThePollAndOpensDownload() {
        val admin = StubPhone().administrator(server)
        checkPhone()
        assertEquals(Stage.WAITING_ADMIN, state.stage)
        // The decision comes from another administrator's phone; 5 seconds of compose clock let
        // the waiting screen poll.
        admin.decide(state.enrollmentId!!, approve = true)
        compose.mainClock.advanceTimeBy(5_000)
        settle { state.stage == Stage.APPROVED && !state.busy }
        // The server has assigned a number within 10..999.
        assertTrue(state.number in 10..999)
        val started = shadowOf(compose.activity).nextStartedActivity
        assertEquals(DownloadActivity::class.java.name, started.component?.className)
        // Approval opens the download screen in guided mode.
        assertTrue(started.getBooleanExtra("guided", false))
    }

    @Test
    fun rejectionIsShown() {
        checkPhone()
        server.decide(state.enrollmentId!!, false)
        model.refresh()
        settle()
        assertEquals(Stage.REJECTED, state.stage)
        compose.onNodeWithText("Potrzebna pomoc administratora").assertExists()
    }

    @Test
    fun noScreenLockStopsBeforeEnrolment() {
        // Without a screen lock the check fails locally, so only the health request reaches the
        // server.
        stub.stub.screenLock(false)
        checkPhone()
        assertEquals(Stage.UNTESTED, state.stage)
        assertEquals(Finding.PROBLEM, state.checks.single { it.id == "lock" }.finding)
        compose.onNodeWithText("Ustaw PIN, hasło lub wzór blokady ekranu, potem spróbuj ponownie.").assertExists()
        assertEquals(listOf("GET /health"), server.requests)
    }

    @Test
    fun expiredEvidenceRenewsAndAnInterruptedRenewalIsResumed() {
        // With a 30-second lifetime, the 31-second advance expires the approved phone's evidence.
        server.evidenceTtl = Duration.ofSeconds(30)
        val id = approvedPhone()
        val number = state.number
        val oldAlias = prefs.getString("alias", null)!!
        server.advance(Duration.ofSeconds(31))
        // The renewal is applied on the server, but its answer is lost.
        server.dropNextResponse("renew")
        model.checkPhone()
        settle()
        // The server applied the renewal but its answer was lost: the packet stays for a resend.
        assertTrue(state.lastAttemptFailed)
        assertTrue(prefs.contains("renewPacket"))
        assertEquals(oldAlias, prefs.getString("alias", null))
        val newKey = keyIdOnServer(id)
        // The server already holds the new key, which is kept under renewAlias until the renewal
        // is confirmed.
        assertEquals(newKey, DeviceKeys().keyId(prefs.getString("renewAlias", null)!!))

        // The next check resends the stored packet; the new key replaces the alias and the old key
        // is deleted.
        model.checkPhone()
        settle()
        assertFalse(prefs.contains("renewPacket"))
        assertEquals(newKey, DeviceKeys().keyId(prefs.getString("alias", null)!!))
        assertFalse(DeviceKeys().exists(oldAlias))
        assertEquals(Stage.APPROVED, state.stage)
        // The renewal keeps both the approval and the number.
        assertEquals(number, state.number)
    }

    @Test
    fun unknownEnrolmentRegistersAgain() {
        checkPhone()
        val first = state.enrollmentId!!
        // The server no longer knows the id, so the next check enrolls again under a new one.
        server.forget(first)
        model.checkPhone()
        settle()
        val second = state.enrollmentId!!
        assertNotEquals(first, second)
        assertEquals(listOf(second), server.waiting())
        assertEquals(Stage.WAITING_ADMIN, state.stage)
    }

    @Test
    fun numbersListChooseRandomAndEmpty() {
        // A pool of three numbers: the approved phone takes one, and the other two are offered.
        server.numberPool = 10..12
        approvedPhone()
        val first = state.number!!
        val free = (10..12) - first
        compose.onNodeWithText("Szczegóły sprawdzenia").performScrollTo().performClick()
        compose.onNodeWithText("Wybierz lub wylosuj nowy numer").performScrollTo().performClick()
        // The dialog shows an indeterminate progress bar while the free numbers load.
        compose.onNode(isDialog()).assert(hasAnyDescendant(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)))
        settle()
        assertEquals(free, state.availableNumbers)
        compose.onNodeWithText("${free[1]}").performClick()
        settle()
        assertEquals(free[1], state.number)

        // The server's clock moves 61 seconds before the next change of number.
        server.advance(Duration.ofSeconds(61))
        compose.onNodeWithText("Wybierz lub wylosuj nowy numer").performScrollTo().performClick()
        settle()
        compose.onNodeWithText("WYLOSUJ").performClick()
        settle()
        // The draw never keeps the current number free[1]: the result is either the first number
        // or free[0].
        assertTrue(state.number in setOf(first, free[0]))

        // A pool holding only this phone's number leaves nothing to choose.
        server.numberPool = state.number!!..state.number!!
        compose.onNodeWithText("Wybierz lub wylosuj nowy numer").performScrollTo().performClick()
        settle()
        compose.onNodeWithText("Brak wolnych numerów. Skontaktuj się z administratorem.").assertExists()
    }

    @Test
    fun repeatStudyRenewsTheKeyAndKeepsApproval() {
        val id = approvedPhone()
        val oldKey = keyIdOnServer(id)
        val number = state.number
        compose.onNodeWithText("Szczegóły sprawdzenia").performScrollTo().performClick()
        compose.onNodeWithText("Powtórz badanie").performScrollTo().performClick()
        // Repeating the study keeps the enrollment id and number but registers a new key.
        compose.onNodeWithText("ROZUMIEM").performClick()
        settle()
        assertEquals(Stage.APPROVED, state.stage)
        assertEquals(id, state.enrollmentId)
        assertEquals(number, state.number)
        assertNotEquals(oldKey, keyIdOnServer(id))
        assertEquals(keyIdOnServer(id), DeviceKeys().keyId(prefs.getString("alias", null)!!))
    }

    @Test
    fun testConnectionTestLocalAndRefresh() {
        checkPhone()
        model.testConnection()
        settle()
        assertTrue(state.message.startsWith("Połączenie HTTPS działa."))
        // The local test runs only the phone's own checks, in this order, and does not contact the
        // enrollment.
        model.testLocal()
        settle()
        assertEquals(Stage.UNTESTED, state.stage)
        assertEquals(listOf("system", "patch", "lock", "root", "boot", "hardware"), state.checks.map { it.id })
        // Refreshing brings back the server's waiting stage.
        model.refresh()
        settle()
        assertEquals(Stage.WAITING_ADMIN, state.stage)

        // A key other than the pinned one is refused.
        BackendRoutes.resolve = { BackendEndpoint(server.url, "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=") }
        model.testConnection()
        settle()
        assertTrue(state.message.startsWith("Nie udało się potwierdzić połączenia HTTPS."))
    }

    @Test
    fun decisionExpiresByTheClock() {
        checkPhone()
        assertEquals(Stage.WAITING_ADMIN, state.stage)
        // 121 seconds on the main looper expire the waiting stage back to untested, with a prompt
        // to check again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121))
        assertEquals(Stage.UNTESTED, state.stage)
        assertEquals("Naciśnij Dalej, aby odświeżyć wynik.", state.message)
    }
}
