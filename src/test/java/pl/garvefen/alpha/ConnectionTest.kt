/*
 * Tests the signed connection manifest, the resolver built on it, and the release catalog parser.
 * envelope builds a JSON payload with schema, service id, version, a one-day validity window,
 * pinned endpoints, a message and an install URL. It signs a fixed domain line followed by the
 * payload with SHA256withECDSA, then wraps the base64 payload and signature. The resolver test
 * injects fetch, probe, persist and clock lambdas, so route health, network reach and time are all
 * under the test's control.
 */
package pl.garvefen.alpha

import java.io.IOException
import java.security.PrivateKey
import java.security.Signature
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

// Plain JUnit: see MessagesTest. The maker's manifest key is not here, so the test signs its own.
class ConnectionTest {
    /**
     * Signs every envelope unless another signer is passed; key is its encoded public key in
     * base64, which verify checks against.
     */
    private val maker = AlphaCrypto.keyPair()
    private val key = AlphaCrypto.b64(maker.public.encoded)
    private val pin = AlphaCrypto.b64(ByteArray(32) { 7 })
    private val backend = "https://backend.example"
    private val route = "https://alt-route.trycloudflare.com"
    /**
     * Fixed Unix time in seconds, used both as issue time and as the verifier's "now".
     */
    private val t = 1_700_000_000L

    /**
     * expiresAt is issued + 86_400, one day; installUrl is built from the first endpoint.
     */
    private fun envelope(version: Long, urls: List<String>, message: String = "m$version", issued: Long = t, signer: PrivateKey = maker.private): String {
        val payload = JSONObject().put("schema", 1).put("serviceId", "cien").put("version", version)
            .put("issuedAt", issued).put("expiresAt", issued + 86_400)
            .put("endpoints", JSONArray(urls.map { JSONObject().put("url", it).put("pins", JSONArray(listOf(pin))) }))
            .put("message", message).put("installUrl", "${urls.first()}/install").toString().toByteArray()
        val signature = Signature.getInstance("SHA256withECDSA").run {
            // The signature covers the CIEN-CONNECTION-V1 line and then the payload, so a verifier
            // that hashes the payload alone would not match.
            initSign(signer); update("CIEN-CONNECTION-V1\n".toByteArray()); update(payload); sign()
        }
        return JSONObject().put("payload", AlphaCrypto.b64(payload)).put("signature", AlphaCrypto.b64(signature)).toString()
    }

    @Test
    fun manifestVerifiesOnlyWhenSignedCurrentAndNotRolledBack() {
        val signed = envelope(2, listOf(backend, route))
        // The fifth argument acts as a version floor: version 2 passes with 1 and is refused with
        // 3 below.
        val manifest = ConnectionManifest.verify(signed, key, "cien", t, 1)
        assertEquals(listOf(BackendEndpoint(backend, pin), BackendEndpoint(route, pin)), manifest.endpoints)

        // Changing one byte of the signed payload must break the signature.
        val flipped = AlphaCrypto.decode(JSONObject(signed).getString("payload"), 16_384).also { it[20] = (it[20] + 1).toByte() }
        val changed = JSONObject(signed).put("payload", AlphaCrypto.b64(flipped)).toString()
        // Issued 90_000 s before t, so it expired at t - 3_600.
        val expired = envelope(2, listOf(backend), issued = t - 90_000)
        // In order: wrong signer, altered payload, other service id, floor above the version, same
        // version 2 with a different message than the accepted digest, expired, an unaccepted
        // host, duplicate endpoint.
        for (refused in listOf(
            { ConnectionManifest.verify(envelope(2, listOf(backend), signer = AlphaCrypto.keyPair().private), key, "cien", t, 1) },
            { ConnectionManifest.verify(changed, key, "cien", t, 1) },
            { ConnectionManifest.verify(signed, key, "other", t, 1) },
            { ConnectionManifest.verify(signed, key, "cien", t, 3) },
            { ConnectionManifest.verify(envelope(2, listOf(backend), "inny"), key, "cien", t, 2, manifest.digest) },
            { ConnectionManifest.verify(expired, key, "cien", t, 1) },
            { ConnectionManifest.verify(envelope(2, listOf("https://evil.example")), key, "cien", t, 1) },
            { ConnectionManifest.verify(envelope(2, listOf(backend, backend)), key, "cien", t, 1) },
        )) assertThrows(IllegalArgumentException::class.java) { refused() }
        // allowExpired admits a manifest that is expired but otherwise valid.
        assertEquals(2L, ConnectionManifest.verify(expired, key, "cien", t, 1, allowExpired = true).version)
    }

    @Test
    fun resolverPicksHealthyRoutesAndFollowsNewerManifests() {
        var now = t
        var fetched: String? = null
        val healthy = mutableSetOf<String>()
        val saved = mutableListOf<String>()
        // fetch fails as offline until fetched is set, so refreshes happen only where the test
        // allows them.
        val resolver = ConnectionResolver(
            BackendEndpoint(backend, pin), key, "cien", 1,
            fetch = { fetched ?: throw IOException("offline") },
            probe = { it.url in healthy }, persist = { saved += it }, clock = { now },
        )
        resolver.load(null, envelope(1, listOf(backend, route)))
        // Before any probe, online is null; the install URL comes from the first endpoint.
        assertEquals(ConnectionState(null, false, "m1", "$backend/install", 1), resolver.state())

        healthy += backend
        assertEquals(backend, resolver.resolve().url)
        // Reporting the backend as failed turns the state offline.
        resolver.invalidate(BackendEndpoint(backend, pin))
        assertEquals(false, resolver.state().online)
        // The failed route waits out its back-off, so the alternate is tried.
        healthy += route
        assertEquals(route, resolver.resolve().url)
        // After switching routes, the install URL follows the chosen route rather than the first
        // endpoint.
        assertEquals(ConnectionState(true, true, "m1", "$route/install", 1), resolver.state())

        val second = envelope(2, listOf(backend))
        // An accepted newer manifest is handed to persist as its original text.
        resolver.accept(second)
        assertEquals(listOf(second), saved)
        // An older version, and the same version with other content, are both refused, and the
        // state stays at version 2.
        for (refused in listOf(envelope(1, listOf(backend)), envelope(2, listOf(backend), "inny")))
            assertThrows(IllegalArgumentException::class.java) { resolver.accept(refused) }
        assertEquals(2L, resolver.state().version)

        // No route answers: one refresh brings a manifest whose new route does.
        healthy.clear()
        val newer = "https://new-route.trycloudflare.com"
        healthy += newer
        fetched = envelope(3, listOf(backend, newer))
        // With no healthy route, resolve fetches, accepts version 3 and uses its new route.
        assertEquals(newer, resolver.resolve().url)
        healthy.clear()
        now += 61
        // With no route healthy 61 s later, resolve throws IOException and the state goes offline.
        assertThrows(IOException::class.java) { resolver.resolve() }
        assertEquals(false, resolver.state().online)

        // After expiry the manifest's text and routes give way to the bootstrap.
        now += 86_400
        val state = resolver.state()
        assertEquals("" to "$backend/install", state.message to state.installUrl)
    }

    @Test
    fun releaseCatalogNamesBothAppsWithTheExpectedSigner() {
        // The expected signer certificate digest: 64 hex characters.
        val signer = "5".repeat(64)
        fun release(name: String, size: Long = 1_000, signed: String = signer) = JSONObject().put("package", name)
            .put("versionCode", 7).put("versionName", "0.7").put("size", size).put("sha256", "e".repeat(64)).put("signerSha256", signed)
        fun catalog(vararg releases: JSONObject) = JSONObject().put("schema", 1).put("releases", JSONArray(releases.toList()))
        // The parser keeps catalog order and checks each entry's signer against the expected one.
        val parsed = AppRelease.parse(catalog(release("pl.garvefen.tester"), release("pl.garvefen.communicator")), signer)
        assertEquals(listOf("pl.garvefen.tester", "pl.garvefen.communicator"), parsed.map { it.packageName })
        assertEquals(AppRelease("pl.garvefen.tester", 7, "0.7", 1_000, "e".repeat(64), signer), parsed[0])

        // Refused: duplicate package, foreign signer, size 67_108_865 (64 MiB plus one byte),
        // unknown package, and a catalog missing the communicator.
        for (refused in listOf(
            catalog(release("pl.garvefen.tester"), release("pl.garvefen.tester")),
            catalog(release("pl.garvefen.tester"), release("pl.garvefen.communicator", signed = "6".repeat(64))),
            catalog(release("pl.garvefen.tester"), release("pl.garvefen.communicator", size = 67_108_865)),
            catalog(release("pl.garvefen.tester"), release("pl.garvefen.other")),
            catalog(release("pl.garvefen.tester")),
        )) assertThrows(IllegalArgumentException::class.java) { AppRelease.parse(refused, signer) }
    }
}
