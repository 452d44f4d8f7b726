// Stand-in for a second phone: a scripted client that enrols with its own Keystore key and speaks
// the tester protocol through the app's own Backend and DeviceKeys. Why: one Robolectric test runs
// one app, while the tests need another phone beside it (an administrator who approves the app's
// phone, or a user whom the app's administrator approves).
package pl.garvefen.stub

import java.time.LocalDate
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import pl.garvefen.tester.core.Decision
import pl.garvefen.tester.network.Backend
import pl.garvefen.tester.security.DeviceKeys

class StubPhone(url: String = "https://tester-server.example") {
    private val backend = Backend(url)
    private val keys = DeviceKeys()
    private val alias = "stub-phone-${UUID.randomUUID()}"
    lateinit var id: String
        private set
    val keyId: String get() = keys.keyId(alias)

    fun enroll(facts: JSONObject = passingFacts()): StubPhone {
        val challenge = backend.challenge("enroll")
        keys.create(alias, challenge.bytes)
        val certification = JSONObject().put("protocol", PROTOCOL).put("purpose", "enroll")
            .put("challengeId", challenge.id).put("nonce", challenge.nonce).put("keyId", keyId)
            .put("certificateChain", JSONArray(keys.chain(alias))).put("localFacts", facts)
        id = backend.enroll(certification, alias, keys)
        return this
    }

    /** Enrols, is approved on the server's panel and pairs with a panel code: an administrator. */
    fun administrator(server: TesterServer): StubPhone {
        enroll()
        server.decide(id, true)
        check(action("admin_pair", JSONObject().put("code", server.issuePairingCode())).getBoolean("paired"))
        return this
    }

    fun status(): Decision {
        val challenge = backend.challenge("status", id, keyId)
        return backend.status(id, signed("status", challenge.id, challenge.nonce, JSONObject()), alias, keys)
    }

    /** One signed action, with a fresh challenge, as the app sends it. */
    fun action(purpose: String, extra: JSONObject = JSONObject()): JSONObject {
        val challenge = backend.challenge(purpose, id, keyId)
        return backend.action(id, purpose, signed(purpose, challenge.id, challenge.nonce, extra), alias, keys)
    }

    /** As an administrator: decides on a listed request with the state the server showed. */
    fun decide(target: String, approve: Boolean): JSONObject {
        val items = action("admin_requests").getJSONArray("items")
        val item = (0 until items.length()).map(items::getJSONObject).single { it.getString("targetEnrollmentId") == target }
        return action("admin_decision", JSONObject().put("targetEnrollmentId", target)
            .put("decision", if (approve) "approve" else "reject").put("expectedState", item.getString("expectedState")))
    }

    /** Uploads a periodic-check report; a clean one (complete, nothing found) qualifies for auto-approval. */
    fun report(clean: Boolean = true): JSONObject = action("diagnostics", JSONObject().put("report", JSONObject()
        .put("version", 1).put("observedAt", System.currentTimeMillis() / 1000).put("appVersion", 24)
        .put("complete", clean).put("signals", JSONArray(if (clean) emptyList() else listOf("accessibility")))
        .put("unavailable", JSONArray()).put("changes", JSONArray()).put("blocked", false)))

    private fun signed(purpose: String, challengeId: String, nonce: String, extra: JSONObject) =
        extra.put("protocol", PROTOCOL).put("purpose", purpose).put("enrollmentId", id).put("keyId", keyId)
            .put("challengeId", challengeId).put("nonce", nonce)

    companion object {
        private const val PROTOCOL = "cien-tester-v1"

        fun passingFacts(): JSONObject = JSONObject().put("sdk", 35).put("release", "15")
            .put("patch", LocalDate.now().minusDays(20).toString()).put("secureLock", true)
            .put("rootSignals", JSONArray()).put("keySecurityLevel", 1)
    }
}
