/*
 * Runs the update screen for the communicator package. onCreate rebuilds the candidate file, its
 * hash and the expected version from the saved Bundle, then starts checkUpdate unless a system
 * screen is still pending. checkUpdate either confirms server approval for an up-to-date install
 * or downloads and verifies a new APK. installCandidate re-hashes and re-verifies that same file
 * before it hands it to the system installer. The two result callbacks judge the outcome by
 * reading the installed version again. UpdateCard and verifiedCandidateVersion are shared helpers:
 * one turns UpdateUi flags into labels and buttons, the other checks an archive's signer.
 */
package pl.garvefen.tester

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import pl.garvefen.alpha.AlphaCrypto
import pl.garvefen.alpha.AlphaHttp
import pl.garvefen.tester.core.Gate
import pl.garvefen.tester.core.Stage
import pl.garvefen.tester.diagnostics.RiskChecks
import pl.garvefen.tester.network.Backend
import pl.garvefen.tester.network.NetworkFailures
import pl.garvefen.tester.network.Protocol
import pl.garvefen.tester.security.DeviceKeys
import pl.garvefen.updates.UpdateChecks
import java.security.NoSuchAlgorithmException
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import pl.garvefen.tester.core.InstallerPolicy

/**
 * Checks the update catalog, downloads the "pl.garvefen.communicator" APK into cacheDir/installer,
 * re-verifies it and hands it to the system installer. Only one check or install job runs at a
 * time, guarded by ui.busy and ui.waiting.
 */
class DownloadActivity : ComponentActivity() {
    /**
     * Holds the whole screen state as one snapshot, and each change replaces it with a copy so
     * that Compose redraws UpdateCard. Code on IO threads posts its writes through runOnUiThread.
     */
    private var ui by mutableStateOf(UpdateUi())
    /**
     * Points to the downloaded APK that is waiting to be installed. It becomes null when the
     * installed version was already current at the last check.
     */
    private var candidate: File? = null
    /**
     * Holds the hex SHA-256 returned by the download. installCandidate compares it against a fresh
     * hash of the file before installing.
     */
    private var candidateHash: String? = null
    /**
     * Holds the version code of the last verified catalog entry, and stays 0 until a check
     * succeeds. The installer callback, onCreate and openCommunicator treat values below 6 as no
     * verified version.
     */
    private var expectedVersion = 0L

    /**
     * Runs on return from the unknown-sources settings screen. It clears waiting first, because
     * installCandidate returns at once while waiting is set.
     */
    private val sources = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        ui = ui.copy(waiting = false)
        if (packageManager.canRequestPackageInstalls()) installCandidate()
        else ui = ui.copy(message = "Android nie zezwolił testerowi na instalację. Aby kontynuować, naciśnij przycisk instalacji i potwierdź zgodę na źródło.")
    }

    /**
     * Runs when the system installer returns. The result code is ignored, and success is judged
     * only by reading the installed version again. For example, with expectedVersion 7, an
     * installed version of 7 counts as updated, but 6 does not.
     */
    private val installer = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // installedVersion throws when the signer does not match, and runCatching turns that into
        // null, so the screen shows the install as not confirmed.
        val installed = runCatching { installedVersion() }.getOrNull()
        val updated = installed != null && installed >= expectedVersion && expectedVersion >= 6
        ui = ui.copy(
            ready = candidate?.isFile == true || updated,
            current = updated,
            waiting = false,
            message = if (updated) "Potwierdzono instalację Cienia $installed. Otwórz go i wpisz dotychczasowy PIN; przy pierwszej instalacji ustaw własny."
            else "Instalacja nie została potwierdzona. Możesz spróbować ponownie. Jeśli Play Protect zgłasza szkodliwą aplikację, nie obchodź tej blokady.",
            installedVersion = installed,
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps this screen out of screenshots and out of the recent-apps preview.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        expectedVersion = savedInstanceState?.getLong("expectedVersion") ?: 0L
        candidateHash = savedInstanceState?.getString("candidateHash")
        // Only a bare name of the form cien-….apk is accepted; the character class excludes
        // slashes and dots, so a restored name can only point inside cacheDir/installer.
        savedInstanceState?.getString("candidateName")?.takeIf { Regex("""cien-[A-Za-z0-9-]+\.apk""").matches(it) }?.let {
            candidate = cacheDir.resolve("installer").resolve(it)
        }
        val installed = runCatching { installedVersion() }.getOrNull()
        ui = ui.copy(
            ready = candidate?.isFile == true,
            hasInstalled = installed != null && installed > 0,
            waiting = savedInstanceState?.getBoolean("waiting") ?: false,
            installedVersion = installed,
            availableVersion = expectedVersion.takeIf { it >= 6 },
        )
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                Surface(Modifier.fillMaxSize()) {
                    Column(
                        Modifier
                            .safeDrawingPadding()
                            .verticalScroll(rememberScrollState())
                            .padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        // Chooses the primary action by state: open the app when current, install
                        // when a candidate is ready, otherwise check again.
                        UpdateCard(
                            ui,
                            onPrimary = {
                                when {
                                    ui.current -> openCommunicator()
                                    ui.ready -> installCandidate()
                                    else -> checkUpdate()
                                }
                            },
                            onCheck = { checkUpdate() },
                        )
                        TextButton(onClick = { finish() }) {
                            Text("Wróć")
                        }
                    }
                }
            }
        }
        // Skipped while waiting, so that returning from a system screen does not start a competing
        // check; the pending result callback clears waiting instead.
        if (!ui.waiting) checkUpdate()
    }

    /**
     * Saves only what onCreate needs to rebuild the candidate reference and the waiting flag. The
     * other UpdateUi fields are recomputed from the package manager.
     */
    override fun onSaveInstanceState(out: Bundle) {
        out.putLong("expectedVersion", expectedVersion)
        out.putString("candidateHash", candidateHash)
        out.putString("candidateName", candidate?.name)
        out.putBoolean("waiting", ui.waiting)
        super.onSaveInstanceState(out)
    }

    /**
     * Returns 0 when the package is not installed, otherwise its longVersionCode. First it
     * requires that the installed package's signer matches the pinned value; on a mismatch it
     * throws IllegalStateException, whose message reaches the user.
     */
    private fun installedVersion(): Long {
        val info = try {
            packageManager.getPackageInfo("pl.garvefen.communicator", 0)
        } catch (_: PackageManager.NameNotFoundException) {
            return 0L
        }
        check(packageSigner(packageManager, "pl.garvefen.communicator") == "a0ddf70bbef35d6e8168aa10f8a70db907be8adc29742fc7c5bc12a15e9b5c1e") {
            "Zainstalowany CIEŃ ma inny podpis. Nie usuwaj aplikacji ani danych; skontaktuj się z administratorem."
        }
        return info.longVersionCode
    }

    /**
     * Builds a signed request for a purpose, using the enrollment id and key alias saved in the
     * enrollment preferences. It fetches a server challenge, puts the challenge id and nonce into
     * the JSON body, and wraps the body through Backend.envelope. If the saved data is missing, it
     * throws with a user-facing message.
     */
    private fun proof(purpose: String): Pair<String, JSONObject> {
        val prefs = getSharedPreferences("enrollment", MODE_PRIVATE)
        val enrollmentId = prefs.getString("id", null)
            ?: error("Wróć i rozpocznij sprawdzenie telefonu.")
        val alias = prefs.getString("alias", null)
            ?: error("Brakuje zapisu badania. Wróć do głównego ekranu testera.")
        val keys = DeviceKeys()
        val backend = Backend("https://updates.example")
        val challenge = backend.challenge(purpose, enrollmentId, keys.keyId(alias))
        val request = JSONObject()
            .put("protocol", "cien-tester-v1")
            .put("purpose", purpose)
            .put("enrollmentId", enrollmentId)
            .put("keyId", keys.keyId(alias))
            .put("challengeId", challenge.id)
            .put("nonce", challenge.nonce)
        return enrollmentId to backend.envelope(request, alias, keys)
    }

    /**
     * Throws unless the server's status decision evaluates to Stage.APPROVED. The envelope payload
     * is decoded again so that Gate.stage receives the same keyId, challengeId and nonce that were
     * sent, along with the current time in seconds.
     */
    private fun requireApprovedAccess() {
        val (enrollmentId, request) = proof("status")
        val payload = JSONObject(
            String(
                AlphaCrypto.decode(
                    request.getString("payload"),
                    98_304,
                ),
                Charsets.UTF_8,
            )
        )
        val status = AlphaHttp("https://updates.example", "RU3FFrIWZI9PxptQRLBjNViWyB+XSu4eK5SOUHTOzfg=")
            .post("/v1/enrollments/$enrollmentId/status", request)
        if (
            Gate.stage(
                Protocol.decision(status),
                enrollmentId,
                payload.getString("keyId"),
                payload.getString("challengeId"),
                payload.getString("nonce"),
                System.currentTimeMillis() / 1000,
            ) != Stage.APPROVED
        ) error("Dostęp wymaga odnowienia. Wróć do testera i naciśnij Dalej.")
    }

    /**
     * Returns at once if a job is running or a system screen is pending. It clears ready and
     * availableVersion first, so the card shows the checking state during the work.
     */
    private fun checkUpdate() {
        if (ui.busy || ui.waiting) return
        ui = ui.copy(busy = true, ready = false, current = false, message = "Sprawdzamy aktualność badania telefonu…", availableVersion = null)
        lifecycleScope.launch {
            try {
                // All network, package and file work runs on IO. The value returned is a Triple of
                // the candidate file, its hash, and the target and installed versions.
                val prepared = withContext(Dispatchers.IO) {
                    RiskChecks.requireCurrent(this@DownloadActivity)
                    runOnUiThread { ui = ui.copy(message = "Potwierdzamy dostęp do instalatora…") }
                    val installed = installedVersion()
                    val entry = UpdateChecks.catalog(this@DownloadActivity)
                        .single { it.packageName == "pl.garvefen.communicator" }
                    check(entry.versionCode >= 6)
                    runOnUiThread { ui = ui.copy(installedVersion = installed, availableVersion = entry.versionCode) }
                    // When already current, nothing is downloaded, but server approval must still
                    // pass. The returned triple has a null file and a null hash.
                    if (installed >= entry.versionCode) {
                        requireApprovedAccess()
                        return@withContext Triple<File?, String?, Pair<Long, Long>>(null, null, entry.versionCode to installed)
                    }
                    val (enrollmentId, request) = proof("download")
                    // Remove installers left behind for more than a day.
                    cacheDir.resolve("installer").listFiles()
                        ?.filter { it.name.startsWith("cien-") && it.extension == "apk" && System.currentTimeMillis() - it.lastModified() > 86_400_000L }
                        ?.forEach { it.delete() }
                    // The result of mkdirs is ignored. If the directory still does not exist,
                    // createTempFile throws IOException, which is reported as a network or file
                    // failure.
                    val directory = cacheDir.resolve("installer").apply(File::mkdirs)
                    // Creates a random temp name that starts with cien- and ends in .apk, the same
                    // shape matched by the cleanup filter and by the restore pattern in onCreate.
                    val destination = File.createTempFile("cien-", ".apk", directory)
                    try {
                        // The progress callback gets bytes done and bytes total. For example,
                        // 5_242_880 of 20_971_520 shows 25% (5 z 20 MB), because both the
                        // percentage and the megabytes use integer division.
                        val hash = AlphaHttp("https://updates.example", "RU3FFrIWZI9PxptQRLBjNViWyB+XSu4eK5SOUHTOzfg=").download(
                            "/v1/enrollments/$enrollmentId/download",
                            request,
                            destination,
                        ) { done, total ->
                            runOnUiThread {
                                ui = ui.copy(
                                    message = "Pobieramy CIEŃ: " +
                                        "${done * 100 / total}% (${done / 1_048_576} z ${total / 1_048_576} MB)",
                                )
                            }
                        }
                        // Both the hash returned by the download and the file length must match
                        // the catalog entry before the archive is parsed.
                        check(hash == entry.sha256 && destination.length() == entry.size) {
                            "Wydanie zmieniło się podczas pobierania. Sprawdź aktualizacje ponownie."
                        }
                        runOnUiThread { ui = ui.copy(message = "Sprawdzamy podpis instalatora…") }
                        // Checks the archive's package and signer through
                        // verifiedCandidateVersion, then compares its version code with the one in
                        // the catalog.
                        val targetVersion = verifiedCandidateVersion(
                            packageManager,
                            destination,
                            "a0ddf70bbef35d6e8168aa10f8a70db907be8adc29742fc7c5bc12a15e9b5c1e",
                        )
                        check(targetVersion == entry.versionCode) {
                            "Wersja APK nie zgadza się z katalogiem aktualizacji."
                        }
                        Triple<File?, String?, Pair<Long, Long>>(destination, hash, targetVersion to installed)
                    } catch (failure: Exception) {
                        // Any failure after the temp file is created deletes it, so a partial or
                        // rejected APK never becomes the candidate.
                        destination.delete()
                        throw failure
                    }
                }
                // Deletes the previous candidate file. When the install is already current,
                // prepared.first is null and candidate becomes null.
                candidate?.delete()
                candidate = prepared.first
                candidateHash = prepared.second
                expectedVersion = prepared.third.first
                val installed = prepared.third.second
                // Picks the message using the version read before the download. For example, with
                // expected 7, installed 0 gives the install message, installed 6 gives the update
                // message, and installed 7 counts as current.
                val current = installed >= expectedVersion
                // ready is true even when current, because the primary action tests current before
                // ready.
                ui = UpdateUi(
                    ready = true,
                    current = current,
                    hasInstalled = installed > 0,
                    message = when {
                        current -> "Masz aktualną wersję Cienia. Możesz go otworzyć."
                        installed > 0 -> "Pobrano CIEŃ $expectedVersion. Instalacja jeszcze nie została potwierdzona. Naciśnij Aktualizuj CIEŃ; numer, PIN i dane pozostaną."
                        else -> "Pobrano CIEŃ $expectedVersion. Naciśnij Zainstaluj CIEŃ i potwierdź instalację w Androidzie."
                    },
                    installedVersion = installed,
                    availableVersion = expectedVersion,
                )
            } catch (caught: CancellationException) {
                // Rethrows coroutine cancellation so it is not shown as a failure and the state
                // stays consistent.
                throw caught
            } catch (failure: Exception) {
                // IO errors and the pinned-key mismatch message get a network description from
                // NetworkFailures. Other errors, such as failed checks, show their own message.
                val text = if (failure is IOException || failure.message == "Niezgodny przypięty klucz HTTPS") {
                    NetworkFailures.describe(failure, "pobranie aktualizacji")
                } else failure.message ?: "Nie udało się sprawdzić aktualizacji. Spróbuj ponownie."
                ui = ui.copy(ready = false, current = false, message = text)
            } finally {
                // busy is cleared in finally, so every path, including cancellation, unblocks the
                // buttons.
                ui = ui.copy(busy = false)
            }
        }
    }

    /**
     * Installs the stored candidate. Without a file, it falls back to a fresh check. Without
     * install permission, it opens the unknown-sources settings and returns, and the sources
     * callback calls it again.
     */
    private fun installCandidate() {
        if (ui.busy || ui.waiting) return
        candidate?.takeIf(File::isFile) ?: return checkUpdate()
        if (!packageManager.canRequestPackageInstalls()) {
            ui = ui.copy(
                waiting = true,
                message = "Android poprosi o zgodę na instalację z testera. Po potwierdzeniu wróć tutaj.",
            )
            runCatching {
                sources.launch(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))
                )
            }.onFailure {
                // Opening the settings failed, so waiting is cleared again; otherwise the primary
                // button would stay hidden.
                ui = ui.copy(waiting = false, message = "Nie udało się otworzyć ustawień instalacji Androida. Spróbuj ponownie.")
            }
            return
        }
        ui = ui.copy(busy = true, message = "Potwierdzamy dostęp i podpis aktualizacji…")
        lifecycleScope.launch {
            try {
                // Repeats the risk check and the server approval on IO before every install, not
                // only at download time.
                val apk = withContext(Dispatchers.IO) {
                    RiskChecks.requireCurrent(this@DownloadActivity)
                    requireApprovedAccess()
                    val prepared = checkNotNull(candidate)
                    // Re-hash the cached file so a copy changed after download is rejected.
                    val actualHash = prepared.inputStream().use { input ->
                        val digest = MessageDigest.getInstance("SHA-256")
                        // Streams the file in 32 KiB chunks. read returns -1 at end of file, which
                        // ends the loop.
                        val buffer = ByteArray(32_768)
                        while (true) {
                            val size = input.read(buffer)
                            if (size < 0) break
                            digest.update(buffer, 0, size)
                        }
                        AlphaCrypto.hex(digest.digest())
                    }
                    // candidateHash comes from the download or from the saved state. A missing
                    // hash never equals a computed one, so the install is refused.
                    check(actualHash == candidateHash) { "Plik instalatora zmienił się. Sprawdź aktualizacje ponownie." }
                    val targetVersion = verifiedCandidateVersion(
                        packageManager,
                        prepared,
                        "a0ddf70bbef35d6e8168aa10f8a70db907be8adc29742fc7c5bc12a15e9b5c1e",
                    )
                    // Rejects an APK whose version differs from the one verified at download, or
                    // is lower than the version installed now.
                    check(targetVersion == expectedVersion && targetVersion >= installedVersion()) {
                        "Odrzucono starszą wersję. Sprawdź aktualizacje ponownie."
                    }
                    prepared
                }
                // Builds a content URI through the packageName.installer FileProvider authority,
                // so the installer can read a file that lives in this app's cacheDir.
                val uri = FileProvider.getUriForFile(this@DownloadActivity, "$packageName.installer", apk)
                ui = ui.copy(
                    waiting = true,
                    message = "Potwierdź aktualizację w oknie Androida. Dane pozostaną zapisane.",
                )
                // EXTRA_RETURN_RESULT asks the installer to report back, which delivers its
                // outcome to the installer callback.
                installer.launch(
                    Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        .putExtra(Intent.EXTRA_RETURN_RESULT, true)
                )
            } catch (caught: CancellationException) {
                throw caught
            } catch (failure: Exception) {
                val text = if (failure is IOException || failure.message == "Niezgodny przypięty klucz HTTPS") {
                    NetworkFailures.describe(failure, "potwierdzenie aktualizacji")
                } else failure.message ?: "Nie udało się otworzyć instalatora Androida. Spróbuj ponownie."
                ui = ui.copy(waiting = false, message = text)
            } finally {
                ui = ui.copy(busy = false)
            }
        }
    }

    /**
     * Opens the app only if a verified expected version exists and the installed copy is at least
     * that version. Otherwise, including on a signer mismatch, it runs the check again.
     */
    private fun openCommunicator() {
        val installed = runCatching { expectedVersion >= 6 && installedVersion() >= expectedVersion }
            .getOrDefault(false)
        if (!installed) return checkUpdate()
        runCatching {
            startActivity(
                Intent()
                    .setClassName("pl.garvefen.communicator", "pl.garvefen.communicator.MainActivity")
                    .putExtra("guided_setup", true)
            )
            // Runs only if startActivity did not throw; on failure the screen stays open with a
            // hint.
            finish()
        }.onFailure {
            ui = ui.copy(message = "Nie udało się otworzyć Cienia. Otwórz aplikację CIEŃ z ekranu telefonu.")
        }
    }
}

/**
 * Renders UpdateUi without state of its own and sends every action back through the two callbacks.
 * The heading, the button label and which buttons appear all come from the busy, ready, current
 * and waiting flags.
 */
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
    // The primary button is hidden while a system screen is pending, so a second permission or
    // installer request cannot be started.
    if (!state.waiting) {
      Button(
        onClick = onPrimary,
        modifier = Modifier.fillMaxWidth(),
        enabled = !state.busy
      ) {
        Text(
          when {
            state.busy -> "Sprawdzam…"
            state.current -> "Otwórz CIEŃ"
            !state.ready -> "Sprawdź ponownie"
            state.hasInstalled -> "Aktualizuj CIEŃ"
            else -> "Zainstaluj CIEŃ"
          }
        )
      }
    }
    // The extra recheck button appears only when a candidate or a current install is shown and no
    // job or system screen is pending.
    if (state.ready && !state.busy && !state.waiting) {
      TextButton(onCheck) { Text("Sprawdź ponownie") }
    }
    Text(
      "Numer, PIN i dane pozostają. Instalację potwierdzasz w oknie Androida.",
      style = MaterialTheme.typography.bodySmall
    )
  }
}

/**
 * Reads the archive's package info with signing certificates and hashes each content signer.
 * InstallerPolicy.verify then decides whether the archive is acceptable. The version code is
 * returned only if verify does not throw, and missing package or signing info throws
 * IllegalStateException.
 */
@Throws(IOException::class, NoSuchAlgorithmException::class)
fun verifiedCandidateVersion(
  pm: PackageManager,
  file: File,
  signer: String
): Long {
  val info = pm.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNING_CERTIFICATES)
    ?: error("Android nie odczytał instalatora. Sprawdź aktualizacje ponownie.")
  val signingInfo = info.signingInfo ?: error("Brak podpisu instalatora.")
  // Hashes every current content signer with AlphaCrypto.hash, so the policy compares digests with
  // the expected signer value.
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
  return info.longVersionCode
}
