/*
 * Runs an activation screen that another app starts for a result, and returns RESULT_OK with an
 * "activated" extra only after a backend call succeeds. onCreate first checks the caller's
 * package, signer and version and a signed descriptor, cancelling and finishing on any failure. It
 * then shows a Compose screen. prepareAndActivate runs the view model's phone check and waits for
 * it to settle. On APPROVED it calls activate, which reads the stored enrollment, fetches a
 * challenge and posts a signed envelope. descriptor and proof are set in onCreate and read later
 * in activate, while busy and message drive the UI.
 */
package pl.garvefen.tester

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import org.json.JSONObject
import pl.garvefen.alpha.AlphaCrypto
import pl.garvefen.alpha.AlphaHttp
import pl.garvefen.tester.core.Stage
import pl.garvefen.tester.diagnostics.RiskChecks
import pl.garvefen.tester.network.Backend
import pl.garvefen.tester.security.DeviceKeys

class ActivationActivity : ComponentActivity() {
    /**
     * Created lazily on first access and scoped to this activity through ViewModelProvider, so the
     * same instance survives recreation.
     */
    val model: TesterViewModel by lazy { ViewModelProvider(this)[TesterViewModel::class.java] }
    /**
     * Assigned only when every check in onCreate passes; otherwise the activity finishes before
     * any UI exists, so activate cannot run without them.
     */
    private lateinit var descriptor: String
    private lateinit var proof: String
    /**
     * Shown only while busy is false; while busy the screen shows the view model's progress
     * message instead, and both buttons are disabled.
     */
    var message by mutableStateOf("")
        private set
    var busy by mutableStateOf(false)
        private set

    @SuppressLint("NewApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE blocks screenshots and screen recording of this window.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Only the signed communicator may start activation, with a descriptor it has signed
        try {
            // callingPackage is non-null only when the activity was started for a result, so a
            // plain startActivity fails this check.
            check(callingPackage == COMMUNICATOR)
            check(packageSigner(packageManager, callingPackage!!) == COMMUNICATOR_SIGNER)
            descriptor = checkNotNull(intent.getStringExtra("descriptor"))
            proof = checkNotNull(intent.getStringExtra("proof"))
            // Caps the input sizes before any JSON parsing or signature work is done.
            check(descriptor.length <= 4096 && proof.length <= 256)
            val descriptorJson = JSONObject(descriptor)
            // The descriptor must name the same package and signer that were just verified, and
            // its version must equal the installed caller's longVersionCode, so a descriptor
            // signed for a different build is rejected.
            check(descriptorJson.getString("package") == callingPackage && descriptorJson.getString("signer") == COMMUNICATOR_SIGNER)
            @Suppress("DEPRECATION")
            check(descriptorJson.getLong("version") == packageManager.getPackageInfo(callingPackage!!, 0).longVersionCode)
            check(AlphaCrypto.verify(descriptorJson.getString("authPublic"), AlphaCrypto.activationBytes(descriptor), proof))
        } catch (_: Exception) {
            // Reached for a failed check, a missing extra or a JSONException from a missing field
            // alike.
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                Surface(Modifier.fillMaxSize()) {
                    Column(Modifier.safeDrawingPadding().padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        // The button hands prepareAndActivate to this request as the action to
                        // run.
                        val requestConsent = rememberTesterConsentRequest()
                        Text("Kończymy przygotowanie", style = MaterialTheme.typography.headlineMedium)
                        Text("Sprawdzimy dostęp i wrócimy do Cienia. Zachowasz swój numer oraz PIN.")
                        Text("Tylko sztuczne dane. Autorskie szyfrowanie jest eksperymentalne.")
                        val state by model.state.collectAsState()
                        Text(if (busy) state.message else message)
                        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                        // Enrollment help appears only while the stage is WAITING_ADMIN and an
                        // enrollment id is known.
                        if (state.stage == Stage.WAITING_ADMIN) state.enrollmentId?.let { EnrollmentHelp(it) }
                        Button({ requestConsent { prepareAndActivate() } }, enabled = !busy) { Text("Gotowe, wróć") }
                        TextButton({ setResult(Activity.RESULT_CANCELED); finish() }, enabled = !busy) { Text("Anuluj") }
                    }
                }
            }
        }
        // Starts automatically only on first creation and only when consent was already recorded,
        // so recreation after rotation does not start a second run.
        if (savedInstanceState == null && TesterConsent.granted(this)) prepareAndActivate()
    }

    fun prepareAndActivate() {
        // Guards against a button press and the automatic start both launching a run.
        if (busy) return
        busy = true
        lifecycleScope.launch {
            model.checkPhone()
            val result = model.state.first { !it.busy }
            // Only APPROVED continues; any other stage shows the view model's message and
            // re-enables the buttons.
            if (result.stage == Stage.APPROVED) activate() else { message = result.message; busy = false }
        }
    }

    private fun activate() {
        busy = true
        lifecycleScope.launch {
            // Preference reads and network calls run on IO. runCatching turns any thrown exception
            // into a failure, and its message is later shown to the user.
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    RiskChecks.requireCurrent(this@ActivationActivity)
                    val preferences = getSharedPreferences("enrollment", MODE_PRIVATE)
                    // A stored renewPacket blocks activation until that renewal is finished.
                    check(!preferences.contains("renewPacket")) { "Najpierw dokończ odnowienie w testerze" }
                    val id = preferences.getString("id", null) ?: error("Najpierw sprawdź telefon")
                    val alias = checkNotNull(preferences.getString("alias", null))
                    val keys = DeviceKeys()
                    val backend = Backend(BACKEND_URL)
                    // The challenge is requested for the "activate" purpose, this enrollment and
                    // this key, and its id and nonce go into the inner payload.
                    val challenge = backend.challenge("activate", id, keys.keyId(alias))
                    val inner = JSONObject()
                        .put("protocol", "cien-tester-v1")
                        .put("purpose", "activate")
                        .put("enrollmentId", id)
                        .put("keyId", keys.keyId(alias))
                        .put("challengeId", challenge.id)
                        .put("nonce", challenge.nonce)
                        .put("descriptor", descriptor)
                        .put("communicatorProof", proof)
                    // The inner JSON is wrapped by backend.envelope using the device key under
                    // alias, then posted with AlphaHttp, which is given both BACKEND_URL and
                    // BACKEND_PIN.
                    AlphaHttp(BACKEND_URL, BACKEND_PIN).post("/v1/enrollments/$id/activate", backend.envelope(inner, alias, keys))
                }
            }
            // Cleared before the result is handled, so the buttons are usable again after a
            // failure.
            busy = false
            result.onSuccess {
                setResult(Activity.RESULT_OK, Intent().putExtra("activated", true))
                finish()
            }.onFailure { message = it.message ?: "Aktywacja odrzucona. Sprawdź telefon w testerze." }
        }
    }

    /**
     * The expected caller package and the signer value compared in onCreate, plus the backend
     * address and pin used by activate.
     */
    private companion object {
        const val COMMUNICATOR = "pl.garvefen.communicator"
        const val COMMUNICATOR_SIGNER = "a0ddf70bbef35d6e8168aa10f8a70db907be8adc29742fc7c5bc12a15e9b5c1e"
        const val BACKEND_URL = "https://backend.example"
        const val BACKEND_PIN = "RU3FFrIWZI9PxptQRLBjNViWyB+XSu4eK5SOUHTOzfg="
    }
}
