package pl.garvefen.connect

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pl.garvefen.alpha.ConnectionState

@Composable
fun ConnectionNotice(
    context: Context,
    showDetails: Boolean = false,
) {
    val state = ConnectionDiscovery.state
    // Remembered so the preferences are looked up once, not on every recomposition.
    val prefs = remember { context.getSharedPreferences("connection-notices", Context.MODE_PRIVATE) }
    // Holds the highest dismissed message version. The default of 0 means any message with a
    // positive version shows until it is dismissed.
    var dismissed by remember { mutableLongStateOf(prefs.getLong("dismissed", 0L)) }
    // Offline and fallback-address notices always show; admin messages only until their version is dismissed.
    val hasNotice = state.installUrl.isNotBlank() && (
        state.online == false ||
            state.alternate ||
            (state.message.isNotBlank() && dismissed < state.version)
        )
    if (!hasNotice) return

    if (showDetails) {
        var open by remember { mutableStateOf(false) }
        OutlinedButton(
            onClick = { open = true },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        ) {
            Text(
                when {
                    state.online == false -> "Brak połączenia — zobacz komunikat"
                    else -> "Połączenie Cienia — zobacz komunikat"
                },
            )
        }
        if (open) {
            AlertDialog(
                onDismissRequest = { open = false },
                confirmButton = { TextButton(onClick = { open = false }) { Text("OK") } },
                title = { Text("Komunikat ze strony CIEŃ") },
                text = {
                    Column(
                        modifier = Modifier
                            .heightIn(max = 360.dp)
                            .verticalScroll(rememberScrollState()),
                    ) {
                        // Renders the full card inside the dialog. That call re-checks the same
                        // notice conditions, so the dialog body disappears once the notice is
                        // dismissed.
                        ConnectionNotice(context = context)
                    }
                },
            )
        }
        return
    }

    OutlinedCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                when {
                    state.online == false -> "CIEŃ jest chwilowo niedostępny"
                    state.alternate -> "Połączono przez adres zapasowy"
                    else -> "Komunikat administratora"
                },
                style = MaterialTheme.typography.titleSmall,
            )
            // Each comparison with true or false leaves a null status out of that branch.
            if (state.online == false) {
                Text("Sprawdzamy dostępne adresy. Nie odinstalowuj aplikacji ani nie kasuj danych.")
            }
            if (state.message.isNotBlank()) Text(state.message)
            TextButton(onClick = { ConnectionDiscovery.checkSoon(context) }) { Text("Sprawdź ponownie") }
            // Compared with true so the download link shows only after reachability is confirmed,
            // not while the status is null.
            if (state.online == true) {
                TextButton(onClick = {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(state.installUrl)))
                }) { Text("Pobierz aplikację LAMPA") }
            }
            // Offline and fallback-address notices ignore the dismissed version, so dismissing is
            // offered only for an admin message.
            if (state.online != false && !state.alternate) TextButton(
                onClick = {
                    dismissed = state.version
                    prefs.edit().putLong("dismissed", state.version).apply()
                },
            ) { Text("Nie pokazuj ponownie tej wersji") }
        }
    }
}
