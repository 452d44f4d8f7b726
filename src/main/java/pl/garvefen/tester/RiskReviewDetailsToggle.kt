package pl.garvefen.tester

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The caller resets the flag for every new outcome, so the review details start hidden.
 */
@Composable
internal fun RiskReviewDetailsToggle(showDetails: MutableState<Boolean>) {
    TextButton(onClick = { showDetails.value = !showDetails.value }) {
        Text(if (showDetails.value) "Ukryj szczegóły przeglądu" else "Szczegóły przeglądu")
    }
}
