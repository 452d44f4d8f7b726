/*
 * Shows a small, tinted Polish disclaimer: the check is not a full malware scan, proves neither
 * infection nor its absence, and removes nothing.
 */
package pl.garvefen.tester

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun RiskReviewWarning() {
    Text(
        "To nie jest pełny skan malware. Brak wskaźnika nie dowodzi braku spyware, a wskaźnik nie oznacza infekcji. Kontrola niczego nie usuwa.",
        color = Color(0xFFFFCF85),
        style = MaterialTheme.typography.bodySmall,
    )
}
