/*
 * Fixed text that explains what the risk check reads on the phone and what of it reaches the
 * server; it takes no parameters and reads no state.
 */
package pl.garvefen.tester

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RiskReviewDescription() {
    Text(
        "Tester odczytuje aktywne usługi dostępności, administratorów urządzenia, podpis testera oraz listę aplikacji z podpisami i porównuje je z poprzednią zakończoną kontrolą. Do serwera trafiają tylko kategorie wskaźników, braków i zmian; pełna lista aplikacji pozostaje na telefonie.",
        style = MaterialTheme.typography.bodyMedium,
    )
}
