package pl.garvefen.tester

import android.app.Activity
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.garvefen.tester.diagnostics.RiskChecks

/**
 * Runs a forced risk check, shows its report and records the user's review. Finishes with
 * RESULT_OK only after the review was stored and confirmed against a fresh inspection.
 */
class RiskReviewActivity : ComponentActivity() {
    /** The last finished run; null until one has finished in this instance. */
    var outcome by mutableStateOf<RiskChecks.Outcome?>(null)
        private set
    var busy by mutableStateOf(false)
        private set
    var message by mutableStateOf("")
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The report lists installed apps and signers, so it stays out of screenshots and the
        // recent-apps preview.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        message = RiskChecks.status(this)
        val content = RiskReviewContent(this)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                content()
            }
        }
        // The outcome is not saved across recreation, so every creation with consent runs again.
        if (TesterConsent.granted(this)) runChecks()
    }

    fun runChecks() {
        // busy covers both the run and the review, so they never overlap.
        if (busy) return
        busy = true
        message = "Trwa kontrola ryzyka…"
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching { RiskChecks.run(this@RiskReviewActivity, true) }
            }
            busy = false
            result.onSuccess {
                outcome = it
                message = it.message
            }.onFailure { message = it.message ?: "Kontrola nieukończona. Spróbuj ponownie." }
        }
    }

    fun markReviewed(reviewed: RiskChecks.Outcome) {
        if (busy) return
        busy = true
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    RiskChecks.markReviewed(this@RiskReviewActivity, reviewed)
                    // A fresh inspection must still match the reviewed report.
                    RiskChecks.requireReviewed(this@RiskReviewActivity)
                }
            }
            busy = false
            result.onSuccess {
                setResult(Activity.RESULT_OK)
                finish()
            }.onFailure { message = it.message ?: "Nie zapisano przeglądu. Uruchom kontrolę ponownie." }
        }
    }
}
