/*
 * Exercises DownloadActivity in two ways: through the screen, where the tester's pinned signer
 * check refuses every action, and through private steps called by reflection behind that check.
 * open builds the activity, optionally from a saved bundle, and waits until its ui state is no
 * longer busy. Candidate APK checks go through verifiedCandidateVersion with package info supplied
 * by the shadow package manager. The restore test builds a saved bundle by hand and follows the
 * install path through the unknown-sources settings back to the gate.
 */
package pl.garvefen.tester

import android.app.Activity
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Bundle
import android.provider.Settings
import androidx.compose.runtime.MutableState
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.core.content.FileProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers.callInstanceMethod
import org.robolectric.util.ReflectionHelpers.getField
import pl.garvefen.alpha.AlphaCrypto
import pl.garvefen.stub.TesterStubRule

/**
 * In DownloadActivity, each check and install first passes RiskChecks.requireCurrent, which the tester's pinned
 * signer blocks here: the screen shows that refusal; the steps behind it are called directly.
 */
@RunWith(RobolectricTestRunner::class)
class DownloadActivityTest {
    @get:Rule(order = 0) val stub = TesterStubRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val app = RuntimeEnvironment.getApplication()
    private val server get() = stub.server
    /**
     * The refusal text the gate puts on the screen.
     */
    private val refusal = "Niezgodny podpis testera. Dostęp zablokowany; nie kasujemy danych."
    /**
     * These bytes act as the communicator's signing certificate in the installed and archive
     * package info.
     */
    private val communicator = "stand-in communicator certificate".toByteArray()

    /**
     * A saved bundle goes through setup(saved) so that the activity's restore path runs.
     */
    private fun open(saved: Bundle? = null) = Robolectric.buildActivity(DownloadActivity::class.java)
        .run { if (saved == null) setup() else setup(saved) }.get().also { settle { !it.ui.busy } }

    /**
     * Reads the activity's private ui state by reflection on the delegate field behind its ui
     * property.
     */
    private val DownloadActivity.ui get() = getField<MutableState<UpdateUi>>(this, "ui\$delegate").value

    /**
     * Installs the communicator package at [version], signed with the certificate above.
     */
    private fun communicatorInstalled(version: Long) =
        installSigned(app, PackageInfo().apply { packageName = "pl.garvefen.communicator"; longVersionCode = version }, communicator)

    @Test
    fun checkStopsAtTheTestersPinnedSigner() {
        signTester(app)
        enrolTester(app)
        communicatorInstalled(5)
        open()
        compose.onNodeWithText(refusal).assertExists()
        // The installed stand-in's signer is refused too: its version stays unknown.
        compose.onNodeWithText("Zainstalowany CIEŃ: sprawdzanie…").assertExists()
        compose.onNodeWithText("Sprawdź ponownie").assertExists()
        // Neither a download nor the release list was requested from the server.
        assertFalse(server.requests.any { it.endsWith("/download") || it == "GET /v1/releases" })
    }

    @Test
    fun behindTheGateAccessNeedsTheServersApproval() {
        val id = enrolTester(app)
        val screen = open()
        // Until the server approves the enrollment, the access step throws.
        assertThrows(IllegalStateException::class.java) { callInstanceMethod<Unit>(screen, "requireApprovedAccess") }
        server.decide(id, true)
        callInstanceMethod<Unit>(screen, "requireApprovedAccess")
    }

    @Test
    fun candidateVersionNeedsTheSignerPassedInAndACurrentVersion() {
        // The file's content is not read for package info; the shadow package manager answers for
        // its path.
        val file = File(app.cacheDir, "cien-2.apk").apply { writeBytes(ByteArray(10)) }
        fun archive(pkg: String, version: Long, vararg certs: ByteArray) = shadowOf(app.packageManager).setPackageArchiveInfo(file.path,
            PackageInfo().apply {
                packageName = pkg; longVersionCode = version
                signingInfo = SigningInfo().also { shadowOf(it).setSignatures(certs.map(::Signature).toTypedArray()) }
            })
        archive("pl.garvefen.communicator", 7, communicator)
        // The candidate's version comes back when its single signer hashes to the hash passed in.
        assertEquals(7L, verifiedCandidateVersion(app.packageManager, file, AlphaCrypto.hash(communicator)))
        // The maker's pinned signer refuses the stand-in, as it does in the app.
        assertThrows(IllegalStateException::class.java) {
            verifiedCandidateVersion(app.packageManager, file, "a0ddf70bbef35d6e8168aa10f8a70db907be8adc29742fc7c5bc12a15e9b5c1e")
        }
        // Three archives that are each refused: a lower version, the tester's own package, and a
        // second signer beside the expected one.
        for (refused in listOf({ archive("pl.garvefen.communicator", 5, communicator) }, { archive("pl.garvefen.tester", 7, communicator) },
            { archive("pl.garvefen.communicator", 7, communicator, TESTER_CERT) })) {
            refused()
            assertThrows(IllegalStateException::class.java) { verifiedCandidateVersion(app.packageManager, file, AlphaCrypto.hash(communicator)) }
        }
    }

    @Test
    fun restoredCandidateAsksForUnknownSourcesThenInstallStopsAtTheGate() {
        // The candidate is placed in the cache's installer folder, which the FileProvider
        // authority serves.
        val apk = app.cacheDir.resolve("installer").apply { mkdirs() }.resolve("cien-3.apk").apply { writeBytes(ByteArray(10)) }
        assertEquals("content://pl.garvefen.tester.installer/installer/cien-3.apk",
            FileProvider.getUriForFile(app, "pl.garvefen.tester.installer", apk).toString())
        signTester(app)
        enrolTester(app)
        communicatorInstalled(7)
        // A bundle of the kind the activity restores: the expected version, the hash of the file's
        // bytes and the file's name.
        fun saved(name: String) = Bundle().apply {
            putLong("expectedVersion", 7); putString("candidateHash", AlphaCrypto.hash(apk.readBytes())); putString("candidateName", name)
        }
        // A name that leaves the installer folder is not restored.
        assertNull(getField<File?>(open(saved("../installer/cien-3.apk")), "candidate"))
        val screen = open(saved("cien-3.apk"))
        // A valid name restores both the file and its expected version.
        assertEquals(apk to 7L, getField<File?>(screen, "candidate") to getField<Long>(screen, "expectedVersion"))
        // The installed signer is checked again before opening: the communicator is not opened.
        callInstanceMethod<Unit>(screen, "openCommunicator")
        settle { !screen.ui.busy }
        assertNull(shadowOf(screen).nextStartedActivity)

        // Without install permission, the install step opens the unknown-sources settings for the
        // tester and waits.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        callInstanceMethod<Unit>(screen, "installCandidate")
        val sources = shadowOf(screen).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to "package:pl.garvefen.tester", sources.action to sources.dataString)
        assertTrue(screen.ui.waiting)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Permission is granted and the result comes back; the install then stops at the gate,
        // clears waiting and starts nothing.
        shadowOf(screen).receiveResult(sources, Activity.RESULT_OK, null)
        settle { !screen.ui.busy }
        assertEquals(refusal to false, screen.ui.message to screen.ui.waiting)
        assertNull(shadowOf(screen).nextStartedActivity)
    }
}
