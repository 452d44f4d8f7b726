/*
 * Status area of the risk review screen. It reads message, busy and outcome from the activity's
 * Compose state, so it redraws as runChecks and markReviewed change them.
 */
package pl.garvefen.tester

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The run goes through requestConsent, so without consent the dialog opens first and nothing runs
 * until it is accepted.
 */
@Composable
internal fun RiskReviewHeader(activity: RiskReviewActivity, requestConsent: (() -> Unit) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (activity.message.isNotEmpty()) Text(activity.message)
        if (activity.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Disabled while busy; runChecks also returns early when busy, so a tap that slips through
        // starts nothing.
        Button(
            onClick = { requestConsent { activity.runChecks() } },
            enabled = !activity.busy,
        ) {
            // outcome stays null until a run succeeds in this activity instance, so a failed run
            // leaves the first label.
            Text(if (activity.outcome == null) "Uruchom kontrolę" else "Uruchom kontrolę ponownie")
        }
    }
}
