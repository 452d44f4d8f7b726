package pl.garvefen.sodium

/**
 * The calls of the alpha library into libsodium. encrypt and decrypt are XChaCha20-Poly1305 IETF
 * (32-byte key, 24-byte nonce, 16-byte tag); hkdf is HKDF-SHA256 with a 32-byte output.
 */
object Sodium {
    fun random(length: Int): ByteArray = NativeSodium.random(length)

    fun hkdf(ikm: ByteArray, salt: ByteArray, info: ByteArray): ByteArray = NativeSodium.hkdf(ikm, salt, info, 32)

    fun encrypt(key: ByteArray, nonce: ByteArray, plain: ByteArray, aad: ByteArray): ByteArray =
        NativeSodium.encrypt(key, nonce, aad, plain)

    /** Throws when the tag does not verify. */
    fun decrypt(key: ByteArray, nonce: ByteArray, sealed: ByteArray, aad: ByteArray): ByteArray =
        NativeSodium.decrypt(key, nonce, aad, sealed) ?: throw IllegalArgumentException("Nieprawidłowy znacznik AEAD")
}
