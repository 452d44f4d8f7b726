/*
 * Builds and checks the JSON message envelopes of this protocol, plus the key, hash and signing
 * helpers they rely on. Identity bundles are hashed into fingerprints, and two fingerprints into a
 * session id. An ECDH secret and that session id go through hkdf to give a 32-byte static key.
 * seal turns that key into a per-epoch message key, encrypts with Sodium and returns text that
 * parse must accept. open runs parse, matches the header against the caller's session and peers,
 * then decrypts either the version 3 form or the legacy version 2 form.
 */
package pl.garvefen.alpha

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.json.JSONTokener
import pl.garvefen.sodium.Sodium

object AlphaCrypto {
    const val LEGACY_ALGORITHM = "CIEN-R0-EXPERIMENT"
    const val ALGORITHM = "CIEN-XCHACHA20-POLY1305"
    /**
     * Maximum plaintext and ciphertext size in bytes; seal rejects larger input.
     */
    const val LIMIT = 24_576
    /**
     * Serves two roles: it caps the legacy sequence below 4096, and for version 3 it sets how many
     * sequences share one derived message key.
     */
    const val KEY_EPOCH = 4096L
    /**
     * The largest value that fits the 4-byte unsigned field written by uint.
     */
    const val MAX_SEQUENCE = 4_294_967_295L

    /**
     * Creates a new SecureRandom on every call.
     */
    fun random(n: Int) = ByteArray(n).also { SecureRandom().nextBytes(it) }
    fun hex(a: ByteArray) = a.joinToString("") { "%02x".format(it.toInt() and 255) }
    fun hash(a: ByteArray) = hex(MessageDigest.getInstance("SHA-256").digest(a))
    fun b64(a: ByteArray) = Base64.getEncoder().encodeToString(a)
    fun decode(s: String, max: Int): ByteArray {
        // Bounds the text length before decoding: max 24 allows ((24+2)/3)*4 = 32 characters.
        // Re-encoding the result and comparing it to the input rejects any non-canonical Base64
        // form.
        require(s.length <= ((max + 2) / 3) * 4)
        val value = Base64.getDecoder().decode(s)
        require(value.size <= max && b64(value) == s)
        return value
    }
    fun unhex(s: String): ByteArray {
        // Accepts lowercase hex only, and rejects an empty string because the regex needs at least
        // one digit.
        require(s.length % 2 == 0 && s.matches(Regex("[0-9a-f]+")))
        return s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }

    fun keyPair(): KeyPair = KeyPairGenerator.getInstance("EC").apply {
        initialize(ECGenParameterSpec("secp256r1"))
    }.generateKeyPair()

    fun publicKey(encoded: String): PublicKey {
        val key = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(decode(encoded, 256))) as ECPublicKey
        val expected = AlgorithmParameters.getInstance("EC").apply {
            init(ECGenParameterSpec("secp256r1"))
        }.getParameterSpec(ECParameterSpec::class.java)
        // Comparing every curve parameter with secp256r1 rejects EC keys on any other curve, even
        // when their X.509 encoding is valid.
        require(key.params.curve == expected.curve &&
            key.params.generator == expected.generator &&
            key.params.order == expected.order &&
            key.params.cofactor == expected.cofactor)
        return key
    }

    fun sign(key: PrivateKey, bytes: ByteArray): String = b64(Signature.getInstance("SHA256withECDSA").run {
        initSign(key)
        update(bytes)
        sign()
    })

    fun verify(public: String, bytes: ByteArray, signature: String): Boolean =
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(publicKey(public))
            update(bytes)
            verify(decode(signature, 128))
        }

    /**
     * Fields are joined with newlines in a fixed order, so both sides must send identical strings
     * to get the same hex SHA-256.
     */
    fun fingerprint(bundle: JSONObject): String =
        hash(("${bundle.getString("clientId")}\n${bundle.getString("authPublic")}\n" +
            "${bundle.getString("dhPublic")}\n${bundle.getString("prefix")}").toByteArray())

    /**
     * Sorting makes the result independent of argument order, so both peers derive the same id.
     * take(32) keeps 32 of the 64 hex characters (16 bytes), which is the length parse requires
     * for session.
     */
    fun session(a: JSONObject, b: JSONObject): String =
        hash(listOf(fingerprint(a), fingerprint(b)).sorted().joinToString("\n").toByteArray())
            .take(32)

    fun shared(privateEncoded: String, peerPublic: String, session: String): ByteArray {
        val privateBytes = decode(privateEncoded, 256)
        val shared = try {
            KeyAgreement.getInstance("ECDH").run {
                init(KeyFactory.getInstance("EC")
                    .generatePrivate(PKCS8EncodedKeySpec(privateBytes)))
                doPhase(publicKey(peerPublic), true)
                generateSecret()
            }
        } finally { privateBytes.fill(0) }
        // session must be even-length lowercase hex for unhex. Its bytes become the hkdf salt, and
        // the raw ECDH secret is wiped after derivation.
        return try { hkdf(shared, unhex(session), "CIEN-alpha-static-ECDH-v1", 32) }
        finally { shared.fill(0) }
    }

    private fun mac(k: ByteArray, data: ByteArray) = Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(k, "HmacSHA256")); doFinal(data)
    }

    fun hkdf(k: ByteArray, salt: ByteArray, info: String, n: Int): ByteArray {
        // The extract step keys HMAC with the salt over the input key, giving prk.
        val prk = mac(salt, k); var previous = byteArrayOf()
        try {
        val output = ByteArrayOutputStream()
        // The expand step: block i is HMAC(prk, previous block + info + i). n = 256 needs
        // (256+31)/32 = 8 blocks, and n = 32 needs 1; the output is cut to n bytes.
        for (i in 1..((n + 31) / 32)) {
            previous = mac(prk, previous + info.toByteArray() + byteArrayOf(i.toByte()))
            output.write(previous)
        }
        return output.toByteArray().copyOf(n)
        } finally { prk.fill(0); previous.fill(0) }
    }

    internal fun uint(n: Long): ByteArray {
        require(n in 0..4_294_967_295L)
        // ByteBuffer defaults to big-endian, so 1 becomes 00 00 00 01.
        return ByteBuffer.allocate(4).putInt(n.toInt()).array()
    }

    fun nonce(prefix: String, sequence: Long): ByteArray {
        require(prefix.matches(Regex("[0-9a-f]{16}")) && sequence in 0 until KEY_EPOCH)
        // 16 hex characters give 8 bytes, and the sequence adds 4. That makes the 12-byte nonce
        // the legacy block function and the legacy parse check require.
        return unhex(prefix) + uint(sequence)
    }

    // Legacy 32-round block function: 16-byte keystream block from nonce and counter.
    private fun block(schedule: ByteArray, nonce: ByteArray, counter: Int): ByteArray {
        // Each of the 32 rounds reads two 4-byte schedule words, 32 × 2 × 4 = 256 bytes, so the
        // schedule is used exactly once.
        require(schedule.size == 256 && nonce.size == 12 && counter >= 0)
        fun Int.rotate(n: Int) = (this shl n) or (this ushr (32 - n))
        val input = (nonce + ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(counter).array())
        val state = ByteBuffer.wrap(input).order(ByteOrder.LITTLE_ENDIAN)
        val keys = ByteBuffer.wrap(schedule).order(ByteOrder.LITTLE_ENDIAN)
        // The 16-byte input (nonce plus little-endian counter) becomes four words, which the
        // rounds mix and swap in pairs.
        var a = state.int; var b = state.int; var c = state.int; var d = state.int
        repeat(32) {
            val ka = keys.int; val kb = keys.int
            val e = (c + ka).rotate(5) xor d
            val f = ((d xor kb) + e).rotate(13)
            val g = kb xor (f.rotate(7) + e)
            val h = (e.rotate(11) xor f) + ka
            val nextD = b xor h
            b = d; d = nextD
            val nextC = a xor g
            a = c; c = nextC
        }
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(a).putInt(b).putInt(c).putInt(d).array()
    }

    // XORs data with the legacy keystream, one 16-byte block at a time.
    private fun transform(k: ByteArray, n: ByteArray, data: ByteArray): ByteArray {
        // Round keys come from the static key with the nonce as salt. They are zeroed once all
        // blocks are done.
        val keys = hkdf(k, n, "CIEN-R0-EXPERIMENT/v2/round-keys", 256)
        try {
            val out = ByteArray(data.size)
            for (offset in data.indices step 16) {
                // The block counter is the block index: bytes at offset 32 use counter 2. The last
                // block may be partial, so only minOf(16, remaining) bytes are XORed.
                val keyStream = block(keys, n, offset / 16)
                for (i in 0 until minOf(16, data.size - offset))
                out[offset + i] = (data[offset + i].toInt() xor keyStream[i].toInt()).toByte()
                keyStream.fill(0)
            }
            return out
        } finally { keys.fill(0) }
    }

    private fun authenticatedName(json: JSONObject, name: String): ByteArray {
        val value = json.getString(name).toByteArray(Charsets.US_ASCII)
        // A one-byte length prefix keeps the boundary between sender and recipient unambiguous in
        // the authenticated data.
        return byteArrayOf(value.size.toByte()) + value
    }

    /**
     * The associated data covers every header field plus the body length, so changing any field
     * makes authentication fail. A zero byte ends the algorithm name.
     */
    private fun authenticated(json: JSONObject, length: Int) =
        json.getString("algorithm").toByteArray() + byteArrayOf(0) +
            uint(json.getLong("version")) + unhex(json.getString("keyId")) +
            unhex(json.getString("session")) + authenticatedName(json, "sender") +
            authenticatedName(json, "recipient") + uint(json.getLong("sequence")) +
            decode(json.getString("nonce"), 24) + uint(length.toLong())

    private fun messageKey(k: ByteArray, json: JSONObject): ByteArray {
        val session = unhex(json.getString("session"))
        // sequence / KEY_EPOCH picks the epoch: 5000 / 4096 = 1. A key therefore changes every
        // 4096 messages and differs by direction.
        val info = "$ALGORITHM/message/v3/${json.getString("sender")}>" +
            "${json.getString("recipient")}/epoch/${json.getLong("sequence") / KEY_EPOCH}"
        return Sodium.hkdf(k, session, info.toByteArray(Charsets.UTF_8))
    }

    fun seal(
        k: ByteArray,
        session: String,
        sender: String,
        recipient: String,
        prefix: String,
        sequence: Long,
        plain: ByteArray
    ): String {
        require(k.size == 32 && plain.size <= LIMIT && sequence in 0..MAX_SEQUENCE)
        // Version 3 uses a random 24-byte nonce; prefix is not used when sealing.
        val nonceBytes = Sodium.random(24)
        val json = JSONObject()
            .put("algorithm", ALGORITHM)
            .put("version", 3)
            .put("keyId", hash(k))
            .put("session", session)
            .put("sender", sender)
            .put("recipient", recipient)
            .put("sequence", sequence)
            .put("nonce", b64(nonceBytes))
        val key = messageKey(k, json)
        try {
            val sealed = Sodium.encrypt(key, nonceBytes, plain, authenticated(json, plain.size))
            // The Sodium output is split at plain.size: the bytes before it are the ciphertext and
            // the rest is the tag. open joins them again in that order.
            json.put("ciphertext", b64(sealed.copyOfRange(0, plain.size)))
                .put("tag", b64(sealed.copyOfRange(plain.size, sealed.size)))
            // Passing the output through parse makes seal throw rather than return text that open
            // would reject.
            return json.toString().also(::parse)
        } finally { key.fill(0) }
    }

    // Strict parser: flat object, unique keys, only the expected fields and formats.
    fun parse(text: String): JSONObject {
        // Caps input size before any scanning.
        require(text.toByteArray().size <= 36_000)
        val map = JSONObject(); val names = linkedSetOf<String>(); var position = 0
        fun clean() { while (position < text.length && text[position] in " \t\r\n") position++ }
        // Consumes one expected character after skipping whitespace, or fails.
        fun take(value: Char) { clean(); require(position < text.length && text[position++] == value) }
        fun string(): String {
            clean(); val start = position; take('"')
            while (position < text.length) {
                val value = text[position++]
                // Escapes are decoded by JSONTokener only after the raw characters have been
                // checked here.
                if (value == '"') return JSONTokener(text.substring(start, position)).nextValue() as String
                // Rejects raw control characters inside strings.
                require(value >= ' ')
                if (value == '\\') {
                    require(position < text.length); val escape = text[position++]
                    require(escape in "\"\\/bfnrtu")
                    if (escape == 'u') { require(position + 4 <= text.length); val digits = text.substring(position, position + 4); require(digits.all { it in "0123456789abcdefABCDEF" }); position += 4 }
                }
            }
            // Reached when a string has no closing quote.
            throw IllegalArgumentException("Failed requirement.")
        }
        take('{')
        // Only version and sequence may be numbers: plain digits with no sign, no leading zero and
        // at most 10 digits. Every other value must be a string. names.add rejects duplicate keys,
        // and the object must be flat.
        while (true) { val name = string(); require(names.add(name)); take(':'); clean(); map.put(name, if (name in setOf("version", "sequence")) { val begin = position; while (position < text.length && text[position] in '0'..'9') position++; require(text.substring(begin, position).matches(Regex("0|[1-9][0-9]{0,9}"))); text.substring(begin, position).toLong() } else string()); clean(); require(position < text.length); when (text[position++]) { '}' -> break; ',' -> Unit; else -> require(false) } }
        // Nothing but whitespace may follow the closing brace.
        clean(); require(position == text.length)
        // The key set must match exactly, so missing or extra fields both fail.
        require(names == setOf("algorithm","version","keyId","session","sender","recipient","sequence","nonce","ciphertext","tag"))
        val legacy = map.getLong("version") == 2L
        // Version 2 must carry the legacy algorithm name and version 3 the current one; any other
        // version is rejected.
        require(if (legacy) map.getString("algorithm") == LEGACY_ALGORITHM else map.getLong("version") == 3L && map.getString("algorithm") == ALGORITHM)
        listOf("session","sender","recipient").forEach { require(map[it] is String && map.getString(it).matches(Regex("[0-9a-f]{32}"))) }
        require(map.getString("sender") != map.getString("recipient"))
        require(map.getString("keyId").matches(Regex("[0-9a-f]{64}")))
        // Legacy sequences must stay below KEY_EPOCH, because nonce() rejects larger values.
        require(map.get("sequence").toString().matches(Regex("0|[1-9][0-9]{0,9}")) && map.getLong("sequence") in 0..(if (legacy) KEY_EPOCH - 1 else MAX_SEQUENCE))
        // Nonce and tag sizes differ by version: legacy uses a 12-byte nonce and a 32-byte HMAC
        // tag, while version 3 uses 24 and 16.
        require(decode(map.getString("nonce"), 24).size == if (legacy) 12 else 24)
        require(decode(map.getString("tag"), 32).size == if (legacy) 32 else 16)
        // Legacy ciphertext is limited to 24576 × 2 / 3 = 16384 bytes.
        decode(map.getString("ciphertext"), if (legacy) LIMIT * 2 / 3 else LIMIT)
        return map
    }

    fun open(
        k: ByteArray,
        text: String,
        session: String,
        sender: String,
        recipient: String,
        prefix: String
    ) = try {
        require(k.size == 32)
        val json = parse(text)
        // The header must name the caller's session and peers, and keyId must match the hash of k.
        // This stops a message from being opened under another key or direction.
        require(
            json.getString("session") == session &&
                json.getString("sender") == sender &&
                json.getString("recipient") == recipient &&
                json.getString("keyId") == hash(k)
        )
        val ciphertext = decode(json.getString("ciphertext"), LIMIT)
        val nonceBytes = decode(json.getString("nonce"), 24)
        // parse allows only version 2 or 3 here; prefix is used only on this legacy path.
        if (json.getInt("version") == 2) {
            // The legacy nonce is not random: it must equal prefix plus sequence, which ties it to
            // the sequence number.
            require(MessageDigest.isEqual(nonceBytes, nonce(prefix, json.getLong("sequence"))))
            val key = hkdf(k, nonceBytes, "CIEN-R0-EXPERIMENT/v2/authentication", 32)
            // The HMAC key is wiped before the tag comparison. Decryption runs only after the tag
            // matches.
            val expected = try { mac(key, authenticated(json, ciphertext.size) + ciphertext) }
            finally { key.fill(0) }
            require(MessageDigest.isEqual(expected, decode(json.getString("tag"), 32)))
            transform(k, nonceBytes, ciphertext)
        } else {
            val key = messageKey(k, json)
            try {
                // The tag is appended back to the ciphertext, undoing the split made in seal.
                Sodium.decrypt(key, nonceBytes, ciphertext + decode(json.getString("tag"), 16),
                    authenticated(json, ciphertext.size))
            } finally { key.fill(0) }
        }
    } catch (error: Exception) {
        throw IllegalArgumentException("Nieprawidłowa zaszyfrowana wiadomość")
    }

    /**
     * A fixed label and a zero byte separate message signatures from activation signatures.
     */
    fun signedMessage(packet: String) = ("cien-alpha-message-v1\u0000" + packet).toByteArray()
    fun activationBytes(descriptor: String) = ("cien-alpha-activation-v1\u0000" + descriptor).toByteArray()
}
