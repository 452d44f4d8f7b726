// Stand-in for the tester server in its "local-prototype" mode, written from what the app sends and
// parses (Backend, Protocol, Gate, AdminRequests, AdminOverview, RiskChecks, DownloadActivity,
// ActivationActivity, UpdateChecks/AppRelease, AlphaHttp). Why: no such server exists here. It
// serves HTTPS on loopback with its own key (see StubTls) and keeps real state: single-use
// expiring challenges, envelopes verified with the key of the enrolled attestation chain,
// enrolments, evidence, administrators' decisions, the auto-approval policy, renewals, numbers,
// pairing and panel-link codes, admin events, management, diagnostics, releases and downloads.
// The plain Kotlin methods marked "panel" are the server's desktop panel, which tests call.
package pl.garvefen.stub

import java.io.Closeable
import java.net.InetAddress
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneOffset
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs
import okhttp3.CertificatePinner
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okio.Buffer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import pl.garvefen.alpha.AlphaCrypto

class TesterServer : Closeable {
    /** Server time is the real clock plus this offset, which tests move with [advance]. */
    @Volatile var clockOffset: Duration = Duration.ZERO
    /** How long an enrolment's evidence stays current before the phone must renew it. */
    @Volatile var evidenceTtl: Duration = Duration.ofDays(7)
    /** Phone numbers the server hands out. */
    @Volatile var numberPool: IntRange = 10..999
    @Volatile var pageSize = 25
    /** The signing certificate digest that the release catalog and activation name. */
    @Volatile var releaseSigner = "a0ddf70bbef35d6e8168aa10f8a70db907be8adc29742fc7c5bc12a15e9b5c1e"

    private val web = MockWebServer()
    private val tls = StubTls.serverCertificate()
    /** The base64 SHA-256 pin of this server's key, as AlphaHttp's pins take it. */
    val pin: String = CertificatePinner.pin(tls.certificate).removePrefix("sha256/")
    val url: String get() = "https://${web.hostName}:${web.port}"
    /** "METHOD /path" of every request handled, in order. */
    val requests = CopyOnWriteArrayList<String>()

    private class Issued(val id: String, val purpose: String, val enrollmentId: String?, val keyId: String?, val nonce: String, val expiresAt: Long)
    private class Certified(val keyId: String, val key: PublicKey, val evidence: String, val reason: String)
    private class Enrollment(val id: String, val seq: Long, val createdAt: Long) {
        var keyId = ""
        lateinit var key: PublicKey
        var evidence = "pending"
        var reason = ""
        var evidenceAt = 0L
        var admin = "pending"
        var decidedBy = ""
        var number: Int? = null
        var numberChangedAt: Long? = null
        var administrator = false
        var webLinked = false
        var activated = false
        var report: JSONObject? = null
        var reportAt = 0L
        var renewal: Pair<String, JSONObject>? = null
    }
    private class Invitation(val id: String, val actor: String, val target: String, var status: String, val expiresAt: Long)
    private class PanelCode(val kind: String, val expiresAt: Long)
    private class Release(val packageName: String, val versionCode: Long, val versionName: String, val apk: ByteArray) {
        val sha256 = hex(MessageDigest.getInstance("SHA-256").digest(apk))
    }
    private class Refused(val status: Int, message: String) : Exception(message)

    private val random = SecureRandom()
    private val attestationRoots = mutableListOf<X509Certificate>()
    private val challenges = HashMap<String, Issued>()
    private val enrollments = LinkedHashMap<String, Enrollment>()
    private val invitations = LinkedHashMap<String, Invitation>()
    private val codes = HashMap<String, PanelCode>()
    private val results = HashMap<String, JSONObject>()
    private val events = mutableListOf<JSONObject>()
    private val releases = LinkedHashMap<String, Release>()
    private val drops = HashMap<String, Int>()
    private var sequence = 0L
    private var policyEnabled = false
    private var policyRevision = 0L
    private var policyApproved = 0L

    fun start(): TesterServer {
        web.useHttps(HandshakeCertificates.Builder().heldCertificate(tls).build().sslSocketFactory(), false)
        web.protocols = listOf(Protocol.HTTP_1_1)
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
        web.start(InetAddress.getByName("localhost"), 0)
        return this
    }

    override fun close() = web.shutdown()

    fun now(): Long = Instant.now().plus(clockOffset).epochSecond

    fun advance(by: Duration) { clockOffset += by }

    // ---- panel ---------------------------------------------------------------------------------

    @Synchronized fun trustAttestationRoot(root: X509Certificate) { attestationRoots += root }

    /** Panel: an 8-digit code that makes an approved phone an administrator (admin_pair). */
    @Synchronized fun issuePairingCode(): String = code("pair")

    /** Panel: an 8-digit code that links this panel session to an administrator's phone (web_link). */
    @Synchronized fun issueWebLinkCode(): String = code("web_link")

    /** Panel: the server owner decides on a waiting phone, as an administrator would. */
    @Synchronized fun decide(enrollmentId: String, approve: Boolean) {
        val target = checkNotNull(enrollments[enrollmentId]) { "Unknown enrolment" }
        check(target.admin == "pending") { "Already decided" }
        check(!approve || evidenceOf(target) == "passed") { "Approval needs passed evidence" }
        decide(target, approve, "panel")
    }

    /** Panel: removes an enrolment; the phone then hears 404 "Nieznane zgłoszenie". */
    @Synchronized fun forget(enrollmentId: String) {
        enrollments.remove(enrollmentId)
    }

    /** Panel: the enrolments that wait for an administrator's decision, newest first. */
    @Synchronized fun waiting(): List<String> = waitingFor(null).map { it.id }

    /** Panel: what the server holds for an enrolment, or null when it holds none. */
    @Synchronized fun describe(enrollmentId: String): JSONObject? = enrollments[enrollmentId]?.let {
        JSONObject().put("keyId", it.keyId).put("evidence", evidenceOf(it)).put("reason", it.reason)
            .put("admin", it.admin).put("decidedBy", it.decidedBy).put("number", it.number ?: JSONObject.NULL)
            .put("administrator", it.administrator).put("webLinked", it.webLinked).put("activated", it.activated)
            .put("report", it.report ?: JSONObject.NULL)
    }

    /** Panel: publishes an APK; the catalog lists the tester and the communicator. */
    @Synchronized fun publish(packageName: String, versionCode: Long, versionName: String, apk: ByteArray) {
        releases[packageName] = Release(packageName, versionCode, versionName, apk)
    }

    /**
     * Fault: after [after] more requests to this operation (last path segment) pass, the next one
     * is handled, then its response is lost.
     */
    @Synchronized fun dropNextResponse(operation: String, after: Int = 0) { drops[operation] = after }

    // ---- HTTP ----------------------------------------------------------------------------------

    private fun handle(request: RecordedRequest): MockResponse {
        val path = request.path.orEmpty()
        requests += "${request.method} $path"
        return synchronized(this) {
            val response = try {
                route(request.method.orEmpty(), path, request.body.readByteArray())
            } catch (refused: Refused) {
                json(JSONObject().put("error", refused.message), refused.status)
            } catch (_: JSONException) {
                json(JSONObject().put("error", "Nieprawidłowe żądanie"), 400)
            } catch (_: IllegalArgumentException) {
                json(JSONObject().put("error", "Nieprawidłowe żądanie"), 400)
            }
            val operation = path.substringAfterLast('/')
            when (val left = drops[operation]) {
                null -> Unit
                0 -> { drops.remove(operation); response.setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST) }
                else -> drops[operation] = left - 1
            }
            response
        }
    }

    private fun route(method: String, path: String, body: ByteArray): MockResponse {
        if (method == "GET") return when (path) {
            "/health" -> json(JSONObject().put("status", "ok").put("mode", "local-prototype"))
            "/v1/releases" -> json(catalog())
            "/install/tester.apk" -> apk(release("pl.garvefen.tester"))
            else -> throw Refused(404, "Nie ma takiej ścieżki")
        }
        if (method != "POST") throw Refused(405, "Niedozwolona metoda")
        val request = JSONObject(String(body, Charsets.UTF_8))
        if (path == "/v1/challenges") return json(challenge(request))
        if (path == "/v1/enrollments") return json(enroll(request))
        val match = Regex("/v1/enrollments/([A-Za-z0-9_-]{1,128})/([a-z_]+)").matchEntire(path)
            ?: throw Refused(404, "Nie ma takiej ścieżki")
        val (id, operation) = match.destructured
        val enrollment = enrollments[id] ?: throw Refused(404, UNKNOWN)
        if (operation == "renew") return json(renew(enrollment, request))
        if (operation !in ACTIONS) throw Refused(404, "Nie ma takiej ścieżki")
        val payload = opened(enrollment, request, operation)
        return when (operation) {
            "status" -> json(decision(enrollment, payload))
            "diagnostics" -> json(diagnostics(enrollment, payload))
            "number_options" -> json(numberOptions(enrollment))
            "number" -> json(changeNumber(enrollment, payload))
            "admin_pair" -> json(pair(enrollment, payload))
            "admin_events" -> json(adminEvents(enrollment, payload))
            "admin_requests" -> json(adminRequests(enrollment, payload))
            "admin_decision" -> json(adminDecision(enrollment, payload))
            "admin_management" -> json(management(enrollment, payload))
            "download" -> { requireApproved(enrollment); apk(release("pl.garvefen.communicator")) }
            else -> json(activate(enrollment, payload))
        }
    }

    private fun json(body: JSONObject, status: Int = 200) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    private fun apk(release: Release) = MockResponse()
        .setHeader("Content-Type", "application/vnd.android.package-archive")
        .setHeader("X-Cien-Sha256", release.sha256).setBody(Buffer().write(release.apk))

    // ---- challenges and envelopes --------------------------------------------------------------

    private fun challenge(request: JSONObject): JSONObject {
        val purpose = request.getString("purpose")
        require(purpose in PURPOSES)
        val enrollmentId = request.optString("enrollmentId").ifEmpty { null }
        val keyId = request.optString("keyId").ifEmpty { null }
        if (purpose == "enroll") {
            require(enrollmentId == null && keyId == null)
        } else {
            val enrollment = enrollments[requireNotNull(enrollmentId)] ?: throw Refused(404, UNKNOWN)
            if (keyId != enrollment.keyId) throw Refused(409, STALE_KEY)
        }
        challenges.values.removeIf { it.expiresAt <= now() }
        val issued = Issued(token(), purpose, enrollmentId, keyId, b64(bytes(32)), now() + CHALLENGE_SECONDS)
        challenges[issued.id] = issued
        return JSONObject().put("challengeId", issued.id).put("nonce", issued.nonce).put("expiresAt", issued.expiresAt)
    }

    /** Consumes the challenge a payload names: it must be unused, unexpired and issued for exactly this use. */
    private fun take(payload: JSONObject, purpose: String, enrollmentId: String?, keyId: String?): Issued {
        val issued = challenges.remove(payload.getString("challengeId")) ?: throw Refused(409, "Wyzwanie nieznane lub już użyte")
        if (issued.expiresAt <= now()) throw Refused(409, "Wyzwanie wygasło")
        if (issued.purpose != purpose || issued.enrollmentId != enrollmentId || issued.keyId != keyId ||
            issued.nonce != payload.getString("nonce")
        ) throw Refused(400, "Wyzwanie nie pasuje do żądania")
        return issued
    }

    /** Opens an envelope signed with the enrolment's current key and consumes its challenge. */
    private fun opened(enrollment: Enrollment, envelope: JSONObject, purpose: String): JSONObject {
        val bytes = unb64(envelope.getString("payload"))
        if (!verify(enrollment.key, bytes, envelope.getString("signature"))) throw Refused(401, BAD_SIGNATURE)
        val payload = JSONObject(String(bytes, Charsets.UTF_8))
        require(payload.getString("protocol") == PROTOCOL && payload.getString("purpose") == purpose &&
            payload.getString("enrollmentId") == enrollment.id)
        if (payload.getString("keyId") != enrollment.keyId) throw Refused(409, STALE_KEY)
        take(payload, purpose, enrollment.id, enrollment.keyId)
        return payload
    }

    // ---- enrolment, evidence, renewal ----------------------------------------------------------

    private fun enroll(envelope: JSONObject): JSONObject {
        val bytes = unb64(envelope.getString("payload"))
        val certification = JSONObject(String(bytes, Charsets.UTF_8))
        require(certification.getString("protocol") == PROTOCOL && certification.getString("purpose") == "enroll")
        val issued = take(certification, "enroll", null, null)
        val certified = certified(certification, issued, bytes, envelope.getString("signature"))
        if (enrollments.values.any { it.keyId == certified.keyId }) throw Refused(409, "Ten klucz jest już zgłoszony")
        val enrollment = Enrollment(UUID.randomUUID().toString(), ++sequence, now())
        apply(enrollment, certified)
        enrollments[enrollment.id] = enrollment
        event("enrollment", enrollment, "Nowe zgłoszenie telefonu ${reference(enrollment)}")
        autoApprove(enrollment)
        return JSONObject().put("enrollmentId", enrollment.id)
    }

    /**
     * The renew packet: an approval signed with the enrolled (old) key, carrying the new key's
     * signed certification. A resend of a packet already applied gets the same answer.
     */
    private fun renew(enrollment: Enrollment, packet: JSONObject): JSONObject {
        val packetKey = packet.getString("payload") + "." + packet.getString("signature")
        enrollment.renewal?.let { (applied, answer) -> if (applied == packetKey) return answer }
        val bytes = unb64(packet.getString("payload"))
        if (!verify(enrollment.key, bytes, packet.getString("signature"))) throw Refused(401, BAD_SIGNATURE)
        val approval = JSONObject(String(bytes, Charsets.UTF_8))
        require(approval.getString("protocol") == PROTOCOL && approval.getString("purpose") == "renew" &&
            approval.getString("enrollmentId") == enrollment.id)
        if (approval.getString("keyId") != enrollment.keyId) throw Refused(409, STALE_KEY)
        val issued = take(approval, "renew", enrollment.id, enrollment.keyId)
        val newBytes = unb64(approval.getString("newPayload"))
        val certification = JSONObject(String(newBytes, Charsets.UTF_8))
        require(certification.getString("protocol") == PROTOCOL && certification.getString("purpose") == "renew_key" &&
            certification.getString("enrollmentId") == enrollment.id && certification.getString("oldKeyId") == enrollment.keyId &&
            certification.getString("challengeId") == issued.id && certification.getString("nonce") == issued.nonce)
        val certified = certified(certification, issued, newBytes, approval.getString("newSignature"))
        if (enrollments.values.any { it.keyId == certified.keyId }) throw Refused(409, "Ten klucz jest już zgłoszony")
        apply(enrollment, certified)
        val answer = JSONObject().put("renewed", true).put("enrollmentId", enrollment.id).put("keyId", enrollment.keyId)
        enrollment.renewal = packetKey to answer
        if (enrollment.admin == "pending") event("renewal", enrollment, "Telefon ${reference(enrollment)} odnowił badanie")
        autoApprove(enrollment)
        return answer
    }

    /** Checks the chain a certification sends, binds the key to it and derives the evidence. */
    private fun certified(certification: JSONObject, issued: Issued, signed: ByteArray, signature: String): Certified {
        val encoded = certification.getJSONArray("certificateChain")
        require(encoded.length() in 1..5)
        val factory = CertificateFactory.getInstance("X.509")
        val chain = (0 until encoded.length()).map {
            factory.generateCertificate(unb64(encoded.getString(it)).inputStream()) as X509Certificate
        }
        val leaf = chain.first()
        if (!verify(leaf.publicKey, signed, signature)) throw Refused(401, BAD_SIGNATURE)
        val keyId = hex(MessageDigest.getInstance("SHA-256").digest(leaf.publicKey.encoded))
        if (certification.getString("keyId") != keyId) throw Refused(400, "Identyfikator klucza nie odpowiada certyfikatowi")
        for (index in 0 until chain.size - 1) {
            runCatching { chain[index].verify(chain[index + 1].publicKey) }
                .onFailure { throw Refused(400, "Łańcuch certyfikatów jest przerwany") }
        }
        val record = runCatching { Attestation.read(leaf) }.getOrElse { throw Refused(400, "Nieczytelne rozszerzenie atestacji") }
        if (record != null && !record.challenge.contentEquals(unb64(issued.nonce))) {
            throw Refused(400, "Atestacja nie dotyczy wydanego wyzwania")
        }
        val (evidence, reason) = evaluate(chain, record, certification.getJSONObject("localFacts"))
        return Certified(keyId, leaf.publicKey, evidence, reason)
    }

    /** The server's own verdict on the facts and the attestation: "passed" or "rejected", with reasons. */
    private fun evaluate(chain: List<X509Certificate>, record: AttestationRecord?, facts: JSONObject): Pair<String, String> {
        val problems = mutableListOf<String>()
        val notes = mutableListOf<String>()
        val now = now()
        val today = LocalDate.ofInstant(Instant.ofEpochSecond(now), ZoneOffset.UTC)
        if (attestationRoots.none { it == chain.last() }) problems += "łańcuch atestacji nie prowadzi do zaufanego korzenia"
        if (chain.any { Date(now * 1000) !in it.notBefore..it.notAfter }) problems += "certyfikat atestacji poza okresem ważności"
        if (record == null) {
            problems += "brak atestacji klucza"
        } else {
            when (record.securityLevel) {
                1 -> notes += "klucz w TEE"
                2 -> notes += "klucz w StrongBox"
                else -> problems += "klucz programowy"
            }
            if (record.deviceLocked && record.verifiedBootState == 0) notes += "Verified Boot zweryfikowany, bootloader zablokowany"
            else problems += "bootloader odblokowany lub system niezweryfikowany"
            val patch = runCatching { YearMonth.of(record.osPatchLevel / 100, record.osPatchLevel % 100) }.getOrNull()
            if (patch == null || patch.atEndOfMonth().isBefore(today.minusDays(PATCH_DAYS))) problems += "poprawki starsze niż $PATCH_DAYS dni"
            else notes += "poprawki $patch"
        }
        if (facts.getInt("sdk") < 34) problems += "Android starszy niż 14" else notes += "Android ${facts.getString("release")}"
        if (facts.opt("secureLock") != true) problems += "brak bezpiecznej blokady ekranu" else notes += "blokada ekranu"
        val signals = facts.getJSONArray("rootSignals")
        if (signals.length() > 0) problems += "sygnały modyfikacji: " + (0 until signals.length()).joinToString { signals.getString(it) }
        if (facts.getInt("keySecurityLevel") !in 1..2) problems += "Keystore zgłasza klucz programowy"
        return if (problems.isEmpty()) "passed" to "Dowody zaliczone: ${notes.joinToString()}."
        else "rejected" to "Dowody odrzucone: ${problems.joinToString("; ")}."
    }

    private fun apply(enrollment: Enrollment, certified: Certified) {
        enrollment.keyId = certified.keyId
        enrollment.key = certified.key
        enrollment.evidence = certified.evidence
        enrollment.reason = certified.reason
        enrollment.evidenceAt = now()
    }

    /** Evidence older than [evidenceTtl] no longer counts: the phone must renew it. */
    private fun evidenceOf(enrollment: Enrollment) =
        if (enrollment.evidence != "pending" && now() - enrollment.evidenceAt > evidenceTtl.seconds) "unknown" else enrollment.evidence

    private fun reasonOf(enrollment: Enrollment) =
        if (evidenceOf(enrollment) == "unknown") "Dowody wygasły; telefon musi ponowić badanie." else enrollment.reason

    private fun approved(enrollment: Enrollment) = evidenceOf(enrollment) == "passed" && enrollment.admin == "approved"

    private fun requireApproved(enrollment: Enrollment) {
        if (!approved(enrollment)) throw Refused(403, "Telefon nie ma aktualnego zatwierdzenia.")
    }

    private fun decision(enrollment: Enrollment, payload: JSONObject) = JSONObject()
        .put("enrollmentId", enrollment.id).put("keyId", enrollment.keyId)
        .put("challengeId", payload.getString("challengeId")).put("nonce", payload.getString("nonce"))
        .put("evidence", evidenceOf(enrollment)).put("admin", enrollment.admin)
        .put("expiresAt", now() + DECISION_SECONDS).put("reason", reasonOf(enrollment))
        .put("administrator", enrollment.administrator)
        .apply { enrollment.number?.let { put("number", it) } }

    // ---- decisions, auto-approval, numbers -----------------------------------------------------

    private fun decide(target: Enrollment, approve: Boolean, by: String) {
        target.admin = if (approve) "approved" else "rejected"
        target.decidedBy = by
        if (approve && target.number == null) target.number = free().randomOrNull()
        event("decision", target, "Telefon ${reference(target)}: " + if (approve) "zatwierdzony" else "odrzucony")
    }

    /** With the policy on, a waiting phone with passed evidence and a clean, current report is approved. */
    private fun autoApprove(enrollment: Enrollment) {
        val report = enrollment.report ?: return
        if (!policyEnabled || enrollment.admin != "pending" || evidenceOf(enrollment) != "passed" || policyApproved >= 200) return
        if (now() - enrollment.reportAt > REPORT_SECONDS || !report.getBoolean("complete") || report.getBoolean("blocked")) return
        if (listOf("signals", "unavailable", "changes").any { report.getJSONArray(it).length() > 0 }) return
        policyApproved++
        decide(enrollment, true, "policy")
    }

    private fun free() = numberPool.filter { number -> enrollments.values.none { it.number == number } }

    private fun numberOptions(enrollment: Enrollment): JSONObject {
        requireApproved(enrollment)
        return JSONObject().put("numbers", JSONArray(free().shuffled(random).take(50).sorted()))
    }

    private fun changeNumber(enrollment: Enrollment, payload: JSONObject): JSONObject {
        requireApproved(enrollment)
        enrollment.numberChangedAt?.let { if (now() - it < 60) throw Refused(429, "Numer można zmienić raz na minutę.") }
        val next = if (!payload.has("number")) {
            free().randomOrNull() ?: throw Refused(409, "Brak wolnych numerów.")
        } else {
            val wanted = payload.getInt("number")
            if (wanted !in numberPool) throw Refused(400, "Numer spoza puli.")
            if (enrollments.values.any { it !== enrollment && it.number == wanted }) throw Refused(409, "Numer jest zajęty.")
            wanted
        }
        enrollment.number = next
        enrollment.numberChangedAt = now()
        return JSONObject().put("number", next)
    }

    private fun diagnostics(enrollment: Enrollment, payload: JSONObject): JSONObject {
        val report = payload.getJSONObject("report")
        require(report.getInt("version") == 1)
        if (abs(report.getLong("observedAt") - now()) > 600) throw Refused(400, "Raport ma nieaktualny czas obserwacji.")
        listOf("signals", "unavailable", "changes").forEach { report.getJSONArray(it) }
        enrollment.report = report
        enrollment.reportAt = now()
        autoApprove(enrollment)
        return JSONObject().put("stored", true).put("enrollmentId", enrollment.id)
            .put("complete", report.getBoolean("complete") && !report.getBoolean("blocked"))
    }

    // ---- administrators ------------------------------------------------------------------------

    private fun requireAdmin(enrollment: Enrollment) {
        if (!enrollment.administrator) throw Refused(403, "Ten telefon nie ma roli administratora.")
        if (!approved(enrollment)) throw Refused(403, "Sprawdzenie telefonu administratora wygasło.")
    }

    /** With a code from the panel the phone becomes an administrator; without one it unpairs. */
    private fun pair(enrollment: Enrollment, payload: JSONObject): JSONObject {
        if (!payload.has("code")) {
            enrollment.administrator = false
            return JSONObject().put("paired", false)
        }
        requireApproved(enrollment)
        val code = codes.remove(payload.getString("code"))
        if (code == null || code.kind != "pair" || code.expiresAt <= now()) throw Refused(403, "Nieprawidłowy lub wygasły kod parowania.")
        enrollment.administrator = true
        return JSONObject().put("paired", true)
    }

    private fun adminEvents(enrollment: Enrollment, payload: JSONObject): JSONObject {
        requireAdmin(enrollment)
        val cursor = payload.optLong("cursor", 0)
        val page = events.filter { it.getLong("id") > cursor }.take(200)
        return JSONObject().put("events", JSONArray(page)).put("cursor", page.lastOrNull()?.getLong("id") ?: cursor)
    }

    private fun waitingFor(self: Enrollment?) = enrollments.values
        .filter { it !== self && it.admin == "pending" && it.evidence != "pending" }
        .sortedByDescending { it.seq }

    private fun stateOf(enrollment: Enrollment) = hex(MessageDigest.getInstance("SHA-256").digest(
        "${enrollment.id}|${enrollment.keyId}|${evidenceOf(enrollment)}|${enrollment.admin}|${enrollment.evidenceAt}".toByteArray(),
    ))

    private fun adminRequests(enrollment: Enrollment, payload: JSONObject): JSONObject {
        requireAdmin(enrollment)
        val waiting = waitingFor(enrollment)
        val start = if (!payload.has("cursor")) 0 else {
            val after = enrollments[payload.getString("cursor")] ?: throw Refused(400, "Nieznany kursor.")
            waiting.indexOfFirst { it.seq < after.seq }.let { if (it < 0) waiting.size else it }
        }
        val page = waiting.drop(start).take(pageSize)
        val items = page.map {
            val evidence = evidenceOf(it)
            JSONObject().put("targetEnrollmentId", it.id).put("reference", reference(it)).put("createdAt", it.createdAt)
                .put("evidence", evidence).put("reason", reasonOf(it).take(500))
                .put("canApprove", evidence == "passed").put("expectedState", stateOf(it))
        }
        val diagnostics = enrollments.values.filter { it.admin == "approved" && it.number != null }
            .mapNotNull { member -> diagnosticLine(member)?.let { JSONObject().put("number", member.number).put("detail", it) } }
            .take(20)
        return JSONObject().put("items", JSONArray(items)).put("expiresAt", now() + PAGE_SECONDS)
            .put("nextCursor", if (start + page.size < waiting.size) page.last().id else JSONObject.NULL)
            .put("diagnostics", JSONArray(diagnostics))
    }

    /** A line for the administrators when a member's periodic check is missing, late or not clean. */
    private fun diagnosticLine(member: Enrollment): String? {
        val report = member.report ?: return "brak przesłanej kontroli okresowej"
        if (now() - member.reportAt > REPORT_SECONDS) return "kontrola okresowa przeterminowana"
        fun listed(name: String, label: String) = report.getJSONArray(name).let { array ->
            if (array.length() == 0) null else "$label: " + (0 until array.length()).joinToString { array.getString(it) }
        }
        return listOfNotNull(
            listed("signals", "sygnały"), listed("unavailable", "braki"), listed("changes", "zmiany"),
            "podpis testera niezgodny".takeIf { report.getBoolean("blocked") },
            "raport niekompletny".takeIf { !report.getBoolean("complete") },
        ).joinToString("; ").ifEmpty { null }
    }

    private fun adminDecision(enrollment: Enrollment, payload: JSONObject): JSONObject {
        requireAdmin(enrollment)
        val target = enrollments[payload.getString("targetEnrollmentId")] ?: throw Refused(404, UNKNOWN)
        val decision = payload.getString("decision")
        require(decision == "approve" || decision == "reject")
        if (target === enrollment) throw Refused(403, "Nie można decydować o własnym telefonie.")
        if (target.admin != "pending" || payload.getString("expectedState") != stateOf(target)) {
            throw Refused(409, "Zgłoszenie zmieniło się. Odśwież listę.")
        }
        if (decision == "approve" && evidenceOf(target) != "passed") throw Refused(409, "Zatwierdzenie wymaga zaliczonych dowodów.")
        decide(target, decision == "approve", enrollment.id)
        return JSONObject().put("saved", true).put("targetEnrollmentId", target.id).put("decision", decision)
    }

    private fun identity(enrollment: Enrollment) = JSONObject().put("id", enrollment.id).put("keyId", enrollment.keyId)
        .put("number", enrollment.number ?: JSONObject.NULL).put("administrator", enrollment.administrator)

    private fun statusOf(invitation: Invitation) =
        if (invitation.status == "pending" && invitation.expiresAt <= now()) "expired" else invitation.status

    private fun invitations(filter: (Invitation) -> Boolean) = JSONArray(invitations.values.filter(filter).mapNotNull {
        val actor = enrollments[it.actor] ?: return@mapNotNull null
        val target = enrollments[it.target] ?: return@mapNotNull null
        JSONObject().put("id", it.id).put("actor", identity(actor)).put("target", identity(target))
            .put("status", statusOf(it)).put("expiresAt", it.expiresAt)
    })

    private fun otherAdministrators(enrollment: Enrollment) =
        enrollments.values.any { it !== enrollment && it.administrator && approved(it) }

    private fun policy() = JSONObject().put("enabled", policyEnabled).put("revision", policyRevision).put("approvedCount", policyApproved)

    private fun overview(enrollment: Enrollment) = JSONObject()
        .put("self", identity(enrollment)).put("administrator", enrollment.administrator)
        .put("devices", JSONArray(
            if (!enrollment.administrator) emptyList()
            else enrollments.values.filter { it !== enrollment && approved(it) }.take(200).map(::identity),
        ))
        .put("incoming", invitations { it.target == enrollment.id })
        .put("outgoing", invitations { it.actor == enrollment.id })
        .put("canResign", enrollment.administrator && otherAdministrators(enrollment))
        .put("policy", policy()).put("expiresAt", now() + OVERVIEW_SECONDS)

    /** Overview, or one confirmed operation, applied once per requestId (a resend gets the saved answer). */
    private fun management(enrollment: Enrollment, payload: JSONObject): JSONObject {
        val action = payload.getString("action")
        if (action == "overview") return overview(enrollment)
        val requestId = payload.getString("requestId")
        require(Regex("[0-9a-f]{32}").matches(requestId))
        results["${enrollment.id}/$requestId"]?.let { return it }
        val expires = payload.getLong("intentExpiresAt")
        if (expires <= now()) throw Refused(409, "Potwierdzenie wygasło. Niczego nie zmieniono.")
        if (expires > now() + 900) throw Refused(400, "Zbyt odległy termin potwierdzenia.")
        val answer = JSONObject().put("saved", true).put("requestId", requestId)
        fun invitation(mine: (Invitation) -> Boolean): Invitation =
            invitations[payload.getString("inviteId")]?.takeIf { mine(it) && statusOf(it) == "pending" }
                ?: throw Refused(409, "Zaproszenie nie jest już aktywne.")
        when (action) {
            "policy" -> {
                requireAdmin(enrollment)
                if (payload.getLong("expectedRevision") != policyRevision) throw Refused(409, "Ustawienie zmieniło się. Odśwież stan.")
                policyEnabled = payload.getBoolean("enabled")
                policyRevision++
                if (policyEnabled) enrollments.values.toList().forEach(::autoApprove)
                answer.put("policy", policy())
            }
            "invite" -> {
                requireAdmin(enrollment)
                val target = enrollments[payload.getString("target")]
                if (target == null || target === enrollment || target.keyId != payload.getString("targetKeyId") ||
                    !approved(target) || target.administrator
                ) throw Refused(409, "Nie można zaprosić tego telefonu.")
                val invitation = Invitation(token(), enrollment.id, target.id, "pending", now() + INVITATION_SECONDS)
                invitations[invitation.id] = invitation
                event("invitation", target, "Zaproszenie do roli administratora dla ${reference(target)}")
                answer.put("inviteId", invitation.id)
            }
            "accept" -> {
                requireApproved(enrollment)
                invitation { it.target == enrollment.id }.status = "accepted"
                enrollment.administrator = true
            }
            "decline" -> invitation { it.target == enrollment.id }.status = "declined"
            "cancel" -> {
                requireAdmin(enrollment)
                invitation { it.actor == enrollment.id }.status = "cancelled"
            }
            "resign" -> {
                requireAdmin(enrollment)
                if (!otherAdministrators(enrollment)) throw Refused(409, "Jesteś ostatnim aktywnym administratorem.")
                enrollment.administrator = false
            }
            "web_link" -> {
                requireAdmin(enrollment)
                val code = codes.remove(payload.getString("code"))
                if (code == null || code.kind != "web_link" || code.expiresAt <= now()) throw Refused(403, "Nieprawidłowy lub wygasły kod powiązania.")
                enrollment.webLinked = true
            }
            else -> throw Refused(400, "Nieznane działanie administratora.")
        }
        results["${enrollment.id}/$requestId"] = answer
        return answer
    }

    // ---- releases and activation ---------------------------------------------------------------

    private fun release(packageName: String) = releases[packageName] ?: throw Refused(404, "Brak opublikowanego wydania.")

    private fun catalog() = JSONObject().put("schema", 1).put("releases", JSONArray(releases.values.map {
        JSONObject().put("package", it.packageName).put("versionCode", it.versionCode).put("versionName", it.versionName)
            .put("size", it.apk.size).put("sha256", it.sha256).put("signerSha256", releaseSigner)
    }))

    private fun activate(enrollment: Enrollment, payload: JSONObject): JSONObject {
        requireApproved(enrollment)
        val descriptor = payload.getString("descriptor")
        val fields = JSONObject(descriptor)
        if (fields.getString("package") != "pl.garvefen.communicator" || fields.getString("signer") != releaseSigner ||
            !AlphaCrypto.verify(fields.getString("authPublic"), AlphaCrypto.activationBytes(descriptor), payload.getString("communicatorProof"))
        ) throw Refused(403, "Komunikator nie przedstawił ważnego dowodu.")
        enrollment.activated = true
        return JSONObject().put("activated", true).put("enrollmentId", enrollment.id)
    }

    // ---- helpers -------------------------------------------------------------------------------

    private fun event(kind: String, about: Enrollment, text: String) {
        events += JSONObject().put("id", events.size + 1L).put("kind", kind).put("reference", reference(about))
            .put("createdAt", now()).put("text", text)
    }

    private fun code(kind: String): String {
        codes.values.removeIf { it.expiresAt <= now() }
        var value: String
        do value = "%08d".format(random.nextInt(100_000_000)) while (value in codes)
        codes[value] = PanelCode(kind, now() + CODE_SECONDS)
        return value
    }

    private fun bytes(n: Int) = ByteArray(n).also(random::nextBytes)
    private fun token() = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes(24))

    private companion object {
        const val PROTOCOL = "cien-tester-v1"
        const val UNKNOWN = "Nieznane zgłoszenie"
        const val STALE_KEY = "Klucz nie jest aktualnym kluczem zgłoszenia."
        const val BAD_SIGNATURE = "Nieprawidłowy podpis."
        const val CHALLENGE_SECONDS = 60L
        const val DECISION_SECONDS = 120L
        const val PAGE_SECONDS = 120L
        const val OVERVIEW_SECONDS = 120L
        const val INVITATION_SECONDS = 600L
        const val CODE_SECONDS = 600L
        const val REPORT_SECONDS = 7L * 24 * 3600
        const val PATCH_DAYS = 90L
        val ACTIONS = setOf(
            "status", "diagnostics", "number", "number_options", "admin_pair", "admin_events",
            "admin_requests", "admin_decision", "admin_management", "download", "activate",
        )
        val PURPOSES = ACTIONS + setOf("enroll", "renew")

        fun reference(enrollment: Enrollment) = enrollment.id.take(8).uppercase(Locale.ROOT)
        fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
        fun unb64(text: String): ByteArray = Base64.getDecoder().decode(text)
        fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
        fun verify(key: PublicKey, bytes: ByteArray, signature: String) = runCatching {
            Signature.getInstance("SHA256withECDSA").run { initVerify(key); update(bytes); verify(unb64(signature)) }
        }.getOrDefault(false)
    }
}
