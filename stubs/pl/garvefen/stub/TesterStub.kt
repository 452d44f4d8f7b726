// Test support for the stand-ins: starts the tester server stand-in, installs the device's Keystore
// stand-in, points every backend endpoint of the app at the server (BackendRoutes, with its pin),
// trusts its certificate and puts the device in a passing state; TesterStubRule does the same
// around each test. Why: tests and the start command run the real app against these stand-ins.
package pl.garvefen.stub

import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import androidx.lifecycle.ViewModelProvider
import androidx.work.impl.WorkManagerImpl
import java.io.Closeable
import java.time.LocalDate
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import pl.garvefen.alpha.BackendEndpoint
import pl.garvefen.alpha.BackendRoutes

class TesterStub private constructor(val server: TesterServer, private val context: Context) : Closeable {

    /** The device's screen lock (KeyguardManager.isDeviceSecure). */
    fun screenLock(secure: Boolean) {
        shadowOf(context.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(secure)
    }

    /** The device's security patch date (Build.VERSION.SECURITY_PATCH), also what new attestations report. */
    fun securityPatch(date: LocalDate) {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SECURITY_PATCH", date.toString())
    }

    override fun close() {
        // Work still running after the test (WorkManager's) meets the closed loopback port, not the
        // app's real hosts.
        val closed = BackendEndpoint(server.url, server.pin)
        BackendRoutes.resolve = { closed }
        server.close()
        StubDevice.reset()
        forgetWorkManager()
    }

    companion object {
        /** Forgets the WorkManager instance unless it belongs to [current]'s application. */
        private fun forgetWorkManager(current: Context? = null) {
            val instance = WorkManagerImpl.getInstance() ?: return
            if (current != null && instance.applicationContext === current.applicationContext) return
            listOf("sDefaultInstance", "sDelegatedInstance").forEach { ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, it, null) }
        }

        /** Starts everything; call after the Robolectric application exists and before the app's first request. */
        fun start(context: Context = RuntimeEnvironment.getApplication()): TesterStub {
            // androidx keeps the first Application it saw in a static factory, which Robolectric
            // does not reset between tests: later tests' view models would get a stale one.
            ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
            // WorkManager keeps its instance (an Application's context and database) in the same
            // way: one left by an earlier test is cleared, and the next use starts one for this test.
            forgetWorkManager(context)
            StubTls.trustJvm()
            StubDevice.install()
            val server = TesterServer().start()
            server.trustAttestationRoot(StubDevice.attestationRoot)
            // Every endpoint the app names (tester, backend, updates, relay) goes to this server.
            BackendRoutes.resolve = { BackendEndpoint(server.url, server.pin) }
            BackendRoutes.failed = null
            return TesterStub(server, context).apply {
                securityPatch(LocalDate.now().minusDays(20))
                ReflectionHelpers.setStaticField(Build::class.java, "TAGS", "release-keys")
                screenLock(true)
            }
        }
    }
}

/** Starts [TesterStub] before each test and closes it after; order it before an activity rule. */
class TesterStubRule : ExternalResource() {
    lateinit var stub: TesterStub
        private set
    val server: TesterServer get() = stub.server

    override fun before() { stub = TesterStub.start() }

    override fun after() = stub.close()
}
