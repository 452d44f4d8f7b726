/*
 * Sends the tester's requests to the server through AlphaHttp and turns the replies into protocol
 * objects. Signed calls wrap their payload with envelope, and ids in paths pass through
 * Protocol.id first. Server rejections surface as ApiError. Transport IOExceptions surface as
 * NetworkFailure, labelled by the last path segment for NetworkFailures.describe.
 */
package pl.garvefen.tester.network

import java.io.IOException
import java.time.Instant
import org.json.JSONObject
import pl.garvefen.alpha.AlphaApiError
import pl.garvefen.alpha.AlphaHttp
import pl.garvefen.tester.core.Decision
import pl.garvefen.tester.security.DeviceKeys
import pl.garvefen.tester.security.b64

/**
 * pins goes unchanged to every AlphaHttp instance. base is validated once here, so a bad URL fails
 * at construction.
 */
class Backend(url: String, private val pins: String = "RU3FFrIWZI9PxptQRLBjNViWyB+XSu4eK5SOUHTOzfg=") {
    private val base = Protocol.baseUrl(url)

    fun health() {
        val response = request("/health", null)
        // Only status "ok" together with mode "local-prototype" passes; anything else makes check
        // throw IllegalStateException.
        check(
            response.optString("status") == "ok" &&
                response.optString("mode") == "local-prototype"
        ) { "Nieoczekiwana odpowiedź serwera" }
    }

    /**
     * org.json drops a key put with a null value, so an omitted enrollmentId or keyId is not sent
     * at all.
     */
    fun challenge(purpose: String, enrollmentId: String? = null, keyId: String? = null): Challenge =
        Protocol.challenge(
            post("/v1/challenges", JSONObject()
                .put("purpose", purpose)
                .put("enrollmentId", enrollmentId)
                .put("keyId", keyId)),
            now = Instant.now().epochSecond
        )

    fun enroll(payload: JSONObject, alias: String, keys: DeviceKeys): String =
        Protocol.id(
            post("/v1/enrollments",
                envelope(payload, alias, keys))
                .getString("enrollmentId")
        )

    fun status(
        enrollmentId: String,
        payload: JSONObject,
        alias: String,
        keys: DeviceKeys
    ): Decision = Protocol.decision(
        post(
            "/v1/enrollments/${Protocol.id(enrollmentId)}/status",
            envelope(payload, alias, keys)
        )
    )

    fun action(
        id: String,
        action: String,
        payload: JSONObject,
        alias: String,
        keys: DeviceKeys
    ): JSONObject {
        // The action becomes a path segment verbatim, so any other name throws
        // IllegalArgumentException before a request.
        require(action in setOf("diagnostics", "number", "number_options", "admin_pair", "admin_events", "admin_requests", "admin_decision", "admin_management"))
        return post(
            "/v1/enrollments/${Protocol.id(id)}/$action",
            envelope(payload, alias, keys)
        )
    }

    /**
     * The packet is posted as given, with no envelope or signature.
     */
    fun renew(id: String, packet: JSONObject): JSONObject =
        post("/v1/enrollments/${Protocol.id(id)}/renew", packet)

    fun envelope(payload: JSONObject, alias: String, keys: DeviceKeys): JSONObject {
        // The payload is serialised once, and those same bytes are both encoded and signed, so the
        // signature covers exactly what is sent.
        val bytes = payload.toString().toByteArray()
        return JSONObject()
            .put("payload", bytes.b64())
            .put("signature", keys.sign(alias, bytes))
    }

    private fun post(path: String, body: JSONObject?) =
        request(path, body)

    private fun request(path: String, body: JSONObject?) = try {
        requestInternal(path, body)
    } catch (error: IOException) {
        // For example, "/v1/enrollments/abc/status" gives "status", while "number" or the admin
        // actions fall to the generic label.
        val operation = when (path.substringAfterLast('/')) {
            "health" -> "sprawdzenie serwera (GET)"
            "challenges" -> "pobranie wyzwania (POST)"
            "enrollments" -> "zgłoszenie telefonu (POST)"
            "status" -> "odczyt dostępu (POST)"
            "diagnostics" -> "zapis diagnostyki (POST)"
            "renew" -> "odnowienie badania (POST)"
            else -> "żądanie API (POST)"
        }
        throw NetworkFailure(operation, error)
    }

    private fun requestInternal(path: String, body: JSONObject?) = try {
        // A new client is built for each call. A null body means the health GET, and path is then
        // unused.
        AlphaHttp(base, pins).let { api ->
            if (body == null) api.health() else api.post(path, body)
        }
    } catch (error: AlphaApiError) {
        throw ApiError(
            error.status,
            error.message ?: "Serwer odrzucił próbę"
        )
    }
}
