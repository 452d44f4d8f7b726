// Stand-in for the device's Android Keystore: a JCA provider named "AndroidKeyStore" covering what
// DeviceKeys calls (KeyStore, KeyPairGenerator "EC" with KeyGenParameterSpec, KeyFactory KeyInfo,
// Signature SHA256withECDSA), with an attestation chain that carries the challenge, and
// StubDevice, the device's hardware state. Why: Robolectric has no Keystore; keys here are
// software P-256 keys in memory that play hardware-backed (TEE) keys.
package pl.garvefen.stub

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidKeyException
import java.security.Key
import java.security.KeyFactorySpi
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.Signature
import java.security.SignatureSpi
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.security.spec.InvalidKeySpecException
import java.security.spec.KeySpec
import java.time.LocalDate
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/** The device's key hardware and boot state, as the attestation reports them. */
object StubDevice {
    /** KeyProperties.SECURITY_LEVEL_*: TEE unless a test wants a software-only key. */
    @Volatile var securityLevel = KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT
    @Volatile var strongBox = false
    @Volatile var bootloaderLocked = true
    @Volatile var verifiedBoot = true

    internal class Entry(val key: PrivateKey, val chain: List<X509Certificate>, val level: Int, val created: Date)
    internal val entries = ConcurrentHashMap<String, Entry>()

    private val rootPair = ec()
    private val batchPair = ec()
    private val now = System.currentTimeMillis()
    private val notBefore = Date(now - TimeUnit.DAYS.toMillis(1))
    private val notAfter = Date(now + TimeUnit.DAYS.toMillis(3650))

    /** The attestation root that the server stand-in is told to trust. */
    val attestationRoot: X509Certificate = Attestation.certificate(
        "CN=Stub Attestation Root", "CN=Stub Attestation Root",
        rootPair.public, rootPair.private, notBefore, notAfter,
    )
    private val batch = Attestation.certificate(
        "CN=Stub Attestation Batch", "CN=Stub Attestation Root",
        batchPair.public, rootPair.private, notBefore, notAfter,
    )

    /** Registers the provider (replacing one left by another sandbox) and forgets all keys. */
    fun install() {
        Security.removeProvider(StubAndroidKeyStore.NAME)
        // Last, so ordinary keys keep their providers; its Signature declares that it serves
        // only Keystore keys, which the other providers decline.
        Security.addProvider(StubAndroidKeyStore())
        reset()
    }

    fun reset() {
        entries.clear()
        securityLevel = KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT
        strongBox = false
        bootloaderLocked = true
        verifiedBoot = true
    }

    internal fun generate(spec: KeyGenParameterSpec): KeyPair {
        if (spec.isStrongBoxBacked && !strongBox) throw StrongBoxUnavailableException("No StrongBox on this device")
        val curve = (spec.algorithmParameterSpec as? ECGenParameterSpec)?.name ?: "secp256r1"
        // Only P-256 is accepted here, with IllegalArgumentException for any other curve, whereas
        // Android Keystore also generates P-224, P-384 and P-521 keys.
        require(curve == "secp256r1" || curve == "prime256v1" || curve == "P-256") { "Only P-256 here" }
        val pair = ec()
        val level = if (spec.isStrongBoxBacked) KeyProperties.SECURITY_LEVEL_STRONGBOX else securityLevel
        val challenge = spec.attestationChallenge
        // The spec's certificate subject, serial number and validity dates are ignored here, while
        // Android Keystore writes them into the key's leaf certificate.
        val subject = "CN=Android Keystore Key"
        // Without a challenge Android gives a lone self-signed certificate; with one, an
        // attestation chain up to the root.
        val chain = if (challenge == null) {
            listOf(Attestation.certificate(subject, subject, pair.public, pair.private, notBefore, notAfter))
        } else {
            // The OS version keeps only the major release, so 14.1 gives 140000, while a device
            // also encodes the minor and sub-minor numbers.
            val record = AttestationRecord(
                level, challenge, bootloaderLocked, if (verifiedBoot) 0 else 2,
                (Build.VERSION.RELEASE.substringBefore('.').toIntOrNull() ?: 0) * 10_000, patchLevel(),
            )
            val leaf = Attestation.certificate(
                subject, "CN=Stub Attestation Batch", pair.public, batchPair.private,
                notBefore, notAfter, Attestation.extension(record),
            )
            listOf(leaf, batch, attestationRoot)
        }
        entries[spec.keystoreAlias] = Entry(pair.private, chain, level, Date())
        return KeyPair(chain.first().publicKey, StubKeystoreKey(spec.keystoreAlias))
    }

    private fun patchLevel(): Int = runCatching {
        LocalDate.parse(Build.VERSION.SECURITY_PATCH).let { it.year * 100 + it.monthValue }
    }.getOrDefault(0)

    private fun ec() = KeyPairGenerator.getInstance("EC")
        .apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
}

/** An opaque Keystore private key, as on Android: no encoding leaves the "hardware". */
class StubKeystoreKey internal constructor(val alias: String) : PrivateKey {
    override fun getAlgorithm() = KeyProperties.KEY_ALGORITHM_EC
    override fun getFormat(): String? = null
    override fun getEncoded(): ByteArray? = null
}

class StubAndroidKeyStore : Provider(NAME, "1.0", "Stand-in Android Keystore (tests)") {
    init {
        service("KeyStore", NAME) { KeyStoreImpl() }
        service("KeyPairGenerator", KeyProperties.KEY_ALGORITHM_EC) { GeneratorImpl() }
        service("KeyFactory", KeyProperties.KEY_ALGORITHM_EC) { FactoryImpl() }
        service("Signature", "SHA256withECDSA", mapOf("SupportedKeyClasses" to StubKeystoreKey::class.java.name)) {
            SignatureImpl()
        }
    }

    private fun service(type: String, algorithm: String, attributes: Map<String, String>? = null, make: () -> Any) {
        putService(object : Service(this, type, algorithm, javaClass.name, null, attributes) {
            override fun newInstance(constructorParameter: Any?): Any = make()
        })
    }

    companion object { const val NAME = "AndroidKeyStore" }

    private class KeyStoreImpl : KeyStoreSpi() {
        private fun entry(alias: String) = StubDevice.entries[alias]
        /**
         * A non-null stream is ignored here, whereas Android Keystore rejects it.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineLoad(param: java.security.KeyStore.LoadStoreParameter?) {}
        override fun engineContainsAlias(alias: String) = StubDevice.entries.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { StubDevice.entries.remove(alias) }
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entry(alias)?.let { StubKeystoreKey(alias) }
        override fun engineGetCertificate(alias: String): Certificate? = entry(alias)?.chain?.first()
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = entry(alias)?.chain?.toTypedArray()
        override fun engineGetCreationDate(alias: String): Date? = entry(alias)?.created
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(StubDevice.entries.keys.toList())
        override fun engineSize() = StubDevice.entries.size
        override fun engineIsKeyEntry(alias: String) = StubDevice.entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            StubDevice.entries.entries.firstOrNull { it.value.chain.first() == cert }?.key
        /**
         * Importing keys is refused here, unlike Android Keystore, which can import keys given
         * KeyProtection parameters.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("Keys are generated inside the Keystore")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("Keys are generated inside the Keystore")
        /**
         * Trusted-certificate entries are refused here, though Android Keystore stores them.
         */
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    private class GeneratorImpl : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw IllegalArgumentException("Use KeyGenParameterSpec")
        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required")
        }
        override fun generateKeyPair(): KeyPair = StubDevice.generate(checkNotNull(spec) { "Not initialized" })
    }

    private class FactoryImpl : KeyFactorySpi() {
        override fun <T : KeySpec> engineGetKeySpec(key: Key, keySpec: Class<T>): T {
            val alias = (key as? StubKeystoreKey)?.alias ?: throw InvalidKeySpecException("Not a Keystore key")
            if (!keySpec.isAssignableFrom(KeyInfo::class.java)) throw InvalidKeySpecException("Only KeyInfo")
            val entry = StubDevice.entries[alias] ?: throw InvalidKeySpecException("Key deleted")
            // Every key gets the same KeyInfo here apart from its alias and security level: 256
            // bits, sign and verify, SHA-256 and no user authentication, whatever the spec asked
            // for. Android Keystore reports each key's actual authorizations.
            val none = emptyArray<String>()
            // android-all's KeyInfo constructor (hidden in the SDK): alias, inside secure hardware,
            // origin, size, validity x3, purposes, paddings/digests/modes, user-auth flags,
            // unlocked-device, presence, biometric, confirmation, security level, usage count.
            return keySpec.cast(KeyInfo(
                alias, entry.level != KeyProperties.SECURITY_LEVEL_SOFTWARE, KeyProperties.ORIGIN_GENERATED, 256,
                null, null, null, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
                none, none, arrayOf(KeyProperties.DIGEST_SHA256), none,
                false, 0, 0, false, false, true, false, false, false,
                entry.level, KeyProperties.UNRESTRICTED_USAGE_COUNT,
            ))
        }
        override fun engineGeneratePublic(keySpec: KeySpec?): PublicKey = throw InvalidKeySpecException("Unsupported")
        override fun engineGeneratePrivate(keySpec: KeySpec?): PrivateKey = throw InvalidKeySpecException("Unsupported")
        override fun engineTranslateKey(key: Key?): Key = throw InvalidKeyException("Unsupported")
    }

    private class SignatureImpl : SignatureSpi() {
        private var signer: Signature? = null
        override fun engineInitSign(privateKey: PrivateKey) {
            val alias = (privateKey as? StubKeystoreKey)?.alias ?: throw InvalidKeyException("Not a Keystore key")
            val entry = StubDevice.entries[alias] ?: throw InvalidKeyException("Key deleted: $alias")
            signer = Signature.getInstance("SHA256withECDSA").apply { initSign(entry.key) }
        }
        /**
         * Verification is refused here, while Android Keystore's Signature also verifies with the
         * public keys it returns.
         */
        override fun engineInitVerify(publicKey: PublicKey) = throw InvalidKeyException("Verify with the public key elsewhere")
        override fun engineUpdate(b: Byte) { checkNotNull(signer).update(b) }
        override fun engineUpdate(b: ByteArray, off: Int, len: Int) { checkNotNull(signer).update(b, off, len) }
        override fun engineSign(): ByteArray = checkNotNull(signer).sign()
        override fun engineVerify(sigBytes: ByteArray?) = throw java.security.SignatureException("Sign only")
        @Deprecated("JCA") override fun engineSetParameter(param: String?, value: Any?) = throw UnsupportedOperationException()
        @Deprecated("JCA") override fun engineGetParameter(param: String?): Any = throw UnsupportedOperationException()
    }
}
