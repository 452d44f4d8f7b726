/*
 * Parses and checks a signed connection manifest, and holds the accepted result. verify first
 * checks the envelope's size and key set. It then checks an ECDSA signature over a fixed prefix
 * plus the payload bytes. Only after that does it validate the schema, service ID, version, time
 * window, endpoints, message and install URL. Any failed check throws from require or from the
 * JSON parser instead of returning. validAt repeats verify's clock test so a stored manifest can
 * be rechecked later.
 */
package pl.garvefen.alpha

import java.net.URI
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONObject

/**
 * issued and expires share the seconds scale that verify's 5 * 60 skew and 2_592_000 span assume.
 */
internal data class ConnectionManifest(
    val version: Long,
    val digest: String,
    val issued: Long,
    val expires: Long,
    val endpoints: List<BackendEndpoint>,
    val message: String,
    val installUrl: String
) {
    // Allows the issue time to be up to five minutes ahead of the local clock.
    fun validAt(now: Long): Boolean = issued <= now + 5 * 60 && expires > now

    companion object {
        // The object must contain exactly the expected keys, no more and no fewer.
        private fun JSONObject.keys(expected: Set<String>) = require(keys().asSequence().toSet() == expected)

        /**
         * previousDigest pins the payload hash accepted at minimumVersion, so a manifest with that
         * same version must hash identically.
         */
        fun verify(
            envelope: String,
            publicKey: String,
            serviceId: String,
            now: Long,
            minimumVersion: Long,
            previousDigest: String? = null,
            allowExpired: Boolean = false
        ): ConnectionManifest {
            require(envelope.toByteArray(Charsets.UTF_8).size <= 24576)
            val outer = JSONObject(envelope)
            outer.keys(setOf("payload", "signature"))
            val payload = AlphaCrypto.decode(outer.getString("payload"), 16384)
            val signature = AlphaCrypto.decode(outer.getString("signature"), 80)
            val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(AlphaCrypto.decode(publicKey, 256)))
            val verifier = Signature.getInstance("SHA256withECDSA")
            verifier.initVerify(key)
            // Because this prefix is signed ahead of the payload, a signature made over the
            // payload bytes alone does not verify here.
            verifier.update("CIEN-CONNECTION-V1\n".toByteArray(Charsets.UTF_8))
            verifier.update(payload)
            require(verifier.verify(signature)) { "Nieprawidłowy podpis konfiguracji" }
            val data = JSONObject(String(payload, Charsets.UTF_8))
            data.keys(setOf("schema", "serviceId", "version", "issuedAt", "expiresAt", "endpoints", "message", "installUrl"))
            require(data.getInt("schema") == 1 && data.getString("serviceId") == serviceId)
            // Going through toString accepts the version as a JSON number or a string, and toLong
            // throws on any non-integer text.
            val manifestVersion = data.get("version").toString().toLong()
            // 9_007_199_254_740_992 is 2^53, so every accepted version is an integer a double
            // holds exactly.
            require(manifestVersion in 1 until 9_007_199_254_740_992L && manifestVersion >= minimumVersion)
            val digest = AlphaCrypto.hash(payload)
            // For example, with minimumVersion 7 and a stored digest X, a version-7 payload
            // hashing to Y is rejected, while version 8 passes this check.
            require(manifestVersion != minimumVersion || previousDigest == null || digest == previousDigest) {
                "Zmieniona lub cofnięta konfiguracja"
            }
            val issued = data.getLong("issuedAt")
            val expires = data.getLong("expiresAt")
            // Since && binds tighter than ||, allowExpired skips only the clock window, and the
            // span still must be positive and at most 2_592_000 seconds, which is 30 days.
            require((allowExpired || issued <= now + 5 * 60 && expires > now) && expires > issued && expires - issued <= 2_592_000L)
            val endpointArray = data.getJSONArray("endpoints")
            require(endpointArray.length() in 1..3)
            val endpoints = buildList {
                for (index in 0 until endpointArray.length()) {
                    val endpointObject = endpointArray.getJSONObject(index)
                    endpointObject.keys(setOf("url", "pins"))
                    val endpoint = endpointObject.getString("url")
                    val uri = URI(endpoint)
                    // The exact string comparison rejects any port, path, query, user info or
                    // trailing slash.
                    require(endpoint == "https://${uri.host}" && (uri.host == "backend.example" || Regex("[a-z0-9]+(?:-[a-z0-9]+)*\\.trycloudflare\\.com").matches(uri.host)))
                    val pinArray = endpointObject.getJSONArray("pins")
                    require(pinArray.length() in 1..2)
                    // Each pin must decode to 32 bytes, and duplicates are dropped before joining
                    // with commas.
                    val pins = (0 until pinArray.length()).map { itemIndex -> pinArray.getString(itemIndex).also { require(AlphaCrypto.decode(it, 32).size == 32) } }.distinct()
                    add(BackendEndpoint(endpoint, pins.joinToString(",")))
                }
            }
            require(endpoints.map { it.url }.distinct().size == endpoints.size)
            val message = data.getString("message")
            // Rejects every control character except newline, and the length limit counts UTF-16
            // chars.
            require(message.length <= 400 && message.all { it.code >= 32 || it == '\n' })
            val installUrl = data.getString("installUrl")
            require(endpoints.any { installUrl == "${it.url}/install" })
            return ConnectionManifest(manifestVersion, digest, issued, expires, endpoints, message, installUrl)
        }
    }
}
