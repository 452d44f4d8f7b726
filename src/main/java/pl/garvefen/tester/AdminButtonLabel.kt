package pl.garvefen.tester

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The label follows the caller's admin panel flag, which this composable only reads.
 */
@Composable
internal fun RowScope.AdminButtonLabel(admin: MutableState<Boolean>) {
    Text(if (admin.value) "Ukryj panel administratora" else "Administrator")
}
