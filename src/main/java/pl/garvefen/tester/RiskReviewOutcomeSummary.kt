/*
 * Sums up one finished outcome: whether it is complete, whether the server confirmed it, how many
 * checks are in the SIGNAL state, what changed since the last run, and a warning when blocked.
 * complete, uploaded and blocked are the fields that RiskReviewActions combines into reviewable.
 */
package pl.garvefen.tester

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import pl.garvefen.tester.diagnostics.RiskChecks
import pl.garvefen.tester.diagnostics.RiskState

@Composable
internal fun RiskReviewOutcomeSummary(outcome: RiskChecks.Outcome) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Wynik", style = MaterialTheme.typography.titleLarge)
        Text(
            if (outcome.report.complete) "Wymagane odczyty: kompletne."
            else "Wymagane odczyty: niekompletne.",
        )
        Text(
            if (outcome.uploaded) "Serwer potwierdził zapis zakończonej kontroli."
            else "Serwer nie potwierdził zakończonej kontroli.",
        )
        // Only SIGNAL counts; three checks in the states SIGNAL, PARTIAL and SIGNAL give 2.
        Text("Wskaźniki do sprawdzenia: ${outcome.report.checks.count { it.state == RiskState.SIGNAL }}.")
        // joinToString uses its default ", " separator; with no changes the line is hidden.
        if (outcome.changes.isNotEmpty()) Text("Zmiany od poprzedniej kontroli: ${outcome.changes.joinToString()}.")
        if (outcome.report.blocked) {
            Text("Niezgodny podpis testera. Dostęp zablokowany.", color = MaterialTheme.colorScheme.error)
        }
    }
}
