package pl.garvefen.updates

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pl.garvefen.alpha.AppRelease
import pl.garvefen.connect.ConnectionNotice

@Composable
fun UpdateNotice(context: Context) {
    // The connection notice is shown first, whether or not an update is available.
    ConnectionNotice(context)
    // Only the first available release gets a card; when none is available, nothing else is drawn.
    UpdateChecks.available.firstOrNull()?.let { release ->
        OutlinedCard(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text("Dostępna aktualizacja ${UpdateChecks.title(release.packageName)}", style = MaterialTheme.typography.titleSmall)
                Text(
                    "Zainstalowana wersja: ${UpdateChecks.installed(context, release.packageName)} · Dostępna: ${release.versionCode}",
                    style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = { UpdateChecks.open(context, release) }, content = { Text("Pobierz i sprawdź") })
            }
        }
    }
}
