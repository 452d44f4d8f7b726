package pl.garvefen.tester

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Label of the button that opens the number picker while the free numbers load.
 */
@Composable
internal fun RowScope.ChooseNumberLabel() {
    Text("Wybierz lub wylosuj nowy numer")
}
