/*
 * Tests UpdateActivity for its two targets, and UpdateInstaller's building of an install intent,
 * against releases published on the stub server. The communicator target hands off to the tester's
 * download screen. The tester target downloads its own archive with progress, then refuses it at
 * verification and leaves the updates cache empty. A release that is not newer than the installed
 * or last seen version is refused before any download.
 */
package pl.garvefen.updates

import android.content.Intent
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pl.garvefen.alpha.AlphaCrypto
import pl.garvefen.stub.TesterStubRule
import pl.garvefen.tester.settle

/** UpdateActivity for both targets; UpdateInstaller behind the archive's signer gate. */
@RunWith(RobolectricTestRunner::class)
class UpdateActivityTest {
    @get:Rule val stub = TesterStubRule()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Creates and fully sets up the activity with the given target extra; a null target makes it
     * finish at once.
     */
    private fun open(target: String?) = Robolectric.buildActivity(UpdateActivity::class.java,
        Intent().putExtra("target", target)).setup().get()

    // Robolectric keeps this grant from one test to the next.
    @After fun withdraw() = shadowOf(app.packageManager).setCanRequestPackageInstalls(false)

    /**
     * Starts an update and pumps the main looper until the activity is no longer busy.
     */
    private fun UpdateActivity.update() = begin().also { settle { !busy } }

    /**
     * Publishes a tester release at the given version with bytes counting upward, plus a
     * communicator release that is always at version 9.
     */
    private fun publish(version: Long, size: Int = 100) {
        stub.server.publish("pl.garvefen.tester", version, "v$version", ByteArray(size) { it.toByte() })
        stub.server.publish("pl.garvefen.communicator", 9, "v9", ByteArray(100))
    }

    @Test
    fun communicatorTargetOpensTheDownloadScreen() {
        assertTrue(open(null).isFinishing)
        val screen = open("pl.garvefen.communicator")
        screen.begin()
        assertEquals("pl.garvefen.tester.DownloadActivity", shadowOf(screen).nextStartedActivity.component?.className)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun testerDownloadsWithProgressThenTheArchiveIsRefused() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        publish(25, 200_000)
        val screen = open("pl.garvefen.tester")
        // The whole 200000-byte archive is fetched, as the 100 percent shows, and is then refused.
        screen.update()
        assertTrue(stub.server.requests.contains("GET /install/tester.apk"))
        assertEquals(100, screen.percent)
        assertTrue(screen.note.startsWith("Nie udało się pobrać lub zweryfikować aktualizacji."))
        // The refused archive does not stay in the updates cache directory.
        assertEquals(emptyList<String>(), screen.cacheDir.resolve("updates").list()!!.toList())
    }

    @Test
    fun currentOrRolledBackReleaseIsNotDownloaded() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Version 24 is what the tester reports as installed, so this release is already current.
        publish(24)
        val screen = open("pl.garvefen.tester")
        screen.update()
        assertEquals("Ta aplikacja jest już aktualna.", screen.note)
        // With 30 recorded as the last seen version, the published 29 is refused without the
        // archive ever being requested.
        UpdateChecks.preferences(app).edit().putLong("seen-pl.garvefen.tester", 30).commit()
        publish(29)
        screen.update()
        assertTrue(screen.note.startsWith("Nie udało się pobrać"))
        assertFalse(stub.server.requests.contains("GET /install/tester.apk"))
    }

    @Test
    fun installerSharesTheWholeCheckedFileThroughTheUpdatesAuthority() {
        val file = app.cacheDir.resolve("updates").apply { mkdirs() }.resolve("tester-1.apk").apply { writeBytes(ByteArray(5_000) { 7 }) }
        // prepare compares the file's hash with the expected one before sharing the file.
        val intent = UpdateInstaller.prepare(app, file, AlphaCrypto.hash(file.readBytes()))
        // The file is shared as a content URI under the updates authority, with read permission
        // granted and the same URI in the clip data.
        assertEquals(Intent.ACTION_VIEW to "content://pl.garvefen.tester.updates/updates/tester-1.apk", intent.action to intent.dataString)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals(intent.data, intent.clipData!!.getItemAt(0).uri)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // A wrong expected hash throws IllegalStateException. A file outside the updates cache
        // directory throws IllegalArgumentException even when its hash is correct.
        assertThrows(IllegalStateException::class.java) { UpdateInstaller.prepare(app, file, "0".repeat(64)) }
        val outside = File(app.filesDir, "tester-2.apk").apply { writeBytes(ByteArray(10)) }
        assertThrows(IllegalArgumentException::class.java) { UpdateInstaller.prepare(app, outside, AlphaCrypto.hash(outside.readBytes())) }
    }
}
