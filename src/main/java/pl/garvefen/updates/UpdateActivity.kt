/*
 * Updates a companion tester package from a dark Compose screen whose text, progress bar and
 * button read the percent, busy and note state fields. An unknown target finishes the activity at
 * once; the communicator target hands off to the tester app, and any other target checks the
 * install-sources permission first. Then download fetches the tester release on the IO dispatcher,
 * checks digest, size and signatures in verify, and passes the prepared intent to the installer
 * launcher. The busy flag stops a second download while one is running.
 */
package pl.garvefen.updates

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.garvefen.alpha.AlphaCrypto
import pl.garvefen.alpha.AppRelease

class UpdateActivity : ComponentActivity() {
    /**
     * Empty when the intent has no "target" extra, which onCreate then rejects unless the empty
     * string is listed in AppRelease.packages.
     */
    private var target = ""
    /**
     * Null hides the progress bar; it stays null until the first download progress callback.
     */
    var percent by mutableStateOf<Int?>(null)
    var busy by mutableStateOf(false)
        private set
    var note by mutableStateOf("Sprawdź aktualizację i potwierdź instalację w Androidzie. Numer, PIN i dane pozostaną.")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE blocks screenshots and display on non-secure screens.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        target = intent.getStringExtra("target").orEmpty()
        // Returning before setContent means a rejected target never draws anything.
        if (target !in AppRelease.packages) { finish(); return }
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                Surface {
                    Column {
                        Text(note)
                        // Maps 0..100 onto the indicator's 0..1 range, e.g. 42 becomes 0.42.
                        percent?.let { value -> LinearProgressIndicator(progress = { value / 100f }) }
                        Button(onClick = { begin() }, enabled = !busy) {
                            Text(if (busy) "Pobieranie…" else "Sprawdź i zaktualizuj")
                        }
                    }
                }
            }
        }
    }

    fun begin() {
        // For this target the update is left to the tester app: DownloadActivity is tried first,
        // then MainActivity, and only if both fail does the note tell the user to open it by hand.
        if (target == "pl.garvefen.communicator") {
            try {
                startActivity(Intent().setClassName("pl.garvefen.tester", "pl.garvefen.tester.DownloadActivity"))
                finish()
            } catch (e: Exception) {
                runCatching {
                    startActivity(Intent().setClassName("pl.garvefen.tester", "pl.garvefen.tester.MainActivity"))
                    finish()
                }.onFailure {
                    note = "Otwórz tester i wybierz Dalej, aby pobrać aktualizację Cienia."
                }
            }
            return
        }
        // Without install-source permission the system Settings screen opens, and its result comes
        // back through sourcePermission.
        if (packageManager.canRequestPackageInstalls()) download() else {
            note = "Android poprosi o zgodę na instalowanie aplikacji z tego źródła."
            runCatching { sourcePermission.launch(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))) }
                .onFailure { note = "Nie można otworzyć zgody Androida. Spróbuj ponownie." }
        }
    }

    /**
     * Registered as a field initializer so registration happens before the activity starts, which
     * the Activity Result API requires.
     */
    private val sourcePermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // The result code is ignored; only the permission state is checked again.
        if (packageManager.canRequestPackageInstalls()) download() else note = "Nie udzielono zgody na instalację z tej aplikacji. Możesz spróbować ponownie."
    }

    private val installer = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        note = "Sprawdź wynik instalacji. Możesz wrócić do aplikacji."
        // Runs whatever the installer result code was, so a cancelled install also triggers a
        // recheck.
        UpdateChecks.checkSoon(this)
    }

    private fun download() {
        // The guard runs on the main thread, so two clicks cannot both pass it.
        if (busy) return
        busy = true
        percent = null
        note = "Sprawdzamy bieżącą wersję na serwerze…"
        lifecycleScope.launch {
            var transferred: File? = null
            try {
                val prepared = withContext(Dispatchers.IO) {
                    // single throws when the catalog has zero or several tester entries, and the
                    // generic catch reports it.
                    val release = UpdateChecks.catalog(this@UpdateActivity).single { it.packageName == "pl.garvefen.tester" }
                    val installed = UpdateChecks.installed(this@UpdateActivity, release.packageName)
                    // Rejects metadata older than the stored "seen-" version code; with no stored
                    // value the default 0 lets any release pass.
                    check(release.versionCode >= UpdateChecks.preferences(this@UpdateActivity).getLong("seen-${release.packageName}", 0L)) {
                        "Odrzucono starsze metadane aktualizacji."
                    }
                    // A null result means nothing to install, e.g. installed 12 and release 12.
                    if (installed >= release.versionCode) null else {
                        // Downloads go to the app's private cache; leftovers older than a day are removed.
                        val cacheDirectory = cacheDir.resolve("updates").apply {
                            mkdirs()
                            listFiles()?.filter {
                                // 24 × 3,600,000 ms = 86,400,000 ms, one day; only files with the
                                // tester- prefix are removed.
                                it.name.startsWith("tester-") && System.currentTimeMillis() - it.lastModified() > 24L * 3_600_000
                            }?.forEach(File::delete)
                        }
                        // Kept in transferred so both catch blocks can delete a partial or
                        // rejected file.
                        val destination = File.createTempFile("tester-", ".apk", cacheDirectory).also { transferred = it }
                        val digest = UpdateChecks.client(this@UpdateActivity).downloadTester(destination) { read, total ->
                            runOnUiThread { percent = ((read * 100) / total).toInt(); note = "Pobieramy aktualizację testera…" }
                        }
                        check(digest == release.sha256 && destination.length() == release.size) { "Wydanie zmieniło się podczas pobierania. Spróbuj ponownie." }
                        verify(destination, release)
                        UpdateInstaller.prepare(this@UpdateActivity, destination, release.sha256)
                    }
                }
                if (prepared != null) { note = "Potwierdź aktualizację w oknie Androida."; installer.launch(prepared) } else { note = "Ta aplikacja jest już aktualna."; UpdateChecks.checkSoon(this@UpdateActivity) }
            } catch (e: CancellationException) {
                transferred?.delete()
                throw e
            } catch (e: Exception) {
                transferred?.delete()
                note = "Nie udało się pobrać lub zweryfikować aktualizacji. Dane pozostają. Spróbuj ponownie przy działającym połączeniu."
            } finally { busy = false }
        }
    }

    /**
     * Requires the archive to be the tester at exactly the release version code, signed by exactly
     * one certificate whose hash equals the stored "signer" value. If the tester is already
     * installed, its signer must match too and the version must go up.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun verify(file: File, release: AppRelease) {
        // Throws IllegalStateException when no signer has been stored, so no update can pass.
        val saved = checkNotNull(UpdateChecks.preferences(this).getString("signer", null))
        val candidate = checkNotNull(packageManager.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNING_CERTIFICATES))
        val signers = checkNotNull(candidate.signingInfo).apkContentsSigners
            .map { AlphaCrypto.hash(it.toByteArray()) }
        // List equality also rejects archives with more than one signer.
        check(candidate.packageName == "pl.garvefen.tester" && candidate.longVersionCode == release.versionCode && signers == listOf(saved)) {
            "Check failed."
        }
        // A missing package gives null, which skips the installed-copy check.
        val previous = try {
            packageManager.getPackageInfo(candidate.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
        if (previous != null) {
            val previousSigners = checkNotNull(previous.signingInfo).apkContentsSigners
                .map { AlphaCrypto.hash(it.toByteArray()) }
            // The strict > rejects reinstalling the same version code.
            check(previousSigners == listOf(saved) && candidate.longVersionCode > previous.longVersionCode) { "Check failed." }
        }
    }
}
