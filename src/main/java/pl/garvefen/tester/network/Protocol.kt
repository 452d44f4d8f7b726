/*
 * Validates input from the server and the configuration: base URLs, identifiers, challenges and
 * decisions. Failed checks throw rather than return partial data.
 */
package pl.garvefen.tester.network

import java.net.URI
import java.util.Base64
import org.json.JSONObject
import pl.garvefen.tester.core.Decision

object Protocol {
    fun baseUrl(value: String): String {
        val uri = URI(value)
        require(
            uri.scheme == "https" &&
                !uri.host.isNullOrBlank() &&
                uri.rawUserInfo == null &&
                uri.rawQuery == null &&
                uri.rawFragment == null &&
                (uri.port == -1 || uri.port in 1..65535)
        )
        return value.trimEnd('/')
    }

    fun id(value: String): String {
        require(value.matches(Regex("[A-Za-z0-9_-]{1,128}")))
        return value
    }

    fun challenge(json: JSONObject, now: Long): Challenge {
        val nonce = json.getString("nonce")
        val bytes = Base64.getDecoder().decode(nonce)
        // The round trip rejects any nonce that is not the canonical encoding of exactly 32 bytes.
        require(bytes.size == 32 && Base64.getEncoder().encodeToString(bytes) == nonce)
        val expires = json.getLong("expiresAt")
        // With now = 1000, an expiresAt of 1001 through 1300 is accepted.
        require(expires > now && expires <= now + 300)
        return Challenge(id(json.getString("challengeId")), nonce, bytes, expires)
    }

    /**
     * Only the two ids are format-checked. An absent number or administrator becomes null, and an
     * absent reason becomes empty, capped at 1000 characters.
     */
    fun decision(json: JSONObject) =
        Decision(
            id(json.getString("enrollmentId")),
            json.getString("keyId"),
            id(json.getString("challengeId")),
            json.getString("nonce"),
            json.getString("evidence"),
            json.getString("admin"),
            json.getLong("expiresAt"),
            if (json.has("number")) json.getInt("number") else null,
            json.optString("reason").take(1000),
            if (json.has("administrator")) json.getBoolean("administrator") else null
        )
}
