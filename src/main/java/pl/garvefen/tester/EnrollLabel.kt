package pl.garvefen.tester

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Label of the enroll button, which sends fresh evidence as a new enrollment or a renewal.
 */
@Composable
internal fun RowScope.EnrollLabel() {
    Text("Prześlij dowody do serwera")
}
