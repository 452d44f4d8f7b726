// Stand-in TLS material for the tester server stand-in (TesterServer): a test certificate authority
// that the test JVM trusts, and a fresh loopback server certificate for every server it starts.
// Why: the app only talks HTTPS with a pinned key, and no real server or CA exists here.
package pl.garvefen.stub

import java.io.File
import java.security.KeyStore
import okhttp3.tls.HeldCertificate

internal object StubTls {
    // Kept as a JVM system property so that every Robolectric sandbox (each with its own copy of
    // this class) signs with the one authority that the JVM's trust store holds.
    private const val AUTHORITY = "pl.garvefen.stub.tls.authority"
    private const val PASSWORD = "stub-trust"

    private val authority: HeldCertificate by lazy {
        synchronized(System.getProperties()) {
            val saved = System.getProperty(AUTHORITY)
            if (saved != null) return@lazy HeldCertificate.decode(saved)
            val created = HeldCertificate.Builder()
                .commonName("CIEN local-prototype test authority")
                .certificateAuthority(0)
                .ecdsa256()
                .build()
            trust(created)
            System.setProperty(AUTHORITY, created.certificatePem() + created.privateKeyPkcs8Pem())
            created
        }
    }

    /**
     * Makes the JVM's default trust (JSSE, and Conscrypt, which copies JSSE's roots) hold the test
     * authority. Must run before the first TLS client of a sandbox is built (AlphaHttp keeps one).
     */
    fun trustJvm() {
        authority
    }

    private fun trust(authority: HeldCertificate) {
        val file = File.createTempFile("cien-stub-trust", ".p12").apply { deleteOnExit() }
        val store = KeyStore.getInstance("PKCS12")
        store.load(null, null)
        store.setCertificateEntry("cien-stub-authority", authority.certificate)
        file.outputStream().use { store.store(it, PASSWORD.toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.absolutePath)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
    }

    /** A new key and certificate for localhost and 127.0.0.1, signed by the test authority. */
    fun serverCertificate(): HeldCertificate = HeldCertificate.Builder()
        .commonName("localhost")
        .addSubjectAlternativeName("localhost")
        .addSubjectAlternativeName("127.0.0.1")
        .ecdsa256()
        .signedBy(authority)
        .build()
}
