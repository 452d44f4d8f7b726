/*
 * Button label, callable only inside a RowScope, whose text switches with the shared details flag.
 */
package pl.garvefen.tester

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.DetailsButtonLabel(details: MutableState<Boolean>) {
    // Reading details.value here makes the label recompose whenever that flag changes.
    Text(if (details.value) "Ukryj szczegóły" else "Szczegóły sprawdzenia")
}
