/*
 * Renders from state.value on every recomposition and sends each action to the view model. The
 * typed code and its error flag live in state the caller passes in. adminPaired chooses between
 * two branches: one holds the request list, notification settings and revoke button, the other the
 * pairing form. busy disables each button drawn directly here. Pairing also needs Stage.APPROVED
 * and a code that PairingCode.complete accepts.
 */
package pl.garvefen.tester

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import pl.garvefen.tester.core.PairingCode
import pl.garvefen.tester.core.Stage

// Card content: administration panel, admin requests when paired, pairing form otherwise.
@Composable
fun ColumnScope.PairingCard(
    model: TesterViewModel,
    state: State<UiState>,
    pairingCode: MutableState<String>,
    pairingInputError: MutableState<Boolean>
) {
    // Padding and spacing are set here, so the caller's ColumnScope only hosts this column.
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The panel gets the view model's methods as references and is drawn before both branches,
        // so it shows whether or not the phone is paired.
        AdministrationPanel(
            state.value,
            model::loadManagement,
            model::manage,
            model::retryManagement,
        )

        Text("Zgłoszenia i parowanie", style = MaterialTheme.typography.titleLarge)
        // adminPaired alone chooses the branch; stage matters only for the pair button.
        if (state.value.adminPaired) {
            // A second heading for the request list, shown only when paired.
            Text("Nowe zgłoszenia", style = MaterialTheme.typography.titleLarge)
            Text(state.value.adminMessage)
            // Called without a cursor, unlike the older-requests button below, which passes
            // adminCursor.
            OutlinedButton(
                onClick = { model.loadAdminRequests() },
                enabled = !state.value.busy
            ) { Text("Pobierz nowe zgłoszenia") }
            // The heading appears only when there is at least one diagnostic line.
            if (state.value.adminDiagnostics.isNotEmpty()) Text(
                "Kontrole okresowe użytkowników",
                style = MaterialTheme.typography.titleMedium
            )
            // Each diagnostic line becomes its own small text; an empty list draws nothing,
            // heading included.
            state.value.adminDiagnostics.forEach {
                Text(it, style = MaterialTheme.typography.bodySmall)
            }
            // Decision buttons stay disabled while busy or while adminListDeadline is 0L. A null
            // list shows no cards.
            state.value.adminRequests?.forEach { request ->
                AdminRequestCard(
                    request,
                    !state.value.busy && state.value.adminListDeadline != 0L
                ) { approve -> model.decideRequest(request, approve) }
            }
            // A non-null cursor adds a button that passes that cursor to loadAdminRequests.
            state.value.adminCursor?.let { cursor ->
                TextButton(
                    onClick = { model.loadAdminRequests(cursor) },
                    enabled = !state.value.busy
                ) { Text("Pokaż starsze zgłoszenia") }
            }
            Text("Telefon jest sparowany. Powiadomienia mogą przychodzić z opóźnieniem; wymagają połączenia i aktualnego zatwierdzenia telefonu.")
            // Notification settings appear only in the paired branch.
            NotificationSettings()
            // Revoking is offered only when paired; like the other actions here, it waits while
            // busy.
            OutlinedButton(
                onClick = { model.revokeAdmin() },
                enabled = !state.value.busy
            ) { Text("Usuń parowanie tego telefonu") }
        } else {
            // Shown only while unpaired; the pair button below stays disabled until
            // PairingCode.complete returns non-null for the field.
            Text("W panelu na komputerze wybierz „Utwórz kod parowania”. Wpisz tutaj 8 cyfr. Telefon musi wcześniej zostać zatwierdzony.")
            // Input goes through PairingCode.input. A null result sets the error flag and keeps
            // the previous value. Otherwise the formatted text replaces what was typed.
            OutlinedTextField(
                value = pairingCode.value,
                onValueChange = { raw ->
                    val formatted = PairingCode.input(raw)
                    pairingInputError.value = formatted == null
                    formatted?.let { pairingCode.value = it }
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Kod parowania") },
                isError = pairingInputError.value,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                singleLine = true,
                supportingText = {
                    if (pairingInputError.value) {
                        // Shown while the last edit was rejected; it clears on the next accepted
                        // edit, since every edit rewrites pairingInputError.
                        Text("W tym polu mogą być tylko cyfry.")
                    } else {
                        // Help text for the normal case, shown whenever pairingInputError is
                        // false.
                        Text("8 cyfr z panelu. Cyfry zostają na telefonie do wygaśnięcia; poprzedni kod od razu przestaje działać.")
                    }
                }
            )
            // Pairing needs an approved phone, no input error and a code that PairingCode.complete
            // accepts. The field is cleared right after submitting.
            OutlinedButton(
                onClick = {
                    model.pairAdmin(pairingCode.value)
                    pairingCode.value = ""
                },
                enabled = !state.value.busy &&
                        state.value.stage == Stage.APPROVED &&
                        !pairingInputError.value &&
                        PairingCode.complete(pairingCode.value) != null
            ) { Text("Sparuj telefon administratora") }
        }
    }
}
