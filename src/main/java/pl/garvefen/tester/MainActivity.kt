/*
 * Hosts the tester's Compose UI in an activity that configures update checks at creation, keeps
 * its window secure, and runs risk checks on each resume. Intents carrying the
 * "open_admin_requests" extra bump a counter that the screen watches to open the administrator
 * panel. TesterScreen collects the view model's state, refreshes the risk status every second, and
 * polls for approval every 5 s while the admin panel is closed and the activity is resumed. In the
 * guided flow, reaching APPROVED opens DownloadActivity. The remaining composables render
 * onboarding, enrollment help, admin request cards and check results from that state.
 */
package pl.garvefen.tester

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import pl.garvefen.tester.diagnostics.RiskChecks
import pl.garvefen.updates.UpdateChecks
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.delay
import pl.garvefen.tester.core.AdminRequest
import pl.garvefen.tester.core.Check
import pl.garvefen.tester.core.Finding
import pl.garvefen.tester.core.Stage

class MainActivity : ComponentActivity() {
  /**
   * A counter rather than a flag: each increment changes the key of the LaunchedEffect in
   * TesterScreen, so a repeated admin intent reopens the panel even if it was opened before. 0
   * means no request has arrived.
   */
  var openAdministrator by mutableStateOf(0)
    private set

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Runs on every onCreate, including recreation after a configuration change, before any UI is
    // set up.
    UpdateChecks.configure(
      this,
      "https://updates.example",
      "RU3FFrIWZI9PxptQRLBjNViWyB+XSu4eK5SOUHTOzfg=",
      "a0ddf70bbef35d6e8168aa10f8a70db907be8adc29742fc7c5bc12a15e9b5c1e"
    )
    // openAdministrator is not saved, so a recreated activity whose intent still carries the extra
    // counts it again, from 0 to 1.
    if (intent.getBooleanExtra("open_admin_requests", false)) openAdministrator++
    window.addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
    enableEdgeToEdge()
    setContent {
      MaterialTheme(
        colorScheme = darkColorScheme(
          primary = Color(0xFF9EEBCF),
          background = Color(0xFF101916),
          surface = Color(0xFF18241F),
          onSurface = Color(0xFFE6F0EA)
        )
      ) {
        // Reading openAdministrator here subscribes setContent to it, so increments from
        // onNewIntent recompose the screen with the new value.
        TesterScreen(openAdministrator = openAdministrator)
      }
    }
  }

  override fun onResume() {
    super.onResume()
    RiskChecks.onResume(this)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // setIntent makes later getIntent calls, including those after recreation, see this intent
    // instead of the one that launched the activity.
    setIntent(intent)
    if (intent.getBooleanExtra("open_admin_requests", false)) openAdministrator++
  }
}

@Composable
fun TesterScreen(model: TesterViewModel = viewModel(), openAdministrator: Int = 0) {
    val context = LocalContext.current
    val requestConsent = rememberTesterConsentRequest()
    // Only guided survives recreation via rememberSaveable. The pairing code, error flag and
    // dialog flags start over after a configuration change.
    val guided = rememberSaveable { mutableStateOf(false) }
    val lifecycle = LocalLifecycleOwner.current
    val pairingCode = remember { mutableStateOf("") }
    val pairingInputError = remember { mutableStateOf(false) }
    val showDetails = remember { mutableStateOf(false) }
    val showAdmin = remember { mutableStateOf(false) }
    val showNumberPicker = remember { mutableStateOf(false) }
    val showRepeat = remember { mutableStateOf(false) }
    // The State object itself is handed to TesterScreenContent, while the delegate below serves
    // reads in this function.
    val uiState = model.state.collectAsStateWithLifecycle()
    val state by uiState
    // The first status is computed synchronously, so the first frame shows a value before the
    // refresh loop runs.
    val live = remember { mutableStateOf(RiskChecks.status(context)) }

    // Refresh the risk status once per second.
    LaunchedEffect(Unit) {
        // The loop ends only when the screen leaves composition. It is not tied to the lifecycle
        // state.
        while (true) {
            live.value = RiskChecks.status(context)
            delay(1_000)
        }
    }
    // On the first composition the key is 0 and nothing happens. If the pairing is not done yet,
    // the effect keyed on adminPaired below loads the requests once pairing is reported.
    LaunchedEffect(openAdministrator) {
        if (openAdministrator > 0) {
            showAdmin.value = true
            if (state.adminPaired) model.loadAdminRequests()
        }
    }
    LaunchedEffect(showAdmin.value, state.adminPaired) {
        if (showAdmin.value && state.adminPaired) model.loadAdminRequests()
    }
    LaunchedEffect(showAdmin.value) {
        // Keyed on showAdmin, so opening the panel cancels polling. While the panel is closed,
        // repeatOnLifecycle stops polling on pause and restarts it on each resume, so the first
        // poll comes 5 s after every resume.
        if (!showAdmin.value) lifecycle.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { pollApprovalPeriodically(model) }
    }
    // Once approved, the guided flow continues straight to the download screen.
    LaunchedEffect(guided.value, state.stage, state.busy) {
        // busy is part of the key, so an APPROVED stage reached during a running operation waits
        // until busy clears. guided is reset before the activity starts, so later recompositions
        // cannot launch it twice.
        if (guided.value && !state.busy && state.stage == Stage.APPROVED) {
            guided.value = false
            context.startActivity(
                Intent(context, DownloadActivity::class.java).putExtra(
                    "guided",
                    true,
                ),
            )
        }
    }
    if (showRepeat.value) {
        AlertDialog(
            onDismissRequest = { showRepeat.value = false },
            confirmButton = { TextButton(onClick = { showRepeat.value = false; requestConsent { model.enroll() } }) { Text("ROZUMIEM") } },
            dismissButton = { TextButton(onClick = { showRepeat.value = false }) { Text("ANULUJ") } },
            title = { Text("Powtórzyć badanie?") },
            text = { Text("Przejdziesz badanie od początku. Obecne zatwierdzenie pozostaje aktywne do czasu nowej decyzji administratora.") },
        )
    }
    if (showNumberPicker.value) {
        AlertDialog(
            onDismissRequest = { showNumberPicker.value = false },
            confirmButton = {
                TextButton(
                    enabled = !state.busy && state.stage == Stage.APPROVED && !state.availableNumbers.isNullOrEmpty(),
                    onClick = { showNumberPicker.value = false; model.changeNumber() },
                ) { Text("WYLOSUJ") }
            },
            dismissButton = { TextButton(onClick = { showNumberPicker.value = false }) { Text("ZAMKNIJ") } },
            title = { Text("Wybierz numer") },
            text = {
                Column {
                    Text("Wybierz wolny numer albo pozwól go wylosować. Numer można zmienić raz na minutę.")
                    // Order matters: busy wins over everything, a null list shows the model's
                    // message instead, and only a non-empty list reaches the LazyColumn.
                    when {
                        state.busy -> LinearProgressIndicator(Modifier.fillMaxWidth())
                        state.availableNumbers == null -> Text(state.message)
                        state.availableNumbers!!.isEmpty() -> Text("Brak wolnych numerów. Skontaktuj się z administratorem.")
                        // The list is taken here: LazyColumn builds its items later, when a new
                        // load may already have cleared availableNumbers.
                        else -> state.availableNumbers!!.let { numbers -> LazyColumn(Modifier.heightIn(max = 260.dp).fillMaxWidth()) {
                            items(numbers) { number ->
                                TextButton(
                                    onClick = {
                                        showNumberPicker.value = false
                                        model.changeNumber(number)
                                    },
                                    Modifier.fillMaxWidth(),
                                    enabled = !state.busy,
                                ) {
                                    Text(number.toString(), style = MaterialTheme.typography.titleMedium)
                                }
                            }
                        } }
                    }
                }
            },
        )
    }
    Surface(Modifier.fillMaxSize()) {
        // State holders are passed as State objects rather than values, so the content writes to
        // the same instances that the effects above are keyed on.
        TesterScreenContent(
            context, requestConsent, guided, model, uiState, showAdmin, pairingCode,
            pairingInputError, showDetails, live, showNumberPicker, showRepeat,
        )()
    }
}

@Composable fun OnboardingCard(state: UiState, onContinue: () -> Unit) {
    Text("Przygotuj CIEŃ", style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold)
    Card {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(when (state.stage) {
                Stage.WAITING_ADMIN -> "Czekamy na zgodę administratora"
                Stage.APPROVED -> "Telefon zatwierdzony"
                Stage.TESTING, Stage.DOWNLOADING -> "Przygotowujemy telefon…"
                Stage.REJECTED -> "Potrzebna pomoc administratora"
                else -> "Zaczynamy"
            }, style = MaterialTheme.typography.titleLarge)
            Text(when (state.stage) {
                // A message starting with "Nie udało się odświeżyć" replaces the waiting text, so
                // refresh failures stay visible.
                Stage.WAITING_ADMIN -> if (state.message.startsWith("Nie udało się odświeżyć")) state.message else "Ty nie musisz nic naciskać. Administrator zatwierdza ten telefon u siebie. Po zgodzie przejdziemy dalej."
                Stage.APPROVED -> "Sprawdzimy, czy CIEŃ wymaga instalacji lub aktualizacji."
                Stage.TESTING -> "Sprawdzamy zabezpieczenia i dostęp. Zaczekaj na wynik."
                else -> if (state.lastAttemptFailed) "Poprzednia próba: ${state.message} Naciśnij Dalej, aby wykonać nowe sprawdzenie." else state.message
            })
            if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (state.stage == Stage.WAITING_ADMIN) state.enrollmentId?.let { EnrollmentHelp(it) }
            state.number?.let { Text("Twój numer: $it") }
            // There is no button while waiting for the administrator. Progress then comes only
            // from the approval polling.
            if (state.stage != Stage.WAITING_ADMIN) Button(onContinue, Modifier.fillMaxWidth(), enabled = !state.busy) {
                Text(if (state.busy) "Czekaj…" else "Dalej")
            }
        }
    }
}

@Composable fun EnrollmentHelp(id: String) {
    // Keyed on id, so a new enrollment starts with its details hidden.
    var show by remember(id) { mutableStateOf(false) }
    TextButton({ show = !show }) { Text(if (show) "Ukryj dane zgłoszenia" else "Dane dla administratora (opcjonalnie)") }
    if (show) {
        Text("Nic nie wpisujesz. Pokaż administratorowi ten kod tylko wtedy, gdy poprosi o dopasowanie telefonu.")
        // Shows at most the first 8 characters, or the whole id if it is shorter. Locale.ROOT
        // keeps uppercasing independent of the device language.
        Text(id.take(8).uppercase(Locale.ROOT), style = MaterialTheme.typography.titleMedium)
    }
}

@Composable
fun AdminRequestCard(request: AdminRequest, enabled: Boolean, onDecision: (Boolean) -> Unit) {
    // Keyed on request.id, so expanded details never carry over to a different request.
    var showDetails by remember(request.id) { mutableStateOf(false) }
    Column(
        Modifier.fillMaxWidth().background(
            MaterialTheme.colorScheme.background,
            MaterialTheme.shapes.medium,
        ).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Telefon · ${request.reference}", style = MaterialTheme.typography.titleMedium)
        // createdAt is taken as epoch seconds and shown in the device's zone without a year. For
        // example, 0 in a UTC zone gives "01.01 00:00".
        val date = Instant.ofEpochSecond(request.createdAt).atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("dd.MM HH:mm"))
        Text(date)
        // Any evidence other than "passed" or "rejected", including an unknown value, falls into
        // the "no current check" text.
        Text(
            when (request.evidence) {
                "passed" -> "Sprawdzenie zabezpieczeń zaliczone"
                "rejected" -> "Sprawdzenie zabezpieczeń niezaliczone — nie można zatwierdzić"
                else -> "Brak aktualnego sprawdzenia — użytkownik musi ponownie sprawdzić telefon"
            },
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Approval needs both the caller's enabled flag and request.canApprove. Rejection
            // needs only enabled.
            Button(onClick = { onDecision(true) }, enabled = enabled && request.canApprove) { Text("✅") }
            OutlinedButton(onClick = { onDecision(false) }, enabled = enabled) { Text("❌") }
        }
        TextButton({ showDetails = !showDetails }) { Text(if (showDetails) "Ukryj szczegóły" else "Szczegóły") }
        if (showDetails) Text(request.reason, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable fun CheckCard(check: Check) {
    // There is no else branch, so every Finding value must be listed here and in the label below
    // for this to compile.
    val color = when (check.finding) {
        Finding.PASS -> Color(0xFF9EEBCF)
        Finding.PROBLEM -> Color(0xFFFFB4AB)
        Finding.UNKNOWN -> Color(0xFFFFCF85)
    }
    Column(
        Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface, MaterialTheme.shapes.medium).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(check.title, style = MaterialTheme.typography.titleMedium)
        Text(when (check.finding) {
            Finding.PASS -> "ZALICZENIE LOKALNE"
            Finding.PROBLEM -> "PROBLEM"
            Finding.UNKNOWN -> "BRAK WIARYGODNEJ WERYFIKACJI"
        }, color = color, style = MaterialTheme.typography.labelMedium)
        Text(check.detail, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Exhaustive over Stage without an else branch, so a new stage needs a label here.
 */
private fun stageLabel(stage: Stage) = when (stage) {
    Stage.UNTESTED -> "Telefon wymaga sprawdzenia"
    Stage.TESTING -> "Badanie"
    Stage.REJECTED -> "Odrzucony"
    Stage.WAITING_ADMIN -> "Czeka na zgodę administratora"
    Stage.APPROVED -> "Zatwierdzono"
    Stage.DOWNLOADING -> "Pobieranie"
}

/**
 * Polls the model for pairing approval every 5 s, waiting one interval
 * before the first poll.
 */
private suspend fun pollApprovalPeriodically(model: TesterViewModel) {
    while (true) {
        // The delay comes first, so the poll only runs after a full interval. Cancelling the
        // calling scope ends the loop at this suspension point.
        delay(5000L)
        model.pollApproval()
    }
}
