/*
 * Wraps one HTTPS backend origin in certificate-pinned OkHttp clients, cached per endpoint, and
 * uses them for JSON calls, verified APK downloads and a media WebSocket. Every call first picks
 * an endpoint, through BackendRoutes.resolve when routing is on, then fetches or builds that
 * endpoint's client. I/O failures are reported back through BackendRoutes.failed. JSON replies are
 * checked for size and type, and non-2xx replies become AlphaApiError; downloads stream to a file,
 * are hashed with SHA-256 and are deleted on any exception. The companion holds the shared
 * transport and the lazy DNS-over-HTTPS resolver used by all instances.
 */
package pl.garvefen.alpha

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.CertificatePinner
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.dnsoverhttps.DnsOverHttps
import okio.BufferedSink
import okio.ByteString
import org.json.JSONObject

/**
 * pins is a comma-separated list whose entries must each decode to 32 bytes through
 * AlphaCrypto.decode; systemLookup is handed to BackendDns; timeoutSeconds must lie in 1..300.
 */
class AlphaHttp internal constructor(
    base: String,
    pins: String,
    private val systemLookup: (String) -> List<InetAddress> = { InetAddress.getAllByName(it).toList() },
    internal val routing: Boolean = true,
    private val timeoutSeconds: Long = 40,
) {
    // send returns false instead of throwing when the packet is refused or the socket has already
    // ended.
    interface AudioSocket {
        fun send(packet: ByteArray): Boolean
        fun close()
    }

    private val origin = BackendEndpoint(base.trimEnd(*charArrayOf('/')), pins)
    // Keyed by endpoint, so a routed endpoint with different pins gets its own client.
    private val clients = ConcurrentHashMap<BackendEndpoint, OkHttpClient>()
    init {
        require(timeoutSeconds in 1..300)
        // Builds the origin client eagerly, so a bad base URL or pin list fails at construction
        // rather than on the first request.
        clientFor(origin)
    }

    // Falls back to origin when routing is off, when no resolver is installed, or when the
    // resolver returns null.
    private fun endpoint() = if (routing) BackendRoutes.resolve?.invoke(origin) ?: origin else origin

    // One pinned client per endpoint; only bare https origins with valid SHA-256 pins are accepted.
    private fun clientFor(endpoint: BackendEndpoint): OkHttpClient = clients[endpoint] ?: run {
        val uri = URI(endpoint.url)
        val host = uri.host
        require(
            uri.scheme == "https" && !host.isNullOrEmpty() && uri.rawUserInfo == null &&
                uri.rawQuery == null && uri.rawFragment == null &&
                (uri.rawPath == null || uri.rawPath.isEmpty() || uri.rawPath == "")
        )
        // Blank entries are dropped and duplicates collapse, so "a,,a" yields a single pin.
        val allowedPins = endpoint.pins.split(",").filterNot { it.isBlank() }.toSet()
        require(allowedPins.isNotEmpty() && allowedPins.all { AlphaCrypto.decode(it, 32).size == 32 })
        // Pins apply to the exact host only, so subdomains are not pinned by this builder.
        val pinner = CertificatePinner.Builder().apply { allowedPins.forEach { add(host, "sha256/$it") } }.build()
        // newBuilder shares the transport's connection pool and dispatcher. Timeouts are capped by
        // timeoutSeconds: with 5 the connect, read and call timeouts are all 5 s, and with the
        // default 40 they are 12/20/40 s.
        val endpointClient = transport.newBuilder().certificatePinner(pinner)
            .dns(BackendDns(host, systemLookup, doh)).callTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .connectTimeout(minOf(12L, timeoutSeconds), TimeUnit.SECONDS)
            .readTimeout(minOf(20L, timeoutSeconds), TimeUnit.SECONDS)
            .build()
        // If another thread stored a client first, putIfAbsent returns that one and this build is
        // discarded, so every caller uses one client per endpoint.
        clients.putIfAbsent(endpoint, endpointClient) ?: endpointClient
    }

    fun audioSocket(
        ticket: String, ready: () -> Unit, received: (ByteArray) -> Unit, failed: () -> Unit,
        video: Boolean = false, diagnostic: (String) -> Unit = {},
    ): AudioSocket {
        require(AlphaCrypto.decode(ticket, 32).size == 32)
        val endpoint = endpoint()
        val client = clientFor(endpoint)
        // Shared by the listener and the returned handle; the listener calls failed() only when
        // its compareAndSet is the first to mark the socket closed.
        val closed = AtomicBoolean(false)
        val socket = client.newBuilder()
            .pingInterval(10, TimeUnit.SECONDS)
            .build()
            .newWebSocket(
                Request.Builder().url(endpoint.url + "/v1/audio/stream").build(),
                object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        if (closed.get()) {
                            webSocket.cancel()
                        } else {
                            // The ticket goes out as the first text frame as soon as the
                            // connection opens.
                            webSocket.send(JSONObject().put("ticket", ticket).toString())
                        }
                    }
                    override fun onMessage(webSocket: WebSocket, text: String) {
                        // The only text frame accepted is a short JSON acknowledgment with ready
                        // true; a text of 64+ chars, unparsable JSON or a missing flag cancels the
                        // socket. Each accepted frame calls ready() again.
                        if (closed.get() || text.length >= 64 || runCatching { JSONObject(text).optBoolean("ready") }.getOrDefault(false) != true) {
                            webSocket.cancel()
                        } else {
                            ready()
                        }
                    }
                    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                        // Binary frames larger than MAX_PACKET, or refused by mediaPacket for the
                        // current mode, cancel the socket instead of reaching received.
                        if (closed.get() || bytes.size > VideoFrameCipher.MAX_PACKET || !VideoFrameCipher.mediaPacket(bytes.toByteArray(), video)) {
                            webSocket.cancel()
                        } else {
                            received(bytes.toByteArray())
                        }
                    }
                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                        diagnostic("failure:${t.javaClass.simpleName}")
                        // Only IOExceptions count against the endpoint for routing; other
                        // throwables just end the socket.
                        if (routing && t is IOException) BackendRoutes.failed?.invoke(endpoint)
                        if (closed.compareAndSet(false, true)) failed()
                    }
                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                        diagnostic("closing:$code")
                        // Echoes the peer's close code to finish the close handshake before
                        // reporting the failure.
                        webSocket.close(code, null)
                        if (closed.compareAndSet(false, true)) failed()
                    }
                },
            )
        return object : AudioSocket {
            override fun send(packet: ByteArray): Boolean {
                if (closed.get() || !VideoFrameCipher.mediaPacket(packet, video)) return false
                // Video frames are dropped early under backpressure; an overfull queue ends the socket.
                if (video && VideoFrameCipher.isVideo(packet) && socket.queueSize() > 8_192L) return false
                // queueSize counts bytes still waiting to be sent. In video mode a video packet
                // arriving at 9,000 queued bytes is dropped silently, while other packets are
                // still sent until the queue passes 65,536 bytes and the socket is torn down.
                if (socket.queueSize() > if (video) 65_536L else 11_536L) {
                    diagnostic("outbound_queue_limit")
                    close()
                    failed()
                    return false
                }
                return socket.send(ByteString.of(*packet))
            }
            // cancel after close discards whatever is still queued rather than waiting for it to
            // drain.
            override fun close() { if (closed.compareAndSet(false, true)) {
                    socket.close(1000, null)
                    socket.cancel()
                } }
        }
    }

    private fun response(path: String, body: JSONObject?, download: Boolean = false): Response {
        // Only allow-listed paths are permitted: "/v1/enrollments" and
        // "/v1/enrollments/abc_1/status" match, but "/v1/enrollments/abc_1" does not, because an
        // id must be followed by an action.
        require(path == "/health" || path == "/install/tester.apk" || path.matches(Regex("/v1/(challenges|releases|enrollments(/[A-Za-z0-9_-]{1,128}/(status|renew|activate|download|diagnostics|number|number_options|admin_(pair|events|requests|decision|management)))?)")))
        val endpoint = endpoint()
        val call = clientFor(endpoint).newCall(
            Request.Builder().url(endpoint.url + path).header("Accept", "application/json").apply {
                if (body != null) {
                    val bytes = body.toString().toByteArray()
                    // JSON bodies are capped at 128 KiB and marked one-shot, so OkHttp will not
                    // replay them on retry.
                    require(bytes.size <= 131_072)
                    post(object : RequestBody() {
                        override fun contentType() = "application/json".toMediaType()
                        override fun contentLength() = bytes.size.toLong()
                        override fun writeTo(sink: BufferedSink) { sink.write(bytes) }
                        override fun isOneShot() = true
                    })
                } else {
                    // Requests without a body become GETs, which are allowed only for these three
                    // paths.
                    require(path in setOf("/health", "/v1/releases", "/install/tester.apk"))
                    get()
                }
            }.build(),
        )
        // Downloads stretch the call timeout to five minutes, overriding the endpoint client's
        // call timeout for this call alone.
        if (download) call.timeout().timeout(5, TimeUnit.MINUTES)
        try {
            return call.execute().also {
                // These gateway statuses are turned into IOException inside the try, so they also
                // reach the catch below and mark the endpoint as failed.
                if (it.code in setOf(502, 503, 504, 530)) {
                    it.close()
                    throw IOException("Serwer jest chwilowo niedostępny")
                }
            }
        } catch (exception: IOException) {
            if (routing) BackendRoutes.failed?.invoke(endpoint)
            throw exception
        }
    }

    // Only type/subtype is compared, so a charset parameter is accepted. Reading 65,537 bytes lets
    // an oversized body be detected with one spare byte. The content-type and size checks run
    // before the status check, so an error reply must also be small JSON to become AlphaApiError.
    private fun json(path: String, body: JSONObject?): JSONObject = response(path, body).use { response ->
        val responseBody = checkNotNull(response.body)
        val type = responseBody.contentType()
        require("${type?.type}/${type?.subtype}" == "application/json")
        val bytes = responseBody.byteStream().readNBytes(65_537)
        require(bytes.size <= 65_536)
        val result = JSONObject(bytes.toString(Charsets.UTF_8))
        if (response.code !in 200..299)
            throw AlphaApiError(response.code, result.optString("error", "Odmowa serwera").take(300), result.optString("code").ifBlank { null })
        result
    }

    fun health() = json("/health", null)

    fun releases() = json("/v1/releases", null)

    fun post(path: String, body: JSONObject) = json(path, body)

    fun download(path: String, body: JSONObject, file: File, progress: (Long, Long) -> Unit = { _, _ -> }) =
        downloadFile(path, body, file, progress)

    fun downloadTester(file: File, progress: (Long, Long) -> Unit = { _, _ -> }) =
        downloadFile("/install/tester.apk", null, file, progress)

    // Returns the verified lowercase hex SHA-256 of the written file.
    private fun downloadFile(path: String, body: JSONObject?, file: File, progress: (Long, Long) -> Unit): String = try {
        response(path, body, true).use { response ->
            val responseBody = checkNotNull(response.body)
            if (response.code != 200) {
                // The error text is read from at most the first 4 KiB; unparsable bodies fall back
                // to a fixed message.
                val errorBytes = responseBody.byteStream().readNBytes(4_096)
                val message = runCatching { JSONObject(errorBytes.toString(Charsets.UTF_8)).optString("error") }.getOrDefault("Pobranie odrzucone")
                throw AlphaApiError(response.code, message)
            }
            val mediaType = responseBody.contentType()
            require("${mediaType?.type}/${mediaType?.subtype}" == "application/vnd.android.package-archive")
            val total = responseBody.contentLength()
            // contentLength is -1 when the length is unknown, which fails here, so the server must
            // send a length of at most 64 MiB and a 64-char lowercase hex digest.
            require(total in 1..(64L * 1024L * 1024L) && response.header("X-Cien-Sha256")?.matches(Regex("[0-9a-f]{64}")) == true)
            val expected = response.header("X-Cien-Sha256")!!
            val digest = MessageDigest.getInstance("SHA-256")
            var copied = 0L
            var lastPercent = -1L
            progress(0L, total)
            responseBody.byteStream().use { input ->
                FileOutputStream(file).use { output ->
                    val buffer = ByteArray(32_768)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        copied += read
                        require(copied <= total)
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                        // Report progress only when the whole percentage changes.
                        val percent = copied * 100 / total
                        if (percent != lastPercent) { lastPercent = percent; progress(copied, total) }
                    }
                    // Flushes the file to storage before the length and hash are checked.
                    output.fd.sync()
                }
            }
            // The digest is compared as a string with the header, so the download counts as
            // verified only if AlphaCrypto.hex output matches it exactly.
            require(copied == total && AlphaCrypto.hex(digest.digest()) == expected)
            expected
        }
    } catch (exception: Exception) {
        // Any failure, including a length or hash mismatch, removes the partly written or
        // unverified file.
        file.delete()
        throw exception
    }

    companion object {
        /**
         * Redirects are disabled, so a response cannot move a pinned request to another URL;
         * per-endpoint clients override some of these timeouts.
         */
        private val transport = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false)
            .retryOnConnectionFailure(true)
            .connectTimeout(12, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS).callTimeout(40, TimeUnit.SECONDS).build()
        /**
         * Built on first use. Its fixed bootstrap addresses let it reach the resolver without
         * system DNS; it sends queries by POST and includes IPv6 results.
         */
        private val doh by lazy {
            DnsOverHttps.Builder()
                .client(transport.newBuilder().callTimeout(15, TimeUnit.SECONDS).build())
                .url("https://cloudflare-dns.com/dns-query".toHttpUrl())
                .bootstrapDnsHosts(InetAddress.getByAddress(byteArrayOf(1, 1, 1, 1)), InetAddress.getByAddress(byteArrayOf(1, 0, 0, 1)))
                .includeIPv6(true)
                .post(true)
                .build()
        }
    }
}
