// Test support for the stand-ins: starts the tester server stand-in, installs the device's Keystore
// stand-in, points every backend endpoint of the app at the server (BackendRoutes, with its pin),
// trusts its certificate and puts the device in a passing state; TesterStubRule does the same
// around each test. Why: tests and the start command run the real app against these stand-ins.
package pl.garvefen.stub

import android.app.KeyguardManager
import android.content.Context
import android.os.Build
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
        BackendRoutes.resolve = null
        server.close()
        StubDevice.reset()
    }

    companion object {
        /** Starts everything; call after the Robolectric application exists and before the app's first request. */
        fun start(context: Context = RuntimeEnvironment.getApplication()): TesterStub {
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
