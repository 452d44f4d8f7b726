/*
 * Manages EC P-256 signing keys in the Android Keystore. create tries StrongBox first and falls
 * back to the ordinary Keystore, optionally embedding a 32-byte attestation challenge. The other
 * methods look a key up by alias through a freshly loaded store to read its id, its Base64
 * certificate chain, a signature or its locally reported security level. probe builds a throwaway
 * key under a fixed alias, turns its level into a Check, and removes the key on every path.
 */
package pl.garvefen.tester.security

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import pl.garvefen.tester.core.Check
import pl.garvefen.tester.core.Finding
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64

/**
 * Klucze urządzeniowe w Android Keystore z opcjonalną atestacją.
 */
class DeviceKeys {

    /**
     * AndroidKeyStore needs load(null) before use, with no file or password, and each call returns
     * a newly loaded instance.
     */
    private fun store(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    fun exists(alias: String) = store().containsAlias(alias)

    fun delete(alias: String) = store().deleteEntry(alias)

    /**
     * Tworzy klucz EC (P-256) do podpisu.
     *
     * [challenge] to opcjonalne 32-bajtowe wyzwanie osadzane w certyfikacie
     * atestacji. Najpierw próbuje StrongBox, a gdy go brak — zwykły Keystore.
     */
    fun create(alias: String, challenge: ByteArray? = null) {
        // create throws IllegalArgumentException when the alias is already present, so callers
        // that reuse an alias must delete it first, as probe does.
        require(!exists(alias))
        try {
            generate(alias, challenge, strongBox = true)
        } catch (_: StrongBoxUnavailableException) {
            // Brak StrongBox: klucz tworzony ponownie bez niego.
            delete(alias)
            // If this second attempt also fails, the exception leaves create.
            generate(alias, challenge, strongBox = false)
        }
    }

    private fun generate(alias: String, challenge: ByteArray?, strongBox: Boolean) {
        val spec = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setIsStrongBoxBacked(strongBox)
            // Klucz wymaga odblokowanego telefonu.
            .setUnlockedDeviceRequired(true)
            .apply {
                if (challenge != null) {
                    // A challenge of any length other than 32 bytes throws here, before any key is
                    // generated.
                    require(challenge.size == 32)
                    setAttestationChallenge(challenge)
                }
            }
            .build()
        // The generated pair is stored under the alias and the returned object is discarded, so
        // later methods fetch the key by alias.
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
            .apply { initialize(spec) }
            .generateKeyPair()
    }

    /** Identyfikator klucza: skrót SHA-256 zakodowanego klucza publicznego. */
    fun keyId(alias: String): String =
        store().getCertificate(alias).publicKey.encoded.sha256()

    /** Łańcuch certyfikatów klucza w Base64. */
    fun chain(alias: String): List<String> =
        store().getCertificateChain(alias).map { it.encoded.b64() }

    fun sign(alias: String, bytes: ByteArray): String {
        val sig = Signature.getInstance("SHA256withECDSA")
        // If the alias is missing, getKey yields null and the cast throws.
        sig.initSign(store().getKey(alias, null) as PrivateKey)
        sig.update(bytes)
        return sig.sign().b64()
    }

    /**
     * Poziom ochrony klucza według lokalnego Keystore. To nie dowód —
     * ten daje dopiero łańcuch atestacji.
     */
    fun securityLevel(alias: String): Int {
        val key = store().getKey(alias, null) as PrivateKey
        val factory = KeyFactory.getInstance(key.algorithm, "AndroidKeyStore")
        // Returns one of the KeyProperties.SECURITY_LEVEL_* values, which probe then classifies.
        return factory.getKeySpec(key, KeyInfo::class.java).securityLevel
    }

    /** Wstępny lokalny odczyt sprzętowej ochrony kluczy. */
    fun probe(): Check = try {
        // Clears a probe key left by an earlier run so that create's check does not fail.
        delete(PROBE)
        create(PROBE)
        val level = securityLevel(PROBE)
        Check(
            "hardware", "Sprzętowa ochrona kluczy",
            when (level) {
                // For example, a software level gives PROBLEM, TEE or StrongBox gives PASS, and
                // any other value gives UNKNOWN.
                KeyProperties.SECURITY_LEVEL_SOFTWARE -> Finding.PROBLEM
                KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT,
                KeyProperties.SECURITY_LEVEL_STRONGBOX -> Finding.PASS
                else -> Finding.UNKNOWN
            },
            "Lokalny Keystore: " + when (level) {
                KeyProperties.SECURITY_LEVEL_SOFTWARE -> "programowy"
                KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT -> "TEE"
                KeyProperties.SECURITY_LEVEL_STRONGBOX -> "StrongBox"
                else -> "nieznany"
            } + ". To wstępny odczyt; serwer musi potwierdzić atestację.",
        )
    } catch (_: Exception) {
        // Any failure while creating or reading the key yields UNKNOWN instead of propagating.
        Check(
            "hardware", "Sprzętowa ochrona kluczy", Finding.UNKNOWN,
            "Nie udało się utworzyć lub zbadać klucza. Wymagany test na odblokowanym telefonie.",
        )
    } finally {
        // Wrapped in runCatching so that a failed cleanup cannot replace the Check already
        // produced.
        runCatching { delete(PROBE) }
    }

    private companion object { const val PROBE = "cien-local-probe" }
}

internal fun ByteArray.b64(): String = Base64.getEncoder().encodeToString(this)
/**
 * Each byte becomes two lowercase hex digits, with negative bytes read as unsigned, so a 32-byte
 * digest gives 64 characters.
 */
internal fun ByteArray.sha256(): String =
    MessageDigest.getInstance("SHA-256").digest(this).joinToString("") { "%02x".format(it) }
