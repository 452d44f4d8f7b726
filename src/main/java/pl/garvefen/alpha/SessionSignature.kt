/*
 * Lets a short-lived session key sign on behalf of a long-term identity. create makes a fresh key
 * pair and a certificate valid for 43200 seconds, whose proof comes from the caller's identity
 * signing function. sign signs with the session key and packs certificate, proof, time and
 * signature into a prefixed base64 envelope, which verify unpacks and checks step by step. After
 * close the private key is gone and sign fails.
 */
package pl.garvefen.alpha

import org.json.JSONObject
import java.security.KeyPair

class SessionSignature(
    private var pair: KeyPair?,
    private val certificate: String,
    private val proof: String,
) : AutoCloseable {
    fun sign(bytes: ByteArray, now: Long = System.currentTimeMillis() / 1000): String {
        val c = JSONObject(certificate)
        check(now < c.getLong("expires") && c.getLong("issued") <= now) { "Odblokuj CIEŃ, aby odnowić sesję w tle." }
        // The timestamp is part of the signed bytes, so the at value in the envelope cannot change
        // without breaking the signature.
        val signature = AlphaCrypto.sign(checkNotNull(pair).private, signed(bytes, now))
        val envelope = JSONObject()
            .put("certificate", certificate)
            .put("proof", proof)
            .put("at", now)
            .put("signature", signature)
        return "session:" + AlphaCrypto.b64(envelope.toString().encodeToByteArray())
    }

    override fun close() {
        // destroy may throw on key types that do not support it, so the failure is ignored and the
        // reference is dropped regardless.
        runCatching { pair?.private?.destroy() }
        pair = null
    }

    companion object {
        private fun signed(bytes: ByteArray, at: Long): ByteArray =
            "CIEN-SESSION-SIGNED-v1\u0000$at\u0000".encodeToByteArray() + bytes

        private fun certificateBytes(certificate: String): ByteArray =
            "CIEN-SESSION-CERT-v1\u0000$certificate".encodeToByteArray()

        fun create(
            identity: String,
            sign: (ByteArray) -> String,
            now: Long = System.currentTimeMillis() / 1000,
        ): SessionSignature {
            val pair = AlphaCrypto.keyPair()
            val certificate = JSONObject()
                .put("identity", AlphaCrypto.hash(AlphaCrypto.decode(identity, 256)))
                .put("public", AlphaCrypto.b64(pair.public.encoded))
                .put("issued", now)
                .put("expires", now + 43200)
                .toString()
            return SessionSignature(pair, certificate, sign(certificateBytes(certificate)))
        }

        fun verify(identity: String, bytes: ByteArray, signature: String, now: Long = System.currentTimeMillis() / 1000, requireCurrent: Boolean = true): Boolean =
            runCatching {
                // Signatures without the prefix are checked directly against the identity key.
                if (!signature.startsWith("session:")) return@runCatching AlphaCrypto.verify(identity, bytes, signature)
                val envelope = JSONObject(AlphaCrypto.decode(signature.removePrefix("session:"), 2048).decodeToString())
                val certificate = envelope.getString("certificate")
                val c = JSONObject(certificate)
                val issued = c.getLong("issued")
                val expires = c.getLong("expires")
                val at = envelope.getLong("at")
                // Example: issued 1000 gives expires 44200. An at of 1100 passes here if now is at
                // least 1070. With requireCurrent it also needs now no later than 1220 and before
                // 44200.
                require(issued > 0 && expires - issued == 43200L && issued <= at && at < expires && at <= now + 30)
                if (requireCurrent) require(now < expires && at >= now - 120)
                require(c.getString("identity") == AlphaCrypto.hash(AlphaCrypto.decode(identity, 256)))
                require(AlphaCrypto.verify(identity, certificateBytes(certificate), envelope.getString("proof")))
                AlphaCrypto.verify(c.getString("public"), signed(bytes, at), envelope.getString("signature"))
            }.getOrDefault(false)
    }
}
