package pl.garvefen.tester

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.view.ViewGroup
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.garvefen.alpha.AlphaCrypto
import pl.garvefen.alpha.AlphaHttp
import pl.garvefen.stub.TesterStubRule
import pl.garvefen.tester.network.Backend
import pl.garvefen.tester.security.DeviceKeys

/** ActivationActivity's caller and descriptor checks, and the activation behind its signer gate. */
@RunWith(RobolectricTestRunner::class)
class ActivationTest {
    @get:Rule val stub = TesterStubRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val communicator = "pl.garvefen.communicator"
    private val pinned = "a0ddf70bbef35d6e8168aa10f8a70db907be8adc29742fc7c5bc12a15e9b5c1e"
    private val auth = AlphaCrypto.keyPair()
    private val authPublic = AlphaCrypto.b64(auth.public.encoded)
    private val descriptor = JSONObject().put("package", communicator).put("signer", pinned).put("version", 5)
        .put("authPublic", authPublic).toString()
    private val proof = AlphaCrypto.sign(auth.private, AlphaCrypto.activationBytes(descriptor))

    @Test
    fun onlyTheSignedCommunicatorMayStartIt() {
        val cert = "stand-in communicator certificate".toByteArray()
        installSigned(app, PackageInfo().apply { packageName = communicator; longVersionCode = 5 }, cert)
        assertEquals(AlphaCrypto.hash(cert), packageSigner(app.packageManager, communicator))
        // A plain start, a foreign caller and the stand-in communicator with a valid descriptor and proof.
        for (caller in listOf(null, "com.example.other", communicator)) {
            val controller = Robolectric.buildActivity(ActivationActivity::class.java,
                Intent(app, ActivationActivity::class.java).putExtra("descriptor", descriptor).putExtra("proof", proof))
            caller?.let { shadowOf(controller.get()).setCallingPackage(it) }
            val activity = controller.create().get()
            assertTrue(activity.isFinishing)
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
            assertEquals(0, activity.findViewById<ViewGroup>(android.R.id.content).childCount)
        }
    }

    @Test
    fun proofAndActivationRequestBehindTheGate() {
        assertTrue(AlphaCrypto.verify(authPublic, AlphaCrypto.activationBytes(descriptor), proof))
        assertFalse(AlphaCrypto.verify(authPublic, AlphaCrypto.activationBytes(descriptor.replace("\"version\":5", "\"version\":6")), proof))

        val id = enrolTester(app)
        stub.server.decide(id, true)
        // The request activate() sends past the gate, built as it builds it.
        val alias = app.getSharedPreferences("enrollment", 0).getString("alias", null)!!
        val keys = DeviceKeys()
        val backend = Backend("https://backend.example")
        val challenge = backend.challenge("activate", id, keys.keyId(alias))
        val inner = JSONObject().put("protocol", "cien-tester-v1").put("purpose", "activate").put("enrollmentId", id)
            .put("keyId", keys.keyId(alias)).put("challengeId", challenge.id).put("nonce", challenge.nonce)
            .put("descriptor", descriptor).put("communicatorProof", proof)
        AlphaHttp("https://backend.example", "RU3FFrIWZI9PxptQRLBjNViWyB+XSu4eK5SOUHTOzfg=")
            .post("/v1/enrollments/$id/activate", backend.envelope(inner, alias, keys))
        assertTrue(stub.server.describe(id)!!.getBoolean("activated"))
    }
}
