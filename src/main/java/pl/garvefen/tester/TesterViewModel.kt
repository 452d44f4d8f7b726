/*
 * Runs a phone's enrollment with a verification server and publishes all screen state through one
 * StateFlow of UiState. User actions go through three runners: perform for the phone check,
 * managementPerform for admin settings and adminPerform for the request list. Each runner sets
 * busy, runs its block on Dispatchers.IO and turns failures into messages, so a second request
 * made while busy is ignored. Durable state lives in the "enrollment" SharedPreferences:
 * enrollment id, key alias, a pending renewal packet and a pending admin action, each committed
 * before the network step that needs it so an interrupted flow can resume. An idle loop clears
 * server decisions and admin lists once their deadlines pass.
 */
package pl.garvefen.tester

import android.app.Application
import android.content.Context
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import pl.garvefen.tester.core.AdminRequest
import pl.garvefen.tester.core.AdminRequests
import pl.garvefen.tester.core.Finding
import pl.garvefen.tester.core.Gate
import pl.garvefen.tester.core.LocalFacts
import pl.garvefen.tester.core.PairingCode
import pl.garvefen.tester.core.Policy
import pl.garvefen.tester.core.Stage
import pl.garvefen.tester.diagnostics.RiskChecks
import pl.garvefen.tester.network.ApiError
import pl.garvefen.tester.network.Backend
import pl.garvefen.tester.network.EnrollmentRecovery
import pl.garvefen.tester.network.NetworkFailures
import pl.garvefen.tester.security.DeviceKeys
import pl.garvefen.tester.security.LocalInspector

/**
 * Its blankness decides configured; when blank, most public entry points return without doing
 * anything.
 */
private const val SERVER_URL = "https://tester-server.example"

class TesterViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Holds the keys id, alias, adminPaired, eventCursor, renewPacket, renewAlias and
     * pendingAdminAction; every write below uses commit and checks the result.
     */
    private val prefs = application.getSharedPreferences("enrollment", Context.MODE_PRIVATE)
    private val keys = DeviceKeys()
    /**
     * The patch-age limit comes from the build, and evaluate compares the facts against today's
     * date.
     */
    private val policy = Policy(BuildConfig.MAX_PATCH_AGE_DAYS)
    /**
     * Restores from preferences so a relaunch still shows the enrollment id, the pairing flag and
     * any interrupted admin action; an enrolled phone also gets a prompt to re-check instead of
     * the default message.
     */
    private val mutable = MutableStateFlow(UiState(
        pendingAdminAction = prefs.contains("pendingAdminAction"),
        enrollmentId = prefs.getString("id", null),
        adminPaired = prefs.getBoolean("adminPaired", false),
        message = if (prefs.contains("id")) "Naciśnij Dalej, aby sprawdzić aktualny dostęp i aktualizację Cienia."
        else UiState().message,
    ))
    val state: StateFlow<UiState> = mutable.asStateFlow()
    /**
     * Checked before any server work; false only when the constant URL is blank.
     */
    val configured = SERVER_URL.isNotBlank()
    /**
     * Replaceable from inside the module; only checkPhone calls it, while enroll calls
     * Backend.health directly.
     */
    internal var healthProbe: () -> Unit = { Backend(SERVER_URL).health() }

    /**
     * Each expiry is checked against both the monotonic elapsedRealtime deadline and the
     * wall-clock epoch expiry, and either one passing clears the data. Expiry is skipped while
     * busy so a running operation's fresh result is not wiped. The check uses the snapshot
     * current, but the copy is made from the latest value.
     */
    init {
        // Expires stale admin lists and server decisions once per second while idle.
        viewModelScope.launch {
            // Runs until viewModelScope is cancelled when the view model is cleared.
            while (true) {
                delay(1_000)
                val current = mutable.value
                // A deadline of 0 means no admin list is currently shown.
                if (!current.busy && current.adminListDeadline != 0L &&
                    (SystemClock.elapsedRealtime() >= current.adminListDeadline ||
                        Instant.now().epochSecond >= current.adminListExpiresAt)
                ) {
                    mutable.value = mutable.value.copy(
                        adminListDeadline = 0L, adminListExpiresAt = 0L,
                        adminDiagnostics = emptyList(),
                        adminMessage = "Odśwież listę przed podjęciem decyzji.",
                    )
                }
                // An expired decision drops the stage back to UNTESTED, so access is never shown
                // past the server's expiry.
                if (!current.busy && current.decisionDeadline != 0L &&
                    (SystemClock.elapsedRealtime() >= current.decisionDeadline ||
                        Instant.now().epochSecond >= current.decisionExpiresAt)
                ) {
                    mutable.value = mutable.value.copy(
                        stage = Stage.UNTESTED, decisionDeadline = 0L,
                        decisionExpiresAt = 0L,
                        message = "Naciśnij Dalej, aby odświeżyć wynik.",
                    )
                }
            }
        }
    }

    /**
     * Order of steps: consent, server health, local inspection, a stop on the first local problem,
     * then server status or enrollment, and finally risk checks whose message is appended to the
     * current message.
     */
    fun checkPhone() {
        if (!configured) {
            mutable.value = mutable.value.copy(
                message = "Ta wersja testera nie ma ustawionego serwera. Poproś administratora o aktualny instalator.",
            )
            return
        }
        perform {
            // Consent is checked before any network traffic takes place.
            TesterConsent.requireGranted(getApplication())
            mutable.value = mutable.value.copy(message = "Łączę z serwerem…")
            healthProbe()
            mutable.value = mutable.value.copy(message = "Sprawdzam zabezpieczenia telefonu…")
            val facts = inspectLocal()
            // inspectLocal has just replaced checks; the first PROBLEM in list order picks the
            // message, so when both lock and patch fail, the order returned by policy.evaluate
            // decides which one is shown. Ids other than system, lock and patch get the generic
            // text.
            if (mutable.value.checks.any { it.finding == Finding.PROBLEM }) {
                val message = when (mutable.value.checks.first { it.finding == Finding.PROBLEM }.id) {
                    "system" -> "Potrzebny jest Android 14 lub nowszy. Sprawdź aktualizacje telefonu."
                    "lock" -> "Ustaw PIN, hasło lub wzór blokady ekranu, potem spróbuj ponownie."
                    "patch" -> "Sprawdź datę i aktualizacje systemu w ustawieniach telefonu, potem spróbuj ponownie."
                    else -> "Nie udało się potwierdzić zabezpieczeń telefonu. Otwórz szczegóły i skontaktuj się z administratorem."
                }
                mutable.value = mutable.value.copy(stage = Stage.UNTESTED, message = message)
                // Leaves only the perform block; perform's finally still clears busy.
                return@perform
            }

            mutable.value = mutable.value.copy(message = "Sprawdzam telefon na serwerze…")
            // An existing id means the phone is already enrolled. The first lambda resumes any
            // pending renewal, reads status and renews only if the server reports UNTESTED; the
            // second re-registers through registerAfterReset.
            if (prefs.getString("id", null) != null) {
                EnrollmentRecovery.resumeOrRegister(
                    {
                        // A pending renewal is finished first so the status request is signed with
                        // the key the server now expects.
                        if (prefs.contains("renewPacket")) resumeRenewal()
                        refreshInternal()
                        // By now resumeRenewal has removed renewPacket on success, so
                        // renewInternal builds a new renewal instead of resending the old one.
                        if (mutable.value.stage == Stage.UNTESTED) renewInternal(facts)
                    },
                    { registerAfterReset(facts) },
                )
            } else {
                enrollInternal(facts)
            }

            // Reached only when the server flow threw nothing; the risk result goes on a new line
            // after the stage message.
            val risk = RiskChecks.run(getApplication(), true)
            mutable.value = mutable.value.copy(
                message = mutable.value.message + "\n" + risk.message,
            )
            RiskChecks.schedule(getApplication())
        }
    }

    /**
     * Besides returning the raw facts for the server payload, publishes the policy results plus
     * the key probe as checks, which the callers then inspect.
     */
    private fun inspectLocal(): LocalFacts {
        val facts = LocalInspector(getApplication()).inspect()
        mutable.value = mutable.value.copy(
            checks = policy.evaluate(facts, LocalDate.now()) + keys.probe(),
        )
        return facts
    }

    /**
     * Bypasses perform, so stage and decision deadlines stay untouched; only busy and the message
     * change.
     */
    fun testConnection() {
        if (!configured || mutable.value.busy) return
        viewModelScope.launch {
            mutable.value = mutable.value.copy(busy = true)
            // connectionMessage runs the health check itself and turns a failure into its message.
            val message = withContext(Dispatchers.IO) { connectionMessage() }
            mutable.value = mutable.value.copy(busy = false, message = message)
        }
    }

    /**
     * Works without a server and only refreshes checks; the stage is reset to UNTESTED because
     * nothing was verified remotely.
     */
    fun testLocal() = perform {
        val local = LocalInspector(getApplication()).inspect()
        val checks = policy.evaluate(local, LocalDate.now()) + keys.probe()
        mutable.value = mutable.value.copy(
            checks = checks,
            stage = Stage.UNTESTED,
            message = "Kontrole lokalne zakończone. " +
                if (configured) "Możesz przesłać dowody do serwera."
                else "Brak konfiguracji serwera: bootloader, atestacja i zgoda administratora pozostają niezweryfikowane.",
        )
    }

    /**
     * Unlike checkPhone, an existing enrollment is renewed straight away without a status read
     * first, and a local problem fails through check into perform's generic error branch.
     */
    fun enroll() {
        if (!configured) return
        perform {
            TesterConsent.requireGranted(getApplication())
            Backend(SERVER_URL).health()
            val local = inspectLocal()
            check(mutable.value.checks.none { it.finding == Finding.PROBLEM }) {
                "Najpierw usuń problemy wskazane w badaniu telefonu"
            }
            if (prefs.getString("id", null) != null) {
                EnrollmentRecovery.resumeOrRegister(
                    { renewInternal(local) },
                    { registerAfterReset(local) },
                )
            } else {
                enrollInternal(local)
            }
        }
    }

    /**
     * Sets the explanation first; enrollInternal's later message replaces it on success.
     */
    private fun registerAfterReset(facts: LocalFacts) {
        mutable.value = mutable.value.copy(
            message = "Poprzednie zgłoszenie nie istnieje na serwerze. " +
                "Rejestruję telefon ponownie…",
        )
        enrollInternal(facts)
    }

    /**
     * Two-phase key rotation: a new key certifies itself, the old key signs an approval that
     * embeds that certification, and the packet is committed before sending so a lost response can
     * be retried by resumeRenewal. Until the commit succeeds, stored stays false and the finally
     * deletes the new key.
     */
    private fun renewInternal(local: LocalFacts) {
        // A pending packet takes priority, so no new challenge or key is created while one is
        // outstanding.
        if (prefs.contains("renewPacket")) {
            resumeRenewal()
            refreshInternal()
            return
        }
        val id = checkNotNull(prefs.getString("id", null))
        val oldAlias = checkNotNull(prefs.getString("alias", null))
        val backend = Backend(SERVER_URL)
        // The challenge is bound to this enrollment and the old key's id.
        val renewalChallenge = backend.challenge("renew", id, keys.keyId(oldAlias))
        // A random alias lets the old and new keys coexist until the server confirms the switch.
        val newAlias = "cien-enrollment-${UUID.randomUUID()}"
        var stored = false
        try {
            keys.create(newAlias, renewalChallenge.bytes)
            val certification = JSONObject()
                .put("protocol", "cien-tester-v1").put("purpose", "renew_key")
                .put("enrollmentId", id).put("oldKeyId", keys.keyId(oldAlias))
                .put("challengeId", renewalChallenge.id).put("nonce", renewalChallenge.nonce)
                .put("keyId", keys.keyId(newAlias))
                .put("certificateChain", JSONArray(keys.chain(newAlias)))
                .put(
                    "localFacts",
                    JSONObject().put("sdk", local.sdk).put("release", local.release)
                        .put("patch", local.patch)
                        .put("secureLock", local.secureLock ?: JSONObject.NULL)
                        .put("rootSignals", JSONArray(local.rootSignals))
                        .put("keySecurityLevel", keys.securityLevel(newAlias)),
                )
            // The new key's signed envelope supplies the payload and signature that the approval
            // carries.
            val newEnvelope = backend.envelope(certification, newAlias, keys)
            val approval = JSONObject()
                .put("protocol", "cien-tester-v1").put("purpose", "renew")
                .put("enrollmentId", id).put("keyId", keys.keyId(oldAlias))
                .put("challengeId", renewalChallenge.id).put("nonce", renewalChallenge.nonce)
                .put("newPayload", newEnvelope.getString("payload"))
                .put("newSignature", newEnvelope.getString("signature"))
            // A failed commit throws here, leaving stored false, so the unused new key is removed.
            check(
                prefs.edit().putString("renewAlias", newAlias)
                    .putString("renewPacket", backend.envelope(approval, oldAlias, keys).toString())
                    .commit(),
            )
            stored = true
            resumeRenewal()
            refreshInternal()
        } finally {
            // runCatching keeps a deletion failure from hiding the original exception.
            if (!stored) runCatching { keys.delete(newAlias) }
        }
    }

    /**
     * Sends the committed packet. The statuses 400, 401, 403, 404 and 409 are treated as final:
     * the packet and new key are dropped, so the next attempt starts a fresh renewal. Other errors
     * keep the packet for a retry; the exception is rethrown either way.
     */
    private fun resumeRenewal() {
        val packet = prefs.getString("renewPacket", null) ?: return
        val newAlias = checkNotNull(prefs.getString("renewAlias", null))
        val oldAlias = checkNotNull(prefs.getString("alias", null))
        val id = checkNotNull(prefs.getString("id", null))
        val result = try {
            Backend(SERVER_URL).renew(id, JSONObject(packet))
        } catch (exception: ApiError) {
            if (exception.status in setOf(400, 401, 403, 404, 409)) {
                check(prefs.edit().remove("renewPacket").remove("renewAlias").commit())
                runCatching { keys.delete(newAlias) }
            }
            throw exception
        }
        // The reply must confirm renewal for this enrollment and the new key's id; otherwise this
        // throws and the packet stays stored.
        check(
            result.getBoolean("renewed") && result.getString("enrollmentId") == id &&
                result.getString("keyId") == keys.keyId(newAlias),
        )
        // One commit switches the active alias and clears the pending renewal, so the preferences
        // never point at a half-finished state.
        check(
            prefs.edit().putString("alias", newAlias)
                .remove("renewPacket").remove("renewAlias").commit(),
        )
        // The old key is deleted only after the preferences no longer name it; the comparison
        // guards against deleting the active key.
        if (oldAlias != newAlias) runCatching { keys.delete(oldAlias) }
    }

    /**
     * Fresh enrollment: an unbound challenge, a new key, server registration, then an atomic
     * rewrite of preferences that resets pairing, event cursor and every pending item before the
     * old keys are removed and a status read follows.
     */
    private fun enrollInternal(local: LocalFacts) {
        val backend = Backend(SERVER_URL)
        val challenge = backend.challenge("enroll")
        val alias = "cien-enrollment-${UUID.randomUUID()}"
        var stored = false
        try {
            keys.create(alias, challenge.bytes)
            // expiresAt is in epoch seconds; key creation can be slow, so the challenge is
            // rechecked before it is used.
            check(Instant.now().epochSecond < challenge.expiresAt)
            val certification = JSONObject()
                .put("protocol", "cien-tester-v1").put("purpose", "enroll")
                .put("challengeId", challenge.id).put("nonce", challenge.nonce)
                .put("keyId", keys.keyId(alias))
                .put("certificateChain", JSONArray(keys.chain(alias)))
                .put(
                    "localFacts",
                    JSONObject().put("sdk", local.sdk).put("release", local.release)
                        .put("patch", local.patch)
                        .put("secureLock", local.secureLock ?: JSONObject.NULL)
                        .put("rootSignals", JSONArray(local.rootSignals))
                        .put("keySecurityLevel", keys.securityLevel(alias)),
                )
            val id = backend.enroll(certification, alias, keys)
            // Read before the overwrite so these keys can be deleted once the new alias is stored.
            val oldAlias = prefs.getString("alias", null)
            val oldRenewAlias = prefs.getString("renewAlias", null)
            check(
                prefs.edit().putString("id", id)
                    .putString("alias", alias)
                    .putBoolean("adminPaired", false)
                    .putLong("eventCursor", 0)
                    .remove("renewPacket").remove("renewAlias")
                    .remove("pendingAdminAction").commit(),
            )
            // From here the new key is in use, so the finally must not delete it.
            stored = true
            // A new enrollment starts unpaired, so admin notifications stop.
            AdminNotifications.stop(getApplication())
            if (oldAlias != null) runCatching { keys.delete(oldAlias) }
            // Skips a second deletion when both names refer to the same key.
            if (oldRenewAlias != null && oldRenewAlias != oldAlias) {
                runCatching { keys.delete(oldRenewAlias) }
            }
            mutable.value = mutable.value.copy(
                management = null,
                managementDeadline = 0L,
                pendingAdminAction = false,
                stage = Stage.TESTING,
                enrollmentId = id,
                number = null,
                adminPaired = false,
                decisionDeadline = 0,
                decisionExpiresAt = 0,
                availableNumbers = null,
                serverDetail = "",
                adminRequests = null,
                adminDiagnostics = emptyList(),
                adminCursor = null,
                adminListDeadline = 0L,
                adminListExpiresAt = 0L,
                message = "Dowody przesłane. Serwer musi zweryfikować je niezależnie; administrator zatwierdza urządzenie osobno.",
            )
            // Runs after stored is set, so a status failure keeps the new key and enrollment
            // intact.
            refreshInternal()
        } finally {
            if (!stored) runCatching { keys.delete(alias) }
        }
    }

    fun refresh() {
        if (!configured) return
        perform { refreshInternal() }
    }

    /**
     * Only polls while waiting for admin approval. A failure keeps the current stage and shows a
     * retry message, unlike perform, which forces TESTING first and UNTESTED on error.
     */
    fun pollApproval() {
        if (!configured || mutable.value.busy || mutable.value.stage != Stage.WAITING_ADMIN) return
        mutable.value = mutable.value.copy(busy = true)
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { refreshInternal() }
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                mutable.value = mutable.value.copy(
                    message = "Nie udało się odświeżyć zgody. Sprawdzimy ponownie za chwilę. " +
                        "Sprawdź Internet.",
                )
            } finally {
                mutable.value = mutable.value.copy(busy = false)
            }
        }
    }

    /**
     * Signs a status request with the active key, has Gate.stage check the response against id,
     * key id, challenge id, nonce and time, and then converts the server's expiry to the monotonic
     * clock.
     */
    internal fun refreshInternal() {
        val id = checkNotNull(prefs.getString("id", null))
        val alias = checkNotNull(prefs.getString("alias", null))
        // The stored alias must still name a Keystore key.
        check(keys.exists(alias))
        val keyId = keys.keyId(alias)
        val backend = Backend(SERVER_URL)
        val challenge = backend.challenge("status", id, keyId)
        val status = JSONObject()
            .put("protocol", "cien-tester-v1").put("purpose", "status")
            .put("enrollmentId", id).put("keyId", keyId)
            .put("challengeId", challenge.id).put("nonce", challenge.nonce)
        val response = backend.status(id, status, alias, keys)
        val now = Instant.now().epochSecond
        // Checked after the response, so a slow exchange past the challenge expiry throws.
        check(now < challenge.expiresAt)
        val stage = Gate.stage(response, id, keyId, challenge.id, challenge.nonce, now)
        // Only a non-null administrator flag from the server changes the stored role.
        response.administrator?.let(::setAdminRole)
        // Worked example: with now = 1000 and expiresAt = 1120, decisionDeadline is
        // elapsedRealtime + 120000 ms, which the idle loop later uses to reset the stage.
        mutable.value = mutable.value.copy(
            stage = stage, enrollmentId = id, number = response.number,
            decisionDeadline = SystemClock.elapsedRealtime() +
                (response.expiresAt - now) * 1_000,
            decisionExpiresAt = response.expiresAt,
            serverDetail = response.reason,
            message = when (stage) {
                Stage.UNTESTED -> "Naciśnij Dalej, aby odnowić badanie z zachowaniem numeru i zgody."
                Stage.APPROVED -> "Telefon został zatwierdzony przez serwer. Dostęp do komunikatora wymaga też aktualnego raportu kontroli ryzyka."
                Stage.WAITING_ADMIN -> "Czekamy na zgodę administratora. Stan odświeża się automatycznie, gdy ten ekran jest otwarty."
                Stage.REJECTED -> "Serwer odrzucił dowody lub administrator odmówił dostępu. Skontaktuj się z administratorem."
                else -> "Serwer nadal weryfikuje dowody. Odśwież status później."
            },
        )
    }

    /**
     * Every action fetches its own challenge for its purpose; extra itself receives the protocol
     * fields and is sent as the body, so callers pass a fresh or copied object.
     */
    private fun action(purpose: String, extra: JSONObject = JSONObject()): JSONObject {
        val id = checkNotNull(prefs.getString("id", null))
        val alias = checkNotNull(prefs.getString("alias", null))
        val backend = Backend(SERVER_URL)
        val challenge = backend.challenge(purpose, id, keys.keyId(alias))
        val body = extra.put("protocol", "cien-tester-v1").put("purpose", purpose)
            .put("enrollmentId", id).put("keyId", keys.keyId(alias))
            .put("challengeId", challenge.id).put("nonce", challenge.nonce)
        return backend.action(id, purpose, body, alias, keys)
    }

    /**
     * The options are cleared before the busy check, then status is refreshed so the action runs
     * against a current enrollment; the numbers array is converted to a list of Int.
     */
    fun loadNumbers() {
        if (!configured) return
        mutable.value = mutable.value.copy(availableNumbers = null)
        perform {
            refreshInternal()
            val options = action("number_options").getJSONArray("numbers")
                .let { a -> List(a.length()) { i -> a.getInt(i) } }
            mutable.value = mutable.value.copy(availableNumbers = options)
        }
    }

    /**
     * A null number sends the action without a number field.
     */
    fun changeNumber(number: Int? = null) {
        if (!configured) return
        perform {
            action("number", JSONObject().also {
                if (number != null) it.put("number", number)
            })
            refreshInternal()
            mutable.value = mutable.value.copy(
                availableNumbers = null,
                message = "Numer został zmieniony. Dostęp i parowanie telefonu pozostają zachowane.",
            )
        }
    }

    /**
     * A null from PairingCode.complete rejects the input without any server call. The local flag
     * is committed only after the server reports paired.
     */
    fun pairAdmin(code: String) {
        if (!configured) return
        val accepted = PairingCode.complete(code)
        if (accepted == null) {
            mutable.value = mutable.value.copy(
                message = "Kod parowania musi zawierać dokładnie 8 cyfr. Zachowaj zera na początku.",
            )
            return
        }
        perform {
            // A reply without paired = true throws, so nothing is stored.
            check(action("admin_pair", JSONObject().put("code", accepted)).getBoolean("paired"))
            check(prefs.edit().putBoolean("adminPaired", true).commit())
            AdminNotifications.schedule(getApplication())
            mutable.value = mutable.value.copy(adminPaired = true)
            refreshInternal()
        }
    }

    /**
     * setAdminRole(false) also stops admin notifications if the phone was paired.
     */
    fun revokeAdmin() {
        if (!configured) return
        perform {
            // admin_pair without a code removes this phone's pairing.
            check(!action("admin_pair").getBoolean("paired"))
            setAdminRole(false)
            refreshInternal()
        }
    }

    /**
     * Whatever AdminNotifications.poll returns is shown in the message after a status refresh.
     */
    fun pollAdmin() {
        if (!configured) return
        perform {
            val accepted = AdminNotifications.poll(getApplication())
            refreshInternal()
            mutable.value = mutable.value.copy(
                message = "Odczytano zdarzenia administratora: $accepted. Powiadomienie wymaga " +
                    "zgody systemowej. Szczegóły są w panelu serwera.",
            )
        }
    }

    /**
     * Notifications are scheduled or stopped only when the stored flag actually changes; losing
     * the role clears the admin request list and diagnostics from the screen.
     */
    private fun setAdminRole(administrator: Boolean) {
        val previous = prefs.getBoolean("adminPaired", false)
        check(prefs.edit().putBoolean("adminPaired", administrator).commit())
        if (previous != administrator) {
            if (administrator) {
                AdminNotifications.schedule(getApplication())
            } else {
                AdminNotifications.stop(getApplication())
            }
        }
        mutable.value = mutable.value.copy(
            adminPaired = administrator,
            adminRequests = if (administrator) mutable.value.adminRequests else null,
            adminDiagnostics = if (administrator) mutable.value.adminDiagnostics else emptyList(),
        )
    }

    /**
     * Parse failures become AdminOverviewResponseException with a user-facing message; an existing
     * one passes through unchanged before the broader catches run. The role is then taken from the
     * parsed overview.
     */
    private fun fetchManagement() {
        val id = checkNotNull(prefs.getString("id", null))
        val alias = checkNotNull(prefs.getString("alias", null))
        val keyId = keys.keyId(alias)
        val response = action("admin_management", JSONObject().put("action", "overview"))
        val overview = try {
            AdminOverview.parse(response, id, keyId, Instant.now().epochSecond)
        } catch (exception: AdminOverviewResponseException) {
            throw exception
        } catch (exception: IllegalArgumentException) {
            throw AdminOverviewResponseException(
                "Odpowiedź serwera nie pasuje do tego konta lub ma nieprawidłowe dane. " +
                    "Nie zmieniono roli. Odśwież panel; jeśli błąd wraca, przekaż ten komunikat administratorowi.",
                exception,
            )
        } catch (exception: JSONException) {
            throw AdminOverviewResponseException(
                "Odpowiedź serwera ma nieprawidłowy format ustawień. Nie zmieniono roli. " +
                    "Przekaż ten komunikat administratorowi.",
                exception,
            )
        }
        setAdminRole(overview.administrator)
        // Worked example: 30 remaining seconds gives a managementDeadline of elapsedRealtime +
        // 30000 ms.
        mutable.value = mutable.value.copy(
            management = overview,
            managementDeadline = SystemClock.elapsedRealtime() +
                overview.remainingSeconds(Instant.now().epochSecond) * 1_000L,
            managementMessage = "Stan pobrany z serwera.",
        )
    }

    /**
     * Errors are handled by managementPerform, which also clears the shown overview on failure.
     */
    fun loadManagement() = managementPerform { fetchManagement() }

    /**
     * desired is a deep copy made through toString, and the displayed identity and the tap time
     * are captured before the coroutine starts. The operation is sent only after a fresh overview
     * is fetched, the 60 s window has been kept and validate has accepted it.
     */
    fun manage(payload: JSONObject) {
        val desired = JSONObject(payload.toString())
        val displayed = mutable.value.management?.self
        val observedAt = SystemClock.elapsedRealtime()
        managementPerform {
            // A stored pending action blocks new ones until retryManagement resolves it.
            check(!prefs.contains("pendingAdminAction")) { "Najpierw sprawdź wynik przerwanej operacji." }
            if (displayed == null) {
                throw AdminActionNotSentException(
                    "Brak potwierdzonej tożsamości. Odśwież panel i potwierdź działanie ponownie.",
                )
            }
            mutable.value = mutable.value.copy(
                managementMessage = "Blokada telefonu potwierdzona. Odświeżam stan przed zapisem…",
            )
            fetchManagement()
            // Measured from the tap and including the refetch, so 60000 ms is the total allowed.
            if (SystemClock.elapsedRealtime() - observedAt > 60_000L) {
                throw AdminActionNotSentException(
                    "Odświeżanie trwało zbyt długo. Niczego nie wysłano. Potwierdź działanie ponownie.",
                )
            }
            ConfirmedAdminAction.validate(
                checkNotNull(mutable.value.management), desired, displayed,
                Instant.now().epochSecond,
            )

            // Mutates the copy and not the caller's payload; the request id is a UUID with its
            // dashes removed, which leaves 32 hex characters, and the intent is valid for 300 s.
            val intent = desired.put(
                "intentExpiresAt",
                Instant.now().epochSecond + 300,
            ).put("requestId", UUID.randomUUID().toString().replace("-", ""))
            val envelope = JSONObject()
                .put("enrollmentId", prefs.getString("id", null))
                .put("operation", intent)
            // Committed before sending, so retryManagement later resends the same stored intent
            // and request id.
            check(prefs.edit().putString("pendingAdminAction", envelope.toString()).commit())
            mutable.value = mutable.value.copy(
                managementMessage = "Zapisuję potwierdzoną operację na serwerze…",
                pendingAdminAction = true,
            )
            resumeManagement()
        }
    }

    fun retryManagement() = managementPerform { resumeManagement() }

    /**
     * Sends the stored intent and requires the reply to echo its request id. On 400, 403, 404 or
     * 409 the pending action is dropped; other failures keep it for a retry. After success, a
     * failed refresh is only reported, since the operation is already saved.
     */
    private fun resumeManagement() {
        val pending = JSONObject(
            checkNotNull(prefs.getString("pendingAdminAction", null)),
        )
        // The stored envelope must belong to the current enrollment.
        check(pending.getString("enrollmentId") == prefs.getString("id", null)) {
            "Zapisana operacja dotyczy innego konta."
        }
        val intent = pending.getJSONObject("operation")
        try {
            // A copy is sent because action writes protocol fields into its argument.
            val result = action("admin_management", JSONObject(intent.toString()))
            check(result.getBoolean("saved") &&
                result.getString("requestId") == intent.getString("requestId"))
            if (intent.getString("action") == "policy") {
                val approvalPolicy = result.getJSONObject("policy")
                val enabled = approvalPolicy.getBoolean("enabled")
                val revision = approvalPolicy.getLong("revision")
                val approvedCount = approvalPolicy.getLong("approvedCount")
                val saved = ApprovalPolicy(enabled, revision, approvedCount)
                // A managementDeadline of 0 marks the overview as needing a refresh.
                mutable.value = mutable.value.copy(
                    management = mutable.value.management?.copy(policy = saved),
                    managementDeadline = 0L,
                    managementMessage = "Zapisano: autoakceptacja " +
                        (if (saved.enabled) "WŁĄCZONA" else "WYŁĄCZONA") + ". Odświeżam stan…",
                )
            }
        } catch (exception: ApiError) {
            if (exception.status in setOf(400, 403, 404, 409)) {
                check(prefs.edit().remove("pendingAdminAction").commit())
                mutable.value = mutable.value.copy(pendingAdminAction = false)
            }
            throw exception
        }
        check(prefs.edit().remove("pendingAdminAction").commit())
        mutable.value = mutable.value.copy(pendingAdminAction = false)
        try {
            fetchManagement()
            mutable.value = mutable.value.copy(managementMessage = "Operacja zapisana. Stan odświeżony z serwera.")
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            mutable.value = mutable.value.copy(
                managementDeadline = 0L,
                managementMessage = "Operacja została zapisana. Odśwież role i ustawienia, aby odczytać aktualny stan.",
            )
        }
    }

    /**
     * Clears the management deadline at the start; on failure it keeps the shown overview only for
     * AdminActionNotSentException and clears it otherwise.
     */
    private fun managementPerform(block: () -> Unit) {
        if (!configured || mutable.value.busy) return
        mutable.value = mutable.value.copy(
            busy = true,
            managementDeadline = 0L,
            managementMessage = "Sprawdzam na serwerze…",
        )
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { block() }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                mutable.value = mutable.value.copy(
                    management =
                        if (exception is AdminActionNotSentException) mutable.value.management else null,
                    managementMessage = when (exception) {
                        is ApiError, is AdminOverviewResponseException,
                        is AdminActionNotSentException -> exception.message ?: "Serwer odrzucił operację."
                        else -> "Nie potwierdzono wyniku. Sprawdź połączenie i odblokuj telefon. " +
                            "Jeśli operacja została zapisana do ponowienia, sprawdź jej wynik przyciskiem poniżej."
                    },
                )
            } finally {
                // Keeps the flag in sync with preferences whatever the outcome.
                mutable.value = mutable.value.copy(
                    busy = false,
                    pendingAdminAction = prefs.contains("pendingAdminAction"),
                )
            }
        }
    }

    /**
     * Loads one page of pending requests and at most 20 diagnostics, each cut to 2000 characters.
     * The list deadline is capped at 60 s: an expiry 300 s away gives 60000 ms, while one 45 s
     * away gives 45000 ms.
     */
    private fun fetchAdminRequests(cursor: String? = null) {
        val body = JSONObject()
        if (cursor != null) body.put("cursor", cursor)
        val response = action("admin_requests", body)
        val now = Instant.now().epochSecond
        val page = AdminRequests.page(response, now)
        val diagnostics = response.optJSONArray("diagnostics") ?: JSONArray()
        // More than 20 diagnostics throws IllegalArgumentException and fails the whole load.
        require(diagnostics.length() <= 20)
        val summaries = List(diagnostics.length()) { index ->
            val item = diagnostics.getJSONObject(index)
            val number = item.getInt("number")
            val detail = item.getString("detail").take(2_000)
            "Numer $number: $detail"
        }
        mutable.value = mutable.value.copy(
            adminRequests = page.items,
            adminCursor = page.nextCursor,
            adminDiagnostics = summaries,
            adminListDeadline = SystemClock.elapsedRealtime() +
                min(60L, page.expiresAt - now) * 1_000L,
            adminListExpiresAt = page.expiresAt,
            adminMessage = if (page.items.isEmpty()) "Nie ma nowych zgłoszeń."
            else "Porównaj kod zgłoszenia z kodem na telefonie użytkownika.",
        )
    }

    fun loadAdminRequests(cursor: String? = null) = adminPerform {
        fetchAdminRequests(cursor)
    }

    /**
     * The server's reply must confirm this target and decision before the request is removed
     * locally; a refresh of the list follows.
     */
    fun decideRequest(request: AdminRequest, approve: Boolean) = adminPerform {
        val decision = if (approve) "approve" else "reject"
        val response = action("admin_decision", JSONObject()
            .put("targetEnrollmentId", request.id)
            .put("decision", decision)
            .put("expectedState", request.expectedState))
        AdminRequests.confirmed(response, request.id, decision)
        val message = if (approve) "Zatwierdzono telefon. Otwarty ekran użytkownika odświeży zgodę automatycznie."
        else "Odrzucono zgłoszenie."
        mutable.value = mutable.value.copy(
            adminRequests = mutable.value.adminRequests?.filterNot { it.id == request.id },
            adminMessage = message,
        )
        try {
            fetchAdminRequests()
            // fetchAdminRequests overwrote the message, so the decision result is shown again.
            mutable.value = mutable.value.copy(adminMessage = message)
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            // A deadline of 0 leaves the list visible without expiry and asks for a manual
            // refresh.
            mutable.value = mutable.value.copy(
                adminListDeadline = 0L,
                adminMessage = "$message Odśwież listę, aby zobaczyć pozostałe zgłoszenia.",
            )
        }
    }

    /**
     * Clears the list deadlines at the start; any failure clears the requests, cursor and
     * diagnostics so no decision is taken on a stale list.
     */
    private fun adminPerform(block: () -> Unit) {
        if (!configured || mutable.value.busy) return
        mutable.value = mutable.value.copy(
            busy = true,
            adminMessage = "Łączę z serwerem…",
            adminListDeadline = 0L,
            adminListExpiresAt = 0L,
        )
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { block() }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: ApiError) {
                mutable.value = mutable.value.copy(
                    adminRequests = null, adminCursor = null,
                    adminDiagnostics = emptyList(),
                    adminMessage = exception.message + " Jeśli wygasło sprawdzenie Twojego telefonu, " +
                        "wróć do jego sprawdzenia lub użyj panelu na komputerze.",
                )
            } catch (_: Exception) {
                mutable.value = mutable.value.copy(
                    adminRequests = null, adminCursor = null,
                    adminDiagnostics = emptyList(),
                    adminMessage = "Nie potwierdzono wyniku operacji. Odblokuj telefon, sprawdź Internet " +
                        "i odśwież listę przed ponowną decyzją.",
                )
            } finally {
                mutable.value = mutable.value.copy(busy = false)
            }
        }
    }

    /**
     * Forces the TESTING stage and drops decision deadlines before running the block. Failures go
     * to UNTESTED with a message: ApiError text, a NetworkFailures description for IOException or
     * one exact pinned-key message, and a generic text otherwise.
     */
    private fun perform(block: suspend () -> Unit) {
        if (mutable.value.busy) return
        mutable.value = mutable.value.copy(
            busy = true,
            stage = Stage.TESTING,
            lastAttemptFailed = false,
            message = "Trwa badanie…",
            decisionDeadline = 0,
            decisionExpiresAt = 0,
        )
        val started = SystemClock.elapsedRealtime()
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { block() }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: ApiError) {
                mutable.value = mutable.value.copy(
                    stage = Stage.UNTESTED,
                    message = exception.message ?: "Serwer odrzucił próbę. Spróbuj ponownie.",
                    lastAttemptFailed = true,
                )
            } catch (exception: IOException) {
                mutable.value = mutable.value.copy(
                    stage = Stage.UNTESTED,
                    message = NetworkFailures.describe(exception),
                    lastAttemptFailed = true,
                )
            } catch (exception: Exception) {
                mutable.value = mutable.value.copy(
                    stage = Stage.UNTESTED,
                    message = if (exception.message == "Niezgodny przypięty klucz HTTPS") {
                        NetworkFailures.describe(exception)
                    } else {
                        "Nie udało się ukończyć weryfikacji. Sprawdź połączenie i odblokowanie " +
                            "telefonu. Błąd atestacji, konfiguracji lub odpowiedzi serwera nie " +
                            "przyznaje dostępu. Możesz ponowić próbę."
                    },
                    lastAttemptFailed = true,
                    decisionDeadline = 0,
                    decisionExpiresAt = 0,
                )
            } finally {
                // Keeps the progress state visible for at least 650 ms.
                delay((650 - (SystemClock.elapsedRealtime() - started)).coerceAtLeast(0))
                // Worked example: a block that took 200 ms waits a further 450 ms, while one that
                // took 900 ms clears busy at once.
                mutable.value = mutable.value.copy(busy = false)
            }
        }
    }
}
