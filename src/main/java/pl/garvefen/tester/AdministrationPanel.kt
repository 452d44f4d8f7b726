/*
 * Shows the phone owner's role-and-auto-acceptance settings and lets them pick an administrative
 * action. Each action is built by choose() into an AdminIntent, confirmed in a dialog, then
 * confirmed again with the device lock screen before anything is sent. Only then is it handed to
 * submit, or to retry when the action is "retry". The panel keeps the chosen intent, the last
 * authentication error, the pairing-code text, an authenticating flag and the live cancellation
 * signal. Action buttons are enabled only while the management snapshot is fresh under both
 * deadlines, no request is busy, no prompt is open and no earlier write is still unresolved.
 */
package pl.garvefen.tester

import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import android.os.SystemClock
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.delay
import org.json.JSONObject
import pl.garvefen.tester.core.PairingCode

/**
 * refresh reloads the snapshot in state. submit receives a JSON object whose "action" field names
 * the operation, plus that action's own fields. retry is called instead of submit when the
 * confirmed action is "retry".
 */
@Composable
fun AdministrationPanel(
    state: UiState,
    refresh: () -> Unit,
    submit: (JSONObject) -> Unit,
    retry: () -> Unit
) {
    // checkNotNull throws if the panel is composed without a hosting Activity. The activity is
    // needed to build the prompt, to supply its main-thread executor and for the isFinishing check
    // after authentication.
    val activity = checkNotNull(LocalActivity.current)
    var selected by remember { mutableStateOf<AdminIntent?>(null) }
    var authError by remember { mutableStateOf("") }
    var codeInput by remember { mutableStateOf("") }
    // authenticating stays true from the confirm tap until one of the prompt callbacks runs. It
    // disables the confirm button, the refresh buttons and every action.
    var authenticating by remember { mutableStateOf(false) }
    var cancellation by remember { mutableStateOf<CancellationSignal?>(null) }
    // Cancels an open lock-screen prompt when the panel leaves composition, so the prompt does not
    // outlive the screen.
    DisposableEffect(Unit) { onDispose { cancellation?.cancel() } }
    // Ticks once a second so that expired controls get disabled without user input.
    var localClock by remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // This loop lives as long as the composition and is cancelled with it. Each write to
    // localClock triggers recomposition, which lets controlsReady flip to false once a deadline
    // passes.
    LaunchedEffect(Unit) {
        while (true) { delay(1_000); localClock = SystemClock.elapsedRealtime() }
    }
    // The authentication callback is created at tap time. Reading currentState there gives the
    // latest state rather than the one captured when the button was pressed, which the checks in
    // onAuthenticationSucceeded depend on.
    val currentState by rememberUpdatedState(state)
    // Both limits must hold. managementDeadline is compared on the elapsedRealtime clock, and
    // expiresAt in epoch seconds on the wall clock. Reading localClock makes this recompute on
    // every tick.
    val controlsReady = !state.busy && !authenticating && state.management != null &&
        localClock < state.managementDeadline &&
        Instant.now().epochSecond < state.management.expiresAt
    // The first matching branch wins. For example, with busy and pendingAdminAction both true,
    // managementMessage is shown. The last branch covers a loaded snapshot that is stale because
    // it is not busy, not authenticating and not pending. The result is shown only inside the
    // policy block.
    val controlsMessage = when {
        authenticating -> "Czekam na potwierdzenie blokadą telefonu. To nie jest PIN Cienia."
        state.busy -> state.managementMessage
        state.pendingAdminAction -> "Wynik poprzedniej operacji wymaga sprawdzenia. Użyj przycisku poniżej; nie wysyłaj jej ponownie."
        state.management != null && !controlsReady -> "Stan ustawień wygasł. Odśwież go, aby ponownie włączyć przyciski."
        else -> null
    }

    // put() modifies and returns the same JSONObject, so "action" is added to the object the
    // caller passed. The default argument creates a fresh object on each call. A new choice
    // replaces any intent still selected.
    fun choose(action: String, title: String, explanation: String, extra: JSONObject = JSONObject()) {
        selected = AdminIntent(title, explanation, extra.put("action", action))
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        Text("Role i autoakceptacja", style = MaterialTheme.typography.titleLarge)
        Text(state.managementMessage)
        if (authError.isNotEmpty()) Text(authError)
        // This button is enabled even when the snapshot has expired, and it is the way to
        // re-enable the controls. It clears any earlier authentication error first.
        OutlinedButton(onClick = { authError = ""; refresh() }, enabled = !state.busy && !authenticating) {
            Text("Odśwież")
        }
        // Retrying goes through the same dialog and lock-screen confirmation as other actions. Its
        // payload holds only {"action":"retry"}.
        if (state.pendingAdminAction) {
            OutlinedButton(onClick = {
                choose("retry", "Ponowić zapis?", "Sprawdzimy wynik tej samej zapisanej operacji. Serwer nie wykona jej drugi raz.")
            }, enabled = !state.busy && !authenticating) { Text("Sprawdź ostatni zapis ponownie") }
        }
        // Nothing below is shown until a management snapshot has loaded.
        state.management?.let { management ->
            Text(if (management.administrator) "Masz rolę administratora." else "Jesteś zwykłym użytkownikiem. Możesz przyjąć zaproszenie do roli administratora.")
            management.incoming.forEach { invitation ->
                val sender = invitation.actor.number ?: "—"
                // expiresAt is in epoch seconds. Only the local time of day is displayed; the date
                // is dropped.
                val expires = Instant.ofEpochSecond(invitation.expiresAt).atZone(ZoneId.systemDefault()).toLocalTime()
                Text("Zaproszenie od numeru $sender. Klucz nadawcy: ${invitation.actor.keyId}. Ważne do $expires.")
                // Accepting or declining sends only the invitation id. Both buttons stay disabled
                // while an earlier write is unresolved.
                Button(onClick = {
                    choose(
                        "accept",
                        "Przyjąć rolę administratora?",
                        "Uzyskasz dostęp do zgłoszeń urządzeń i ustawień grupy. Nadawca zachowa swoją rolę. Porównaj jego numer i klucz: ${invitation.actor.number} · ${invitation.actor.keyId}.",
                        JSONObject().put("inviteId", invitation.id)
                    )
                }, enabled = controlsReady && !state.pendingAdminAction) { Text("Przyjmij") }
                TextButton(onClick = {
                    choose("decline", "Odrzucić zaproszenie?", "Twoje konto pozostanie zwykłym kontem użytkownika.", JSONObject().put("inviteId", invitation.id))
                }, enabled = controlsReady && !state.pendingAdminAction) { Text("Odrzuć") }
            }
            // Policy, pairing, invitations and resignation are offered only to administrators.
            if (management.administrator) {
                management.policy?.let { policy ->
                    Text("Autoakceptacja: ${if (policy.enabled) "WŁĄCZONA" else "WYŁĄCZONA"}. Zatwierdzono automatycznie: ${policy.count}.", style = MaterialTheme.typography.titleMedium)
                    controlsMessage?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                    if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                    // Inside this block management is non-null. With busy, authenticating and
                    // pending all excluded, the only way controlsReady can be false is an expired
                    // snapshot, so this button offers a refresh.
                    if (!state.busy && !authenticating && !controlsReady && !state.pendingAdminAction) {
                        OutlinedButton(onClick = { authError = ""; refresh() }) { Text("Stan wymaga odświeżenia") }
                    }
                    if (state.pendingAdminAction && !state.busy && !authenticating) {
                        OutlinedButton(onClick = {
                            choose("retry", "Sprawdzić wynik zapisu?", "Sprawdzimy wynik tej samej zapisanej operacji, bez ponownego wykonywania zmiany.")
                        }) { Text("Sprawdź ostatni zapis ponownie") }
                    }
                    Text("Gdy włączona, obejmuje każde oczekujące i nowe zgłoszenie spełniające warunki: ważna atestacja sprawdzona przez serwer oraz kompletny, aktualny raport bez sygnałów ryzyka, braków i zmian. Pozostałe zgłoszenia wymagają ręcznej oceny. Przyznaje tylko zwykły dostęp. Raport nie potwierdza tożsamości ani całkowitego braku zagrożeń.")
                    // The payload asks for the opposite of the displayed state and carries the
                    // revision that was shown. For example, with enabled=false and revision=7, the
                    // payload is {"enabled":true,"expectedRevision":7,"action":"policy"}.
                    OutlinedButton(
                        onClick = {
                            val title = if (policy.enabled) "Wyłączyć autoakceptację?" else "Włączyć autoakceptację?"
                            val description = if (policy.enabled) "Przyszłe zgłoszenia będą wymagały ręcznej zgody. Dotychczasowe zgody pozostaną zapisane." else "Serwer sprawdzi również już oczekujące zgłoszenia. Każdy kwalifikujący się telefon otrzyma zwykły dostęp, dopóki nie wyłączysz tej opcji. Limit wynosi 200 zatwierdzonych urządzeń."
                            choose("policy", title, description, JSONObject().put("enabled", !policy.enabled).put("expectedRevision", policy.revision))
                        },
                        enabled = controlsReady && !state.pendingAdminAction
                    ) { Text(if (policy.enabled) "Wyłącz autoakceptację" else "Włącz autoakceptację") }
                }
                Text("Połącz sesję panelu serwera", style = MaterialTheme.typography.titleMedium)
                Text("W zalogowanym panelu serwera utwórz kod powiązania. Powiąż tylko własną sesję: panel będzie mógł wykonywać działania jako Twój telefon. Powiązanie nie nadaje roli, wygasa wraz z sesją panelu (do 30 min).")
                // When PairingCode.input returns null for an edit, the edit is dropped and the
                // previous text stays. Otherwise its result replaces the field.
                OutlinedTextField(
                    value = codeInput, onValueChange = { raw -> PairingCode.input(raw)?.let { codeInput = it } },
                    label = { Text("Kod powiązania") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
                )
                // The typed code is copied and the field cleared before the dialog opens, so the
                // field is empty even if the user then cancels. The button is enabled only when
                // PairingCode.complete returns non-null, but the payload carries codeInput as
                // typed, not that return value.
                OutlinedButton(onClick = {
                    val completed = codeInput
                    codeInput = ""
                    choose(
                        "web_link",
                        "Powiązać sesję panelu?",
                        "Panel będzie działał jako Twój telefon administratora. Zrób to tylko dla kodu z własnej zalogowanej sesji panelu serwera. Dalsze zmiany w panelu będą wymagały jego hasła.",
                        JSONObject().put("code", completed)
                    )
                }, enabled = controlsReady && !state.pendingAdminAction && PairingCode.complete(codeInput) != null) { Text("Połącz") }
                Text("Nadanie roli zachowuje Twoją rolę. Odbiorca musi sam przyjąć zaproszenie w swoim Testerze. Zaproszenie jest ważne 10 minut.")
                // Existing administrators are only listed. Every other device gets an invite
                // button whose payload carries the device id and its keyId.
                management.devices.forEach { device ->
                    if (device.administrator) Text("Numer ${device.number} · administrator")
                    else OutlinedButton(onClick = {
                        choose("invite", "Zaprosić administratora?", "Numer ${device.number}\nKlucz: ${device.keyId}\nPotwierdź te dane z odbiorcą. Po przyjęciu oboje będziecie administratorami. Nie udostępnia to kluczy rozmów ani uprawnień systemowych serwera.", JSONObject().put("target", device.id).put("targetKeyId", device.keyId))
                    }, enabled = controlsReady && !state.pendingAdminAction) { Text("Zaproś numer ${device.number}") }
                }
                // Each status other than pending, accepted, declined or cancelled, including an
                // unknown one, is shown as expired. Only pending invitations can be cancelled.
                management.outgoing.forEach { invitation ->
                    Text("Zaproszenie do numeru ${invitation.target.number}: ${when (invitation.status) { "pending" -> "oczekuje"; "accepted" -> "przyjęte"; "declined" -> "odrzucone"; "cancelled" -> "anulowane"; else -> "wygasłe" }}")
                    if (invitation.status == "pending") TextButton(onClick = { choose("cancel", "Anulować zaproszenie?", "Odbiorca nie będzie mógł przyjąć tego zaproszenia.", JSONObject().put("inviteId", invitation.id)) }, enabled = controlsReady && !state.pendingAdminAction) { Text("Anuluj") }
                }
                // Resigning is disabled whenever management.canResign is false, and the line below
                // explains why.
                OutlinedButton(onClick = {
                    choose("resign", "Zrezygnować z własnej roli?", "Stracisz panel administratora i jego powiadomienia. Zachowasz konto, numer, klucze oraz komunikator. Musi pozostać inny aktywny administrator. Ponowne nadanie roli wymaga nowego zaproszenia lub parowania.")
                }, enabled = controlsReady && management.canResign && !state.pendingAdminAction) { Text("Zrezygnuj z roli administratora") }
                if (!management.canResign) Text("Jesteś ostatnim aktywnym administratorem. Rezygnacja będzie możliwa, gdy inny użytkownik przyjmie rolę.")
            }
        }
    }
    // The dialog closes as soon as confirm is tapped, by clearing selected. The lock-screen prompt
    // then opens. DEVICE_CREDENTIAL limits it to the phone's PIN, pattern or password, with no
    // biometrics. Dismissing the dialog or tapping Anuluj sends nothing.
    selected?.let { intent ->
        AlertDialog(
            onDismissRequest = { selected = null },
            title = { Text(intent.title) },
            text = { Text(intent.explanation, Modifier.verticalScroll(rememberScrollState())) },
            confirmButton = {
                TextButton(enabled = !authenticating, onClick = {
                    selected = null
                    authError = ""
                    authenticating = true
                    val started = SystemClock.elapsedRealtime()
                    val enrollmentIdAtPrompt = currentState.enrollmentId
                    val signal = CancellationSignal().also { cancellation = it }
                    BiometricPrompt.Builder(activity)
                        .setTitle("Potwierdź działanie w Cieniu").setSubtitle(intent.title)
                        .setAllowedAuthenticators(BiometricManager.Authenticators.DEVICE_CREDENTIAL).build()
                        .authenticate(
                            signal, activity.mainExecutor,
                            object : BiometricPrompt.AuthenticationCallback() {
                                // Nothing is sent if more than 60 000 ms passed since the tap, the
                                // enrollment changed, a request is busy or the activity is
                                // finishing. For example, a tap at elapsed 100 000 and success at
                                // 165 000 gives 65 000 and is rejected. Otherwise submit gets a
                                // new object parsed from the payload text, so it cannot modify the
                                // intent's payload.
                                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                                    authenticating = false
                                    cancellation = null
                                    val current = currentState
                                    if (SystemClock.elapsedRealtime() - started > 60_000 || current.enrollmentId != enrollmentIdAtPrompt || current.busy || activity.isFinishing) {
                                        authError = "Potwierdzenie wygasło lub trwa inna operacja. Niczego nie wysłano. Odśwież panel i potwierdź wybrane działanie ponownie."
                                    } else if (intent.payload.getString("action") == "retry") retry() else submit(JSONObject(intent.payload.toString()))
                                }
                                // Any error ends here, including a user cancel and a cancel from
                                // onDispose. The platform's error text is appended to the message,
                                // and nothing is sent.
                                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                                    authenticating = false
                                    cancellation = null
                                    authError = "Nie potwierdzono działania. $errString"
                                }
                            }
                        )
                }) { Text("Potwierdź i wyślij") }
            },
            dismissButton = { TextButton(onClick = { selected = null }) { Text("Anuluj") } }
        )
    }
}
