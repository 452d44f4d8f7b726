/*
 * Drives RiskReviewActivity through Compose test nodes, backed by the server from TesterStubRule.
 * A run starts only after the consent dialog is accepted, and its outcome is then listed in the
 * scrolled review. The tests also check which reviews are refused and what confirming one stores.
 * Neither test drives the screen's state through the UI alone: they read the activity's outcome,
 * busy and message fields directly, and settle pumps the main looper until background work is
 * done.
 */
package pl.garvefen.tester

import android.app.Activity
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.garvefen.stub.TesterStubRule
import pl.garvefen.tester.diagnostics.RiskCheck
import pl.garvefen.tester.diagnostics.RiskChecks
import pl.garvefen.tester.diagnostics.RiskReport
import pl.garvefen.tester.diagnostics.RiskRules
import pl.garvefen.tester.diagnostics.RiskState

/** RiskReviewActivity, its run behind consent, its outcome and the review it refuses or stores. */
@RunWith(RobolectricTestRunner::class)
class RiskReviewTest {
    /**
     * Order 0 makes this the outer rule, so the stub server is set up before the compose rule
     * creates the activity, and it is torn down after.
     */
    @get:Rule(order = 0) val stub = TesterStubRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<RiskReviewActivity>()

    /**
     * This is a getter rather than a stored value because the activity exists only once the rules
     * have started the test.
     */
    private val activity get() = compose.activity
    /** Scrolls the review's list to [text]. */
    private fun show(text: String): SemanticsNodeInteraction {
        // onNode fails when more than one node matches, so this expects the review to have exactly
        // one scrollable list; the scroll fails if no node holds the text.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true))
        return compose.onNodeWithText(text, substring = true)
    }

    @Test
    fun runBehindConsentShowsTheOutcomeAndRefusesItsReview() {
        // Signing with TESTER_CERT means the integrity reading cannot match the pinned digest,
        // which is why the outcome below shows the blocked signer message.
        signTester(activity.application)
        show("Brak zgody na badanie")
        compose.onNodeWithText("Uruchom kontrolę").performClick()
        // The isDialog ancestor filter picks the dialog's own button rather than the screen's
        // other "Anuluj". Cancelling there must leave no outcome.
        compose.onNode(hasText("Anuluj") and hasAnyAncestor(isDialog())).performClick()
        assertNull(activity.outcome)
        compose.onNodeWithText("Uruchom kontrolę").performClick()
        compose.onNodeWithText("Rozumiem i zgadzam się").performClick()
        // Waits until the run has stored an outcome and is no longer busy.
        settle { activity.outcome != null && !activity.busy }

        show("Wymagane odczyty: kompletne.")
        show("Serwer nie potwierdził zakończonej kontroli.")
        show("Niezgodny podpis testera. Dostęp zablokowany.")
        show("Aplikacje: 1")
        // The package entry is looked for only after this toggle is clicked.
        show("Pokaż listę aplikacji").performClick()
        show("pl.garvefen.tester · wersja 24")
        // The confirm button is absent until the review details are expanded, and then it is shown
        // disabled next to the notice that this result cannot be marked reviewed.
        compose.onNodeWithText("Potwierdzam przegląd raportu").assertDoesNotExist()
        show("Szczegóły przeglądu").performClick()
        show("Potwierdzam przegląd raportu").assertIsNotEnabled()
        show("Tego wyniku nie można oznaczyć jako przejrzanego.")

        // Cancelling the review finishes the activity with RESULT_CANCELED, which is read through
        // the activity's shadow.
        show("Anuluj").performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun confirmingStoresTheReviewAndTheFreshCheckBehindItRefuses() {
        // Without consent, requireReviewed throws with the message asking the user to open the
        // tester and accept the scope first.
        assertEquals(
            "Najpierw otwórz tester i zaakceptuj zakres badania. Dane i konto pozostają zapisane.",
            assertThrows(IllegalStateException::class.java) { RiskChecks.requireReviewed(activity) }.message,
        )
        TesterConsent.grant(activity)
        val pinned = "a0ddf70bbef35d6e8168aa10f8a70db907be8adc29742fc7c5bc12a15e9b5c1e"
        // Three NOT_OBSERVED readings plus a signature reading whose only signer equals the pinned
        // digest, so this report is not blocked.
        val clean = RiskReport(listOf("accessibility", "administrators", "packages")
            .map { RiskCheck(it, it, RiskState.NOT_OBSERVED, "") } + RiskRules.signature(listOf(pinned), pinned))
        // With false as the Outcome's second argument, markReviewed throws; the same report with
        // true is accepted just below.
        assertThrows(IllegalStateException::class.java) { RiskChecks.markReviewed(activity, RiskChecks.Outcome(clean, false, emptyList(), "")) }

        activity.markReviewed(RiskChecks.Outcome(clean, true, emptyList(), ""))
        settle { !activity.busy }
        // The stored reviewDigest is exactly the report's fingerprint.
        assertEquals(clean.fingerprint, activity.getSharedPreferences(RiskChecks.PREFS, 0).getString("reviewDigest", null))
        // No upload of this phone's own report ever counted, so the review does not finish the screen.
        assertEquals("Przejrzyj aktualną kontrolę ryzyka.", activity.message)
        assertFalse(activity.isFinishing)
    }
}
