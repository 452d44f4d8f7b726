/*
 * Draws one RiskCheck: its title, its state label in a color chosen by state, a note for checks
 * outside the required set, the detail text and a capped list of values.
 */
package pl.garvefen.tester

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import pl.garvefen.tester.diagnostics.RiskCheck
import pl.garvefen.tester.diagnostics.RiskState

/**
 * At most 20 values are listed; the package inventory holds thousands of digests, and its readable
 * lines have their own section.
 */
@Composable
internal fun RiskCheckDetails(check: RiskCheck) {
    // The when covers every RiskState, so a new state will not compile until it gets a color;
    // PARTIAL and UNAVAILABLE share one.
    val color = when (check.state) {
        RiskState.SIGNAL -> Color(0xFFFFB4AB)
        RiskState.NOT_OBSERVED -> Color(0xFF9EEBCF)
        RiskState.PARTIAL, RiskState.UNAVAILABLE -> Color(0xFFFFCF85)
    }
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(check.title, style = MaterialTheme.typography.titleMedium)
        Text(check.state.label, color = color, style = MaterialTheme.typography.labelMedium)
        if (!check.required) Text("Odczyt pomocniczy, poza wymaganym zakresem.", style = MaterialTheme.typography.labelSmall)
        Text(check.detail, style = MaterialTheme.typography.bodyMedium)
        check.values.take(20).forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
        // With 25 values, the first 20 are listed and this line reads "…oraz 5 kolejnych."; with
        // 20 or fewer it is skipped.
        if (check.values.size > 20) {
            Text("…oraz ${check.values.size - 20} kolejnych.", style = MaterialTheme.typography.bodySmall)
        }
    }
}
