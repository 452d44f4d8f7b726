// Stand-in for the system's device-credential prompt (BiometricPrompt with DEVICE_CREDENTIAL): a
// Robolectric shadow that a test confirms or cancels. Why: no lock screen runs under Robolectric.
// It builds on Robolectric's own ShadowBiometricPrompt (which records the pending session) and adds
// what a device does for a credential-only prompt: without a secure screen lock the prompt fails
// at once with BIOMETRIC_ERROR_NO_DEVICE_CREDENTIAL, and biometrics are never offered.
// Enable with @Config(shadows = [ShadowDeviceCredentialPrompt::class]).
package pl.garvefen.stub

import android.app.KeyguardManager
import android.hardware.biometrics.BiometricManager.Authenticators
import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import java.util.concurrent.Executor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBiometricPrompt

@Implements(BiometricPrompt::class, minSdk = 30, isInAndroidSdk = false)
class ShadowDeviceCredentialPrompt : ShadowBiometricPrompt() {
    @RealObject private lateinit var prompt: BiometricPrompt

    @Implementation
    override fun authenticate(cancel: CancellationSignal, executor: Executor, callback: BiometricPrompt.AuthenticationCallback) {
        check(prompt.allowedAuthenticators == Authenticators.DEVICE_CREDENTIAL) {
            "This device stand-in has only a screen lock: allow DEVICE_CREDENTIAL alone"
        }
        val keyguard = RuntimeEnvironment.getApplication().getSystemService(KeyguardManager::class.java)
        if (!keyguard.isDeviceSecure) {
            executor.execute {
                callback.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_NO_DEVICE_CREDENTIAL, "Nie ustawiono blokady ekranu.")
            }
            return
        }
        super.authenticate(cancel, executor, callback)
    }

    companion object {
        /** The prompt waiting for the user, or null. */
        fun pending(): BiometricPrompt? = ShadowBiometricPrompt.getCurrentPrompt()

        /** The user confirms with the screen lock; the callback runs on the app's executor. */
        fun confirm() = ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()

        /** The user backs out of the lock screen. */
        fun cancel() = ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Anulowano.")
    }
}
