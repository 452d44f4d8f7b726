/*
 * Builds one scrolling Compose screen that reads a UiState snapshot and several MutableState
 * toggles supplied by the caller, and sends user actions to TesterViewModel. The onboarding card's
 * action is first passed to requestConsent. Only the callback that requestConsent receives turns
 * on guided mode and starts the phone check. The admin toggle reveals the pairing card. The
 * details toggle reveals status text, check results, consent settings and the enroll, review,
 * number and repeat buttons. Buttons that start work are disabled while uiState.value.busy is
 * true.
 */
package pl.garvefen.tester

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import pl.garvefen.tester.core.Stage
import pl.garvefen.updates.UpdateNotice

/**
 * The class keeps no state of its own. Every toggle lives in a MutableState handed in, so the
 * caller owns it and decides whether it is remembered across recompositions. requestConsent
 * receives the action to run, and the caller decides whether and when it runs.
 */
internal class TesterScreenContent(
    private val context: Context,
    private val requestConsent: (() -> Unit) -> Unit,
    private val guided: MutableState<Boolean>,
    private val model: TesterViewModel,
    private val uiState: State<UiState>,
    private val admin: MutableState<Boolean>,
    private val pairingCode: MutableState<String>,
    private val pairingInputError: MutableState<Boolean>,
    private val details: MutableState<Boolean>,
    private val riskStatus: MutableState<String>,
    private val chooseNumber: MutableState<Boolean>,
    private val repeatStudy: MutableState<Boolean>,
) {
    /**
     * The invoke operator lets callers render the instance like a composable call. Each
     * recomposition rereads uiState.value and every toggle, so changing any of them redraws this
     * column.
     */
    @Composable
    operator fun invoke() = Column(
        Modifier.safeDrawingPadding().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        UpdateNotice(context)
        Text(
            "CIEŃ",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelLarge,
        )
        // getPackageInfo runs again on every recomposition. Its longVersionCode is the number
        // shown in this caption.
        Text("Tester · zainstalowana wersja ${context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode}", style = MaterialTheme.typography.bodySmall)
        OnboardingCard(uiState.value) {
            // The phone check is not started here directly. It is wrapped in a callback, so
            // nothing happens unless requestConsent calls it.
            requestConsent {
                guided.value = true
                model.checkPhone()
            }
        }
        Text(
            "Sprawdzimy zabezpieczenia telefonu i wyślemy zgłoszenie do administratora. Po jego zgodzie przygotujemy instalację. Android poprosi Cię o konieczne potwierdzenia.",
            style = MaterialTheme.typography.bodyMedium,
        )
        // Toggling the admin section in either direction also sets guided to false.
        TextButton({ admin.value = !admin.value; guided.value = false }) { AdminButtonLabel(admin) }
        if (admin.value) Card { PairingCard(model, uiState, pairingCode, pairingInputError) }
        TextButton({ details.value = !details.value }) { DetailsButtonLabel(details) }
        if (details.value) {
            Text(uiState.value.message)
            Text(riskStatus.value)
            Text("Do serwera trafiają informacje o systemie, aktualizacjach, blokadzie i zabezpieczeniach oraz kategorie lokalnych obserwacji. Bez kontaktów, zdjęć, prywatnych plików i pełnej listy aplikacji.")
            TesterConsentSettings()
            OutlinedButton(
                onClick = {
                    context.startActivity(Intent(context, RiskReviewActivity::class.java))
                },
                enabled = !uiState.value.busy,
            ) {
                RiskReviewLabel()
            }
            // This button is shown only once a number is assigned. It is enabled only at
            // Stage.APPROVED and when not busy. chooseNumber is set to true before loadNumbers is
            // requested.
            if (uiState.value.number != null) {
                TextButton(
                    onClick = {
                        chooseNumber.value = true
                        model.loadNumbers()
                    },
                    enabled = !uiState.value.busy && uiState.value.stage == Stage.APPROVED,
                ) {
                    ChooseNumberLabel()
                }
            }
            if (uiState.value.serverDetail.isNotBlank()) Text("Wynik serwera: ${uiState.value.serverDetail}")
            uiState.value.checks.forEach { CheckCard(it) }
            // The Enroll button below uses the same model.configured flag, so it stays disabled
            // whenever this line reports no server.
            Text(
                if (model.configured) "Serwer: https://tester-server.example" else "Serwer nie jest skonfigurowany.",
                style = MaterialTheme.typography.bodySmall,
            )
            uiState.value.enrollmentId?.let { Text("Zgłoszenie: $it", style = MaterialTheme.typography.bodySmall) }
            OutlinedButton(onClick = model::enroll, enabled = model.configured && !uiState.value.busy) { EnrollLabel() }
            // This button only sets the repeatStudy flag, and whoever observes that state acts on
            // it. It appears once an enrollment id exists.
            if (uiState.value.enrollmentId != null) {
                OutlinedButton(
                    onClick = { repeatStudy.value = true },
                    enabled = !uiState.value.busy,
                ) {
                    RepeatStudyLabel()
                }
            }

            Text(
                "Android 14+; poprawki do 90 dni; bezpieczna blokada i sprzętowy klucz. Serwer niezależnie sprawdza atestację, stan uruchomienia i ważność dowodów. Lokalne odczyty nie są zgodą na dostęp.",
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                "Szczegóły wysyłanych danych: wersja systemu i poprawek, stan blokady, pomocnicze sygnały modyfikacji, klucz publiczny i certyfikaty atestacji. Klucz prywatny pozostaje w Keystore.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // This warning sits outside both toggles, so it is always shown at the bottom of the
        // column.
        Text(
            "Wersja testowa bez audytu. Zaliczenie kontroli nie gwarantuje braku spyware. Aplikacja nie resetuje telefonu i nie usuwa jego danych.",
            color = Color(0xFFFFCF85),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
