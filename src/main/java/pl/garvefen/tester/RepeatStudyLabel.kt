package pl.garvefen.tester

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Label of the button that opens the repeat-study confirmation.
 */
@Composable
internal fun RowScope.RepeatStudyLabel() {
    Text("Powtórz badanie")
}
