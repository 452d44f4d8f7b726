/*
 * Shows the risk review heading as Material 3 text in the theme's headlineMedium style.
 */
package pl.garvefen.tester

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RiskReviewTitle() {
    Text("Kontrola ryzyka", style = MaterialTheme.typography.headlineMedium)
}
