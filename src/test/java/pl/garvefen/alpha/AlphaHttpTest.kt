/*
 * Drives AlphaHttp against a loopback MockWebServer over HTTPS, whose leaf certificate is pinned
 * by the SHA-256 hash of its public key. The companion first takes Conscrypt out of the provider
 * list and builds a test CA and a leaf for 127.0.0.1. trustTestRoot then points the JVM trust
 * store properties at that CA only while one AlphaHttp is constructed, and restores them
 * afterwards. Before each test the server starts, BackendRoutes.resolve is pointed at it, and
 * BackendRoutes.failed records reported failures for that server only. After each test both hooks
 * are cleared. The tests cover successful calls and downloads, refused pins, paths, bases and
 * answers, audio socket framing, and the DNS fallback for a tunnel host.
 */
package pl.garvefen.alpha

import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.UnknownHostException
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Security
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLPeerUnverifiedException
import okhttp3.Dns
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test

// Against a loopback HTTPS server. Plain JUnit (see MessagesTest), which also gives this test an
// AlphaHttp class of its own, apart from the Robolectric sandboxes' copies.
class AlphaHttpTest {
    companion object {
        // A Conscrypt provider left first by a Robolectric test breaks the JDK's own TLS (it
        // cannot build all of the EC groups that TLS lists), so it stands aside during this class.
        private val conscrypt = Security.getProvider("Conscrypt")
        /**
         * Security.insertProviderAt counts positions from 1, so the 0-based index is shifted by
         * one; when Conscrypt is absent this gives 0, but restoreConscrypt then inserts nothing.
         */
        private val position = Security.getProviders().indexOf(conscrypt) + 1

        /**
         * Companion initializers run in textual order, so the provider is already gone when the
         * certificates below generate their keys.
         */
        init { Security.removeProvider("Conscrypt") }
        /**
         * certificateAuthority(0) allows no intermediate CAs, so this root can sign only leaf
         * certificates such as the one below.
         */
        private val root = HeldCertificate.Builder().certificateAuthority(0).commonName("loopback test root").build()
        private val leaf = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").signedBy(root).build()
        /**
         * Base64 of SHA-256 over the leaf's encoded public key, which is the pin every endpoint
         * built from local carries.
         */
        private val pin = AlphaCrypto.b64(MessageDigest.getInstance("SHA-256").digest(leaf.certificate.publicKey.encoded))
        private val loopback = InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1))

        /**
         * AlphaHttp takes its trust anchors from the JVM's default trust store once, when its shared
         * client is built: the test root is that store only for that moment.
         */
        @BeforeClass @JvmStatic
        fun trustTestRoot() {
            // load(null, null) initialises an empty keystore; entries cannot be added before that
            // call.
            val store = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("root", root.certificate) }
            val file = File.createTempFile("loopback-trust", ".p12").apply { deleteOnExit() }
            file.outputStream().use { store.store(it, "test".toCharArray()) }
            val values = mapOf("javax.net.ssl.trustStore" to file.path, "javax.net.ssl.trustStorePassword" to "test", "javax.net.ssl.trustStoreType" to "PKCS12")
            // Unset properties map to null here, so the finally block clears them instead of
            // calling System.setProperty with null, which that method rejects.
            val before = values.keys.associateWith { System.getProperty(it) }
            values.forEach { (name, value) -> System.setProperty(name, value) }
            try {
                // The instance is discarded; it is built only so the shared client reads the
                // temporary trust store while the properties still point at it.
                AlphaHttp("https://backend.example", pin)
            } finally {
                before.forEach { (name, value) -> if (value == null) System.clearProperty(name) else System.setProperty(name, value) }
            }
        }

        /**
         * Puts Conscrypt back at its former position, so provider order is as it was for later
         * test classes.
         */
        @AfterClass @JvmStatic
        fun restoreConscrypt() { if (conscrypt != null) Security.insertProviderAt(conscrypt, position) }
    }

    /**
     * JUnit creates a new instance for each test method, so each test gets a fresh server and a
     * fresh failed list.
     */
    private val server = MockWebServer()
    private val failed = mutableListOf<BackendEndpoint>()
    private lateinit var local: BackendEndpoint

    @Before
    fun start() {
        // The server presents the leaf together with the root certificate; the false argument
        // means it does not act as a tunnelling proxy.
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(leaf, root.certificate).build().sslSocketFactory(), false)
        // Port 0 lets the OS pick a free port, which local then reads from server.port.
        server.start(loopback, 0)
        local = BackendEndpoint("https://127.0.0.1:${server.port}", pin)
        BackendRoutes.resolve = { local }
        // A late callback from an earlier test's socket names that test's server, not this one.
        BackendRoutes.failed = { if (it.url == local.url) failed += it }
    }

    @After
    fun stop() {
        BackendRoutes.resolve = null
        BackendRoutes.failed = null
        // A loaded machine may take longer than MockWebServer waits for a closing socket's thread.
        runCatching { server.shutdown() }
    }

    // The hard-coded host and pin stay; BackendRoutes sends the calls to the loopback server.
    private fun api() = AlphaHttp("https://backend.example/", AlphaCrypto.b64(ByteArray(32) { 1 }))
    /**
     * Always sets Content-Type to application/json; the refusal test below shows that a JSON body
     * under text/html is rejected.
     */
    private fun json(body: JSONObject, code: Int = 200) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(body.toString())
    /**
     * X-Cien-Sha256 carries the hex digest that the client compares with the bytes it received.
     */
    private fun apk(bytes: ByteArray, digest: String) = MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
        .setHeader("X-Cien-Sha256", digest).setBody(Buffer().write(bytes))

    /**
     * Checks that four calls reach the server in the order enqueued and that the download reports
     * its digest and final progress.
     */
    @Test
    fun healthReleasesPostAndDownloadGoThroughThePinnedRoute() {
        server.enqueue(json(JSONObject().put("status", "ok").put("mode", "local-prototype")))
        server.enqueue(json(JSONObject().put("schema", 1)))
        server.enqueue(json(JSONObject().put("enrollmentId", "e-1")))
        val package_ = AlphaCrypto.random(100_000)
        server.enqueue(apk(package_, AlphaCrypto.hash(package_)))

        assertEquals("ok", api().health().getString("status"))
        assertEquals(1, api().releases().getInt("schema"))
        assertEquals("e-1", api().post("/v1/enrollments", JSONObject().put("payload", "p")).getString("enrollmentId"))
        val file = File.createTempFile("download", ".apk").apply { deleteOnExit() }
        // Only the last progress callback is kept, so the assertion below checks that the final
        // report is (read = 100_000, total = 100_000).
        var progress = 0L to 0L
        val digest = api().download("/v1/enrollments/e-1/download", JSONObject().put("payload", "q"), file) { read, total -> progress = read to total }
        assertEquals(AlphaCrypto.hash(package_), digest)
        assertArrayEquals(package_, file.readBytes())
        assertEquals(100_000L to 100_000L, progress)

        // takeRequest returns requests in arrival order, which here is the order of the four calls
        // above.
        val requests = List(4) { server.takeRequest() }
        assertEquals(listOf("GET /health", "GET /v1/releases", "POST /v1/enrollments", "POST /v1/enrollments/e-1/download"), requests.map { "${it.method} ${it.path}" })
        assertEquals("{\"payload\":\"p\"}", requests[2].body.readUtf8())
        // A successful exchange reports no route as failed.
        assertTrue(failed.isEmpty())
    }

    @Test
    fun refusesWrongPinsForeignPathsAndBadAnswers() {
        // Same URL under a pin of all 2-bytes, so the handshake fails the pin check and the
        // resolver is told this endpoint failed.
        val wrong = BackendEndpoint(local.url, AlphaCrypto.b64(ByteArray(32) { 2 }))
        BackendRoutes.resolve = { wrong }
        assertThrows(SSLPeerUnverifiedException::class.java) { api().health() }
        assertEquals(listOf(wrong), failed)
        BackendRoutes.resolve = { local }

        // Traversal, an unknown action, a query string and sub-paths of /v1/releases and /health
        // are all refused before a connection opens.
        for (path in listOf("/v1/enrollments/../admin", "/v1/enrollments/e-1/delete", "/v1/enrollments?x=1", "/v1/releases/x", "/health/x"))
            assertThrows(IllegalArgumentException::class.java) { api().post(path, JSONObject()) }
        // A plain-http base, a base with a path and a base with user info are refused when
        // AlphaHttp is constructed.
        for (base in listOf("http://backend.example", "https://backend.example/api", "https://user@backend.example"))
            assertThrows(IllegalArgumentException::class.java) { AlphaHttp(base, pin) }
        // Zero requests proves that the path and base refusals above happen before any network
        // traffic.
        assertEquals(0, server.requestCount)

        // A 403 with a JSON error body becomes an AlphaApiError carrying the status, the error
        // text and the code.
        server.enqueue(json(JSONObject().put("error", "Brak dostępu").put("code", "DENIED"), 403))
        val refused = assertThrows(AlphaApiError::class.java) { api().post("/v1/challenges", JSONObject()) }
        assertEquals(Triple(403, "Brak dostępu", "DENIED"), Triple(refused.status, refused.message, refused.code))
        // A 503 with no body surfaces as a plain IOException; across it and the 403, the loopback
        // route is reported failed once, so failed ends as wrong then local.
        server.enqueue(MockResponse().setResponseCode(503))
        assertThrows(IOException::class.java) { api().post("/v1/challenges", JSONObject()) }
        assertEquals(listOf(wrong, local), failed)
        // The body is valid JSON, but the text/html content type alone makes the client refuse it.
        server.enqueue(MockResponse().setHeader("Content-Type", "text/html").setBody("{}"))
        assertThrows(IllegalArgumentException::class.java) { api().health() }

        // A package whose digest does not match, or is not lowercase hex, is refused and removed.
        val package_ = AlphaCrypto.random(1_000)
        val file = File.createTempFile("download", ".apk")
        // The header names the digest of a different byte array, so the downloaded bytes do not
        // match it.
        server.enqueue(apk(package_, AlphaCrypto.hash(byteArrayOf(1))))
        assertThrows(IllegalArgumentException::class.java) { api().downloadTester(file) }
        assertFalse(file.exists())
        // Recreating the file lets the next refusal prove again that the client deletes it.
        file.createNewFile()
        server.enqueue(apk(package_, AlphaCrypto.hash(package_).uppercase()))
        assertThrows(IllegalArgumentException::class.java) { api().download("/v1/enrollments/e-1/download", JSONObject(), file) }
        assertFalse(file.exists())
        // The refused /health call is logged here, while the calls refused before the network are
        // absent.
        assertEquals(
            listOf("POST /v1/challenges", "POST /v1/challenges", "GET /health", "GET /install/tester.apk", "POST /v1/enrollments/e-1/download"),
            List(5) { server.takeRequest() }.map { "${it.method} ${it.path}" },
        )
    }

    @Test
    fun audioSocketCarriesOnlyMediaPackets() {
        val fromClient = LinkedBlockingQueue<String>()
        // The server answers any text message with {"ready":true}, echoes binary frames back, and
        // logs everything it receives.
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { fromClient += text; webSocket.send("{\"ready\":true}") }
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) { fromClient += bytes.hex(); webSocket.send(bytes) }
        }))
        val ready = LinkedBlockingQueue<Boolean>()
        val received = LinkedBlockingQueue<ByteArray>()
        val ticket = AlphaCrypto.b64(AlphaCrypto.random(32))
        // The first callback fires once the server has answered the ticket message, the second
        // gets each binary frame, and the third would record a false.
        val socket = api().audioSocket(ticket, { ready += true }, { received += it }, { ready += false })
        assertEquals(true, ready.poll(10, TimeUnit.SECONDS))
        // The first text message the client sends is the ticket, wrapped as {"ticket": ...}.
        assertEquals(JSONObject().put("ticket", ticket).toString(), fromClient.poll(10, TimeUnit.SECONDS))

        // Four marker bytes plus 717 random bytes, 721 in all; per the checks below, 721 zeros or
        // the first 720 bytes are not sent.
        val audio = "CR1A".toByteArray() + AlphaCrypto.random(717)
        // send rejects a wrong packet by returning false rather than by throwing.
        assertFalse(socket.send(ByteArray(721)))
        assertFalse(socket.send(audio.copyOf(720)))
        assertTrue(socket.send(audio))
        assertEquals(audio.toByteString().hex(), fromClient.poll(10, TimeUnit.SECONDS))
        assertArrayEquals(audio, received.poll(10, TimeUnit.SECONDS))
        // The upgrade request is made to /v1/audio/stream.
        assertEquals("/v1/audio/stream", server.takeRequest().path)
        socket.close()
        // Once closed, the socket refuses to send.
        assertFalse(socket.send(audio))
        // The ticket in the happy path is base64 of 32 random bytes; a short string is refused
        // before connecting.
        assertThrows(IllegalArgumentException::class.java) { api().audioSocket("short", {}, {}, {}) }
    }

    @Test
    fun dnsFallsBackOnlyForTheTunnelHost() {
        val tunnel = "abc-def.trycloudflare.com"
        val answer = listOf(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 2)))
        val asked = mutableListOf<String>()
        // The fallback records each hostname it is asked for, so the final assertion can show
        // which lookups reached it.
        val fallback = object : Dns { override fun lookup(hostname: String) = answer.also { asked += hostname } }
        // Stands for a primary resolver that fails every lookup with UnknownHostException.
        val missing: (String) -> List<InetAddress> = { throw UnknownHostException(it) }
        // The primary fails for the configured tunnel host, so the fallback's answer is returned.
        assertEquals(answer, BackendDns(tunnel, missing, fallback).lookup(tunnel))
        // When the primary answers, its result is used and the fallback is not asked.
        assertEquals(loopback, BackendDns(tunnel, { listOf(loopback) }, fallback).lookup(tunnel).single())
        // Another host under the same domain gets no fallback and the primary's failure
        // propagates.
        assertThrows(UnknownHostException::class.java) { BackendDns(tunnel, missing, fallback).lookup("other.trycloudflare.com") }
        // The fallback applies only to a tunnel host; a configured non-tunnel host gets no
        // fallback even when it is the one looked up.
        assertThrows(UnknownHostException::class.java) { BackendDns("backend.example", missing, fallback).lookup("backend.example") }
        // Exactly one lookup, for the tunnel host, ever reached the fallback.
        assertEquals(listOf(tunnel), asked)
    }
}
