package pl.garvefen.tester

import android.content.pm.PackageManager
import java.io.File
import java.io.IOException
import java.security.NoSuchAlgorithmException
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pl.garvefen.alpha.AlphaCrypto
import pl.garvefen.tester.core.InstallerPolicy

@Composable
fun UpdateCard(
  state: UpdateUi,
  onPrimary: () -> Unit,
  onCheck: () -> Unit,
) {
  Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
    Text(
      when {
        state.current -> "CIEŃ jest aktualny"
        state.ready && state.hasInstalled -> "Dostępna aktualizacja"
        !state.busy && !state.ready -> "Sprawdzenie aktualizacji"
        else -> "Przygotowujemy CIEŃ"
      },
      style = MaterialTheme.typography.headlineMedium
    )
    Text(state.message)
    Text(
      "Zainstalowany CIEŃ: ${state.installedVersion?.let { if (it == 0L) "brak" else "wersja $it" } ?: "sprawdzanie…"}",
      style = MaterialTheme.typography.bodyMedium
    )
    Text(
      "Dostępny CIEŃ: ${state.availableVersion?.let { "wersja $it" } ?: "sprawdzanie…"}",
      style = MaterialTheme.typography.bodyMedium
    )
    if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
    // While waiting, no primary action is offered. Only the static text stays.
    if (!state.waiting) {
      Button(
        onClick = onPrimary,
        modifier = Modifier.fillMaxWidth(),
        enabled = !state.busy
      ) {
        Text(
          when {
            // Busy is tested first, so the label matches the disabled button whatever the other
            // flags say.
            state.busy -> "Sprawdzam…"
            state.current -> "Otwórz CIEŃ"
            !state.ready -> "Sprawdź ponownie"
            state.hasInstalled -> "Aktualizuj CIEŃ"
            else -> "Zainstaluj CIEŃ"
          }
        )
      }
    }
    if (state.ready && !state.busy && !state.waiting) {
      TextButton(onCheck) { Text("Sprawdź ponownie") }
    }
    Text(
      "Numer, PIN i dane pozostają. Instalację potwierdzasz w oknie Androida.",
      style = MaterialTheme.typography.bodySmall
    )
  }
}

@Throws(IOException::class, NoSuchAlgorithmException::class)
fun verifiedCandidateVersion(
  pm: PackageManager,
  file: File,
  signer: String
): Long {
  // A null result means Android could not parse the archive. error() then throws
  // IllegalStateException, which is not in the declared @Throws list.
  val info = pm.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNING_CERTIFICATES)
    ?: error("Android nie odczytał instalatora. Sprawdź aktualizacje ponownie.")
  val signingInfo = info.signingInfo ?: error("Brak podpisu instalatora.")
  // Every current content signer is hashed, so a multi-signer package passes all of them to the
  // policy.
  val signatures = signingInfo.apkContentsSigners.map {
    AlphaCrypto.hash(it.toByteArray())
  }
  InstallerPolicy.verify(
    info.packageName,
    info.longVersionCode,
    signatures,
    signer,
    0L,
    6L
  )
  // This line is reached only if verify returned without throwing.
  return info.longVersionCode
}
