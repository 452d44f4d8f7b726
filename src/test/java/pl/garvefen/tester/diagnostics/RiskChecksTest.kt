/*
 * Tests RiskInspector against what the Robolectric shadows install, RiskChecks.run with its upload
 * and signer gate, and the WorkManager scheduling that onResume and schedule perform. Every test
 * shares the application and the RiskChecks preferences. The shared support helpers set up
 * consent, enrolment and the tester's certificate. The expected refusal text is held once in
 * blocked and compared both as a run's message and as an exception message.
 */
package pl.garvefen.tester.diagnostics

import android.Manifest
import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.garvefen.alpha.AlphaCrypto
import pl.garvefen.stub.TesterStubRule
import pl.garvefen.tester.TESTER_CERT
import pl.garvefen.tester.TesterConsent
import pl.garvefen.tester.enrolTester
import pl.garvefen.tester.installSigned
import pl.garvefen.tester.settle
import pl.garvefen.tester.signTester

/** RiskInspector on what the shadows install, RiskChecks.run and its gate, schedule, onResume and RiskWorker. */
@RunWith(RobolectricTestRunner::class)
class RiskChecksTest {
    @get:Rule val stub = TesterStubRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs get() = app.getSharedPreferences(RiskChecks.PREFS, 0)
    private val blocked = "Niezgodny podpis testera. Dostęp zablokowany; nie kasujemy danych."

    /**
     * Registers one enabled accessibility service, com.example.reader with capabilities 1. This
     * makes the accessibility reading a SIGNAL whose value reads "package/class; capabilities=1".
     */
    private fun enableReader() = shadowOf(app.getSystemService(AccessibilityManager::class.java)).setEnabledAccessibilityServiceList(
        listOf(AccessibilityServiceInfo().apply {
            resolveInfo = ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "com.example.reader"; name = "com.example.reader.Reader" } }
            capabilities = 1
        }),
    )

    @Test
    fun inspectorReadsWhatThePhoneHolds() {
        // Before signing and package visibility are set up, the packages reading is only PARTIAL.
        assertEquals(RiskState.PARTIAL, RiskInspector(app).inspect().checks.single { it.id == "packages" }.state)
        // signTester also grants QUERY_ALL_PACKAGES, after which the packages reading below is
        // NOT_OBSERVED.
        signTester(app)
        val recorderCert = "stand-in recorder certificate".toByteArray()
        // The recorder requests two permissions, but only RECORD_AUDIO carries the granted flag,
        // so its report entry names only that one.
        installSigned(app, PackageInfo().apply {
            packageName = "com.example.recorder"
            longVersionCode = 7
            requestedPermissions = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
            requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED, 0)
        }, recorderCert)
        // Gives the recorder an installer, which adds the final "Instalator" line to its entry.
        shadowOf(app.packageManager).setInstallSourceInfo("com.example.recorder", "com.android.vending", "com.android.vending")
        enableReader()
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(ComponentName("com.example.mdm", "com.example.mdm.Admin"))
        // ADB turned on in global settings makes the adb reading a SIGNAL, while developer and
        // logs stay UNAVAILABLE under these shadows.
        Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, 1)

        val report = RiskInspector(app).inspect()
        val checks = report.checks.associateBy { it.id }
        // Fixes both the order of the readings and each state. accessibility, administrators and
        // adb come from the setup above, and integrity is a SIGNAL because the hash of TESTER_CERT
        // is not the pinned digest.
        assertEquals(
            "accessibility SIGNAL, administrators SIGNAL, adb SIGNAL, developer UNAVAILABLE, vpn NOT_OBSERVED, " +
                "integrity SIGNAL, packages NOT_OBSERVED, logs UNAVAILABLE",
            report.checks.joinToString { "${it.id} ${it.state}" },
        )
        assertEquals(listOf("com.example.reader/com.example.reader.Reader; capabilities=1"), checks.getValue("accessibility").values)
        assertEquals(listOf("com.example.mdm/com.example.mdm.Admin"), checks.getValue("administrators").values)
        // The integrity value is AlphaCrypto.hash of the signing certificate bytes, the same hash
        // shown in each package entry.
        assertEquals(listOf(AlphaCrypto.hash(TESTER_CERT)), checks.getValue("integrity").values)
        // The report is complete because every required reading was taken, and blocked because of
        // the integrity signal.
        assertTrue(report.complete && report.blocked)
        assertEquals(
            "com.example.recorder · wersja 7\nSHA-256 podpisu: ${AlphaCrypto.hash(recorderCert)}\n" +
                "Przyznane wybrane uprawnienia: android.permission.RECORD_AUDIO\nInstalator: com.android.vending",
            report.packages.single { it.startsWith("com.example.recorder") },
        )
    }

    @Test
    fun runUploadsTheChangesAndTheSignerGateRefusesThem() {
        signTester(app)
        val id = enrolTester(app)
        val earlier = RiskInspector(app).inspect()
        // Stores the enrolment and a baseline taken before the reader is enabled, so the run's
        // only change is accessibility.
        prefs.edit().putString("enrollment", id).putString("baseline", JSONObject(earlier.baseline).toString()).commit()
        enableReader()

        val outcome = RiskChecks.run(app, false)
        assertEquals(listOf("accessibility"), outcome.changes)
        // uploaded is false and the message is the blocked text, even though the server did
        // receive the report checked below.
        assertEquals(false to blocked, outcome.uploaded to outcome.message)
        val sent = stub.server.describe(id)!!.getJSONObject("report")
        assertEquals("[\"accessibility\"]", sent.getJSONArray("changes").toString())
        // The signals are the readings in SIGNAL state: accessibility from the reader and
        // integrity from the signer.
        assertEquals("[\"accessibility\",\"integrity\"]", sent.getJSONArray("signals").toString())
        assertTrue(sent.getBoolean("complete") && sent.getBoolean("blocked"))
        // Nothing counts: no completion is kept, so the check stays due.
        assertFalse(prefs.contains("completedWall"))
        // status puts the periodic-check reminder in front of the blocked text.
        assertEquals("Kontrola okresowa wymagana (aplikacje, podpis i aktywne usługi). $blocked", RiskChecks.status(app))
        assertEquals(blocked, assertThrows(IllegalStateException::class.java) { RiskChecks.requireCurrent(app) }.message)
        // markReviewed refuses an outcome whose upload did not count.
        assertThrows(IllegalStateException::class.java) { RiskChecks.markReviewed(app, outcome) }
    }

    @Test
    fun scheduleOnResumeAndTheWorker() {
        val work = WorkManager.getInstance(app)
        // Blocks on the future and returns the WorkInfo list for one unique work name.
        fun infos(name: String) = work.getWorkInfosForUniqueWork(name).get()
        // Without consent, onResume enqueues nothing under either name.
        RiskChecks.onResume(app)
        assertEquals(emptyList<WorkInfo>(), infos(RiskChecks.PERIODIC) + infos(RiskChecks.IMMEDIATE))
        TesterConsent.grant(app)
        RiskChecks.onResume(app)
        // The periodic work's id is kept to show that a later schedule call leaves that work in
        // place instead of replacing it.
        val periodic = infos(RiskChecks.PERIODIC).single().id
        // Nothing is enrolled yet: the worker has nothing to do.
        settle { infos(RiskChecks.IMMEDIATE).single().state == WorkInfo.State.SUCCEEDED }
        RiskChecks.schedule(app)
        assertEquals(periodic, infos(RiskChecks.PERIODIC).single().id)

        enrolTester(app)
        // Once enrolled, the immediate worker has a report to send, but the signer gate refuses
        // it. The worker therefore retries, and after one attempt it is back to ENQUEUED.
        RiskChecks.onResume(app)
        // The tester's own signer is not confirmed here, so no upload counts and the worker retries.
        settle { infos(RiskChecks.IMMEDIATE).single().let { it.runAttemptCount == 1 && it.state == WorkInfo.State.ENQUEUED } }
    }
}
