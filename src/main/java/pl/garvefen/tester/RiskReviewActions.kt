package pl.garvefen.tester

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import pl.garvefen.tester.diagnostics.RiskChecks

/**
 * The confirm button appears only with the details open, so each new outcome must be opened
 * before it can be marked as reviewed. Only an uploaded, complete and unblocked outcome qualifies,
 * as markReviewed requires.
 */
@Composable
internal fun RiskReviewActions(
    activity: RiskReviewActivity,
    outcome: RiskChecks.Outcome,
    showDetails: MutableState<Boolean>,
) {
    val reviewable = outcome.uploaded && outcome.report.complete && !outcome.report.blocked
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (showDetails.value) {
            Text("Odcisk raportu: ${outcome.report.fingerprint}", style = MaterialTheme.typography.bodySmall)
            Text(
                "Potwierdzenie przeglądu jest ważne 5 minut i tylko dla niezmienionego stanu telefonu.",
                style = MaterialTheme.typography.bodySmall,
            )
            Button(
                onClick = { activity.markReviewed(outcome) },
                enabled = reviewable && !activity.busy,
            ) { Text("Potwierdzam przegląd raportu") }
        }
        if (!reviewable) {
            Text("Tego wyniku nie można oznaczyć jako przejrzanego. Uruchom kontrolę ponownie, gdy serwer potwierdzi kompletny raport.")
        }
    }
}
