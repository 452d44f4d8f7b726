/*
 * Package section header: it shows how many packages the report holds and notes that the list
 * stays on the phone, with the toggle below it; the caller draws the list itself.
 */
package pl.garvefen.tester

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import pl.garvefen.tester.diagnostics.RiskChecks

/**
 * Toggles the caller's flag that shows the package lines below this header.
 */
@Composable
internal fun RiskReviewPackagesHeader(showPackages: MutableState<Boolean>, outcome: RiskChecks.Outcome) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Aplikacje: ${outcome.report.packages.size}", style = MaterialTheme.typography.titleMedium)
        Text("Lista pozostaje na telefonie.", style = MaterialTheme.typography.bodySmall)
        // Flips the caller's flag in place, so the label here and the caller's list read the new
        // value on the next recomposition.
        TextButton(onClick = { showPackages.value = !showPackages.value }) {
            Text(if (showPackages.value) "Ukryj listę aplikacji" else "Pokaż listę aplikacji")
        }
    }
}
