/*
 * Checks that the consent dialog guards the phone check and that withdrawing consent in the
 * settings stops the diagnostics work. The first test cancels the dialog and compares the model's
 * whole state before and after. The second grants consent and fakes an enrollment, then holds
 * RiskChecks' monitor so that both unique diagnostics jobs stay running. It withdraws consent
 * through the UI, and checks that both jobs are cancelled and that RiskChecks.run refuses
 * afterwards.
 */
package pl.garvefen.tester

import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.work.WorkInfo.State.CANCELLED
import androidx.work.WorkInfo.State.RUNNING
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.garvefen.stub.TesterStubRule
import pl.garvefen.tester.diagnostics.RiskChecks

/** The consent dialog before a check, and withdrawal in the details card's settings. */
@RunWith(RobolectricTestRunner::class)
class ConsentTest {
    @get:Rule(order = 0) val stub = TesterStubRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val activity get() = compose.activity

    @Test
    fun cancellingTheDialogDropsTheCheck() {
        // The state is captured before the click so that cancelling can be shown to leave it
        // exactly as it was.
        val model = ViewModelProvider(activity)[TesterViewModel::class.java]
        val before = model.state.value
        compose.onNodeWithText("Dalej").performClick()
        compose.onNode(isDialog()).assertExists()
        compose.onNodeWithText("Anuluj").performClick()
        compose.onNode(isDialog()).assertDoesNotExist()
        assertFalse(TesterConsent.granted(activity))
        assertEquals(before, model.state.value)
    }

    @Test
    fun detailsOpenTheReviewAndWithdrawingCancelsBothDiagnosticsJobs() {
        TesterConsent.grant(activity)
        // Writes an enrollment id straight into the preferences, so the phone counts as enrolled
        // without contacting the server.
        activity.getSharedPreferences("enrollment", 0).edit().putString("id", "enrolled").commit()
        val work = WorkManager.getInstance(activity)
        // single() needs exactly one work entry under each unique name.
        fun state(name: String) = work.getWorkInfosForUniqueWork(name).get().single().state
        compose.onNodeWithText("Szczegóły sprawdzenia").performScrollTo().performClick()
        compose.onNodeWithText("Przejrzyj kontrolę ryzyka").performScrollTo().performClick()
        assertEquals(RiskReviewActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // Both workers wait inside RiskChecks.run while this thread holds its monitor.
        synchronized(RiskChecks) {
            RiskChecks.onResume(activity)
            settle { state(RiskChecks.PERIODIC) == RUNNING && state(RiskChecks.IMMEDIATE) == RUNNING }
            compose.onNodeWithText("Zasady testera zabezpieczeń").performScrollTo().performClick()
            compose.onNodeWithText("Wycofaj zgodę").performScrollTo().performClick()
            settle { state(RiskChecks.PERIODIC) == CANCELLED && state(RiskChecks.IMMEDIATE) == CANCELLED }
        }
        assertFalse(TesterConsent.granted(activity))
        assertEquals(
            "Najpierw otwórz tester i zaakceptuj zakres badania. Dane i konto pozostają zapisane.",
            assertThrows(IllegalStateException::class.java) { RiskChecks.run(activity, true) }.message,
        )
        // Moves the compose clock on so that the screen shows the withdrawn consent.
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithText("Brak zgody na badanie", substring = true).assertExists()
    }
}
