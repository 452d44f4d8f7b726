/*
 * Stores versioned consent to the security tester in private SharedPreferences and provides
 * Compose UI to ask for it, re-confirm it or withdraw it. TesterConsent holds the consent state:
 * granted compares the stored accepted version with VERSION, grant writes it synchronously, and
 * withdraw removes it and cancels two named WorkManager jobs. TesterConsentDialog only shows the
 * terms and reports button presses. rememberTesterConsentRequest holds an action until the dialog
 * is accepted, and TesterConsentSettings reopens the same dialog, offering withdrawal only while
 * consent is stored.
 */
package pl.garvefen.tester

import android.content.Context
import android.content.SharedPreferences

import androidx.work.WorkManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

object TesterConsent {
    /**
     * Raising this invalidates earlier acceptances because granted needs an exact match; for
     * example, stored 1 against VERSION 2 gives false and the dialog appears again.
     */
    private const val VERSION = 1

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("tester-consent", Context.MODE_PRIVATE)

    /**
     * A missing key reads as 0, so a fresh install or withdrawn consent is never granted while
     * VERSION is 1.
     */
    fun granted(context: Context): Boolean =
        prefs(context).getInt("accepted-version", 0) == VERSION

    /**
     * Throws IllegalStateException with a user-facing message when consent is absent, so callers
     * can refuse to start work before acceptance.
     */
    fun requireGranted(context: Context) {
        check(granted(context)) {
            "Najpierw otwórz tester i zaakceptuj zakres badania. Dane i konto pozostają zapisane."
        }
    }

    fun grant(context: Context) {
        // commit writes synchronously and returns false on failure, and check turns that into an
        // IllegalStateException that the UI callers catch to show an error.
        check(prefs(context).edit().putInt("accepted-version", VERSION).commit()) {
            "Nie zapisano zgody. Spróbuj ponownie."
        }
    }

    fun withdraw(context: Context) {
        // The key is removed first; if the commit fails, check throws and the jobs below are not
        // cancelled.
        check(prefs(context).edit().remove("accepted-version").commit())
        // Cancels both named unique work requests so background diagnostics stop once consent is
        // withdrawn.
        WorkManager.getInstance(context).cancelUniqueWork("cien-weekly-diagnostics")
        WorkManager.getInstance(context).cancelUniqueWork("cien-diagnostics-now")
    }
}

/**
 * Stateless: the dialog neither reads nor writes consent, so callers decide what accept, dismiss
 * and withdraw do, and a tap outside the dialog calls onDismiss.
 */
@Composable
fun TesterConsentDialog(
    error: String = "",
    onAccept: () -> Unit,
    onDismiss: () -> Unit,
    onWithdraw: (() -> Unit)? = null,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onAccept) { Text("Rozumiem i zgadzam się") }
        },
        dismissButton = { TextButton(onDismiss) { Text("Anuluj") } },
        title = { Text("Tester zabezpieczeń") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    "Tester odczyta wersję systemu i poprawek, stan blokady, zabezpieczenia " +
                        "klucza oraz pomocnicze ślady modyfikacji telefonu."
                )
                Text(
                    "Lokalnie sprawdzi listę aplikacji, ich wersje, podpisy, wybrane uprawnienia " +
                        "i instalatora oraz aktywne usługi dostępności, administratorów, VPN i " +
                        "debugowanie. Pełna lista aplikacji i podpisów pozostaje na telefonie."
                )
                Text(
                    "Do serwera Cienia trafią dane o systemie, poprawkach, blokadzie i atestacji " +
                        "klucza oraz kategorie wskaźników, braków i zmian z czasem kontroli. " +
                        "Administrator widzi podsumowanie. Tester nie odczytuje kontaktów, zdjęć, " +
                        "SMS-ów ani prywatnych plików innych aplikacji."
                )
                Text(
                    "Po rejestracji kontrola działa również po otwarciu testera i okresowo " +
                        "w tle — planowana raz dziennie, z wymaganym terminem 7 dni. Android może " +
                        "ją opóźnić. Możesz wycofać zgodę w szczegółach testera; nowe badania " +
                        "zostaną zatrzymane, a dostęp wymagający świeżego badania może wygasnąć. " +
                        "Konto i zapisane dane pozostaną."
                )
                Text(
                    "To wersja testowa bez niezależnego audytu, nie pełny skaner malware. " +
                        "Zaliczenie nie gwarantuje braku spyware. Instalację Cienia nadal " +
                        "potwierdzasz osobno w Androidzie."
                )
                // An empty string hides the message; callers reset it to empty before showing the
                // dialog for a new request.
                if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error)
                // The withdraw button appears only when the caller passes a handler.
                onWithdraw?.let { withdraw ->
                    TextButton(withdraw) { Text("Wycofaj zgodę") }
                }
            }
        },
    )
}

// Returns a runner that executes the action right away when consent is already granted,
// otherwise shows the consent dialog and runs the action after it is accepted.
@Composable
fun rememberTesterConsentRequest(): ((() -> Unit) -> Unit) {
    val context = LocalContext.current
    // A non-null value both stores the waiting action and keeps the dialog on screen.
    val pendingAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    val error = remember { mutableStateOf("") }
    pendingAction.value?.let {
        TesterConsentDialog(
            error.value,
            remember(context) {
                {
                    // grant runs first so the action executes only after consent is saved; if
                    // grant throws, pendingAction stays set and the dialog stays open with the
                    // error.
                    try {
                        TesterConsent.grant(context)
                        // Reading and clearing the action before invoking it closes the dialog, so
                        // a second accept press cannot run the same action twice.
                        val action = pendingAction.value
                        pendingAction.value = null
                        action?.invoke()
                    } catch (_: Exception) {
                        error.value = "Nie zapisano zgody. Spróbuj ponownie."
                    }
                }
            },
            remember { { pendingAction.value = null } },
        )
    }
    // Remembered per context so callers get a stable runner, while consent is checked each time
    // the runner is called.
    return remember(context) {
        { action ->
            if (TesterConsent.granted(context)) action()
            else {
                // Clears an error left by an earlier failed grant; a call made while the dialog is
                // open replaces the waiting action.
                error.value = ""
                pendingAction.value = action
            }
        }
    }
}

@Composable
fun TesterConsentSettings() {
    val context = LocalContext.current
    val dialog = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // Each open resets the error so a stale failure message is not shown.
    TextButton(
        remember { { error.value = ""; dialog.value = true } },
    ) { Text("Zasady testera zabezpieczeń") }
    if (dialog.value) {
        // granted is re-read on every recomposition, so the withdraw button exists only while
        // consent is stored.
        TesterConsentDialog(
            error.value,
            remember(context) {
                {
                    // Accepting rewrites the current VERSION, which also lets a user grant again
                    // after withdrawing; the dialog closes only if the write succeeds.
                    try {
                        TesterConsent.grant(context)
                        dialog.value = false
                    } catch (_: Exception) {
                        error.value = "Nie zapisano zgody. Spróbuj ponownie."
                    }
                }
            },
            remember { { dialog.value = false } },
            if (TesterConsent.granted(context)) remember(context) {
                {
                    // If withdraw throws, the dialog stays open with the error, and when the
                    // commit itself failed, the job cancellation was never reached.
                    try {
                        TesterConsent.withdraw(context)
                        dialog.value = false
                    } catch (_: Exception) {
                        error.value = "Nie udało się wycofać zgody. Spróbuj ponownie."
                    }
                }
            } else null,
        )
    }
}
