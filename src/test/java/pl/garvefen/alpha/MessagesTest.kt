/*
 * Tests message sealing and opening, legacy v2 packets, delivery bookkeeping, session signatures
 * and attachment manifests. party builds a public bundle with client id, auth key, DH key and
 * nonce prefix, and keeps the DH private key for deriving the shared key. legacyPacket writes a v2
 * packet by hand: a binary header of algorithm, version, key id, session, names, sequence, nonce
 * and length, with an HMAC-SHA256 tag over header plus ciphertext. Its HMAC key comes from HKDF
 * over the nonce. digest joins packet and signature text, the identity receive uses to tell
 * replays from conflicts.
 */
package pl.garvefen.alpha

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

// Plain JUnit: android-all's org.json is the real code and needs nothing of Android; and a JNI
// library (NativeSodium) binds to one class loader only, so no sandbox may load it as well.
class MessagesTest {
    private val alice = "a".repeat(32)
    private val bob = "b".repeat(32)
    private val prefix = "0123456789abcdef"

    private class Party(val bundle: JSONObject, val dhPrivate: String)

    private fun party(id: String): Party {
        /**
         * Only this DH pair feeds the shared key; the auth key is fresh and used nowhere else
         * here.
         */
        val dh = AlphaCrypto.keyPair()
        val bundle = JSONObject().put("clientId", id)
            .put("authPublic", AlphaCrypto.b64(AlphaCrypto.keyPair().public.encoded))
            .put("dhPublic", AlphaCrypto.b64(dh.public.encoded)).put("prefix", prefix)
        return Party(bundle, AlphaCrypto.b64(dh.private.encoded))
    }

    /** A legacy v2 packet as the old clients wrote it: HMAC tag over the authenticated header. */
    private fun legacyPacket(k: ByteArray, session: String, sender: String, sequence: Long, ciphertext: ByteArray, nonce: ByteArray = AlphaCrypto.nonce(prefix, sequence)): String {
        // One length byte, then the UTF-8 bytes; the 32-character ids fit in one byte.
        fun name(s: String) = byteArrayOf(s.length.toByte()) + s.toByteArray()
        // The key id is the hex hash of the key, written into the header as raw bytes.
        val keyId = AlphaCrypto.hash(k)
        val header = AlphaCrypto.LEGACY_ALGORITHM.toByteArray() + byteArrayOf(0) + AlphaCrypto.uint(2) +
            AlphaCrypto.unhex(keyId) + AlphaCrypto.unhex(session) + name(sender) + name(bob) +
            AlphaCrypto.uint(sequence) + nonce + AlphaCrypto.uint(ciphertext.size.toLong())
        // The MAC key depends on the nonce, so each packet's tag uses its own key.
        val macKey = AlphaCrypto.hkdf(k, nonce, "CIEN-R0-EXPERIMENT/v2/authentication", 32)
        val tag = Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(macKey, "HmacSHA256")); doFinal(header + ciphertext) }
        return JSONObject().put("algorithm", AlphaCrypto.LEGACY_ALGORITHM).put("version", 2).put("keyId", keyId)
            .put("session", session).put("sender", sender).put("recipient", bob).put("sequence", sequence)
            .put("nonce", AlphaCrypto.b64(nonce)).put("ciphertext", AlphaCrypto.b64(ciphertext))
            .put("tag", AlphaCrypto.b64(tag)).toString()
    }

    private fun digest(packet: String, signature: String) = AlphaCrypto.hash("$packet\n$signature".encodeToByteArray())

    @Test
    fun sealedMessageOpensOnlyForItsRecipientWithTheSharedKey() {
        val a = party(alice)
        val b = party(bob)
        val session = AlphaCrypto.session(a.bundle, b.bundle)
        // The session id does not depend on which party's bundle comes first.
        assertEquals(session, AlphaCrypto.session(b.bundle, a.bundle))
        val key = AlphaCrypto.shared(a.dhPrivate, b.bundle.getString("dhPublic"), session)
        assertArrayEquals(key, AlphaCrypto.shared(b.dhPrivate, a.bundle.getString("dhPublic"), session))

        val plain = "Cześć".toByteArray()
        val packet = AlphaCrypto.seal(key, session, alice, bob, prefix, 7, plain)
        assertArrayEquals(plain, AlphaCrypto.open(key, packet, session, alice, bob, prefix))

        val tampered = JSONObject(packet).run { put("ciphertext", AlphaCrypto.b64(AlphaCrypto.decode(getString("ciphertext"), 64).also { it[0] = (it[0] + 1).toByte() })) }.toString()
        val moved = JSONObject(packet).put("sequence", 8).toString()
        val other = party("c".repeat(32))
        val otherKey = AlphaCrypto.shared(other.dhPrivate, a.bundle.getString("dhPublic"), session)
        // Refused: altered ciphertext, sequence moved to 8, wrong recipient, swapped roles,
        // another party's key, and an unknown field.
        for (attempt in listOf(
            { AlphaCrypto.open(key, tampered, session, alice, bob, prefix) },
            { AlphaCrypto.open(key, moved, session, alice, bob, prefix) },
            { AlphaCrypto.open(key, packet, session, alice, "c".repeat(32), prefix) },
            { AlphaCrypto.open(key, packet, session, bob, alice, prefix) },
            { AlphaCrypto.open(otherKey, packet, session, alice, bob, prefix) },
            { AlphaCrypto.open(key, packet.replace("{", "{\"extra\":\"x\","), session, alice, bob, prefix) },
        )) assertThrows(IllegalArgumentException::class.java) { attempt() }
        // Plaintext one byte over LIMIT is refused when sealing.
        assertThrows(IllegalArgumentException::class.java) { AlphaCrypto.seal(key, session, alice, bob, prefix, 0, ByteArray(AlphaCrypto.LIMIT + 1)) }
    }

    @Test
    fun legacyPacketOpensWhenItsTagAndNonceCheck() {
        val key = AlphaCrypto.random(32)
        val session = "c".repeat(32)
        val text = "stara wiadomość".toByteArray()
        // The legacy cipher is a keystream XOR: opening the text as ciphertext gives the
        // ciphertext, and opening that gives the text back.
        val ciphertext = AlphaCrypto.open(key, legacyPacket(key, session, alice, 5, text), session, alice, bob, prefix)
        assertFalse(ciphertext.contentEquals(text))
        val packet = legacyPacket(key, session, alice, 5, ciphertext)
        assertArrayEquals(text, AlphaCrypto.open(key, packet, session, alice, bob, prefix))

        // Changes the ciphertext but keeps the old tag.
        val badTag = JSONObject(packet).put("ciphertext", AlphaCrypto.b64(text)).toString()
        // The nonce comes from another prefix, so it does not match the expected nonce for
        // sequence 5.
        val foreignNonce = legacyPacket(key, session, alice, 5, ciphertext, AlphaCrypto.nonce("fedcba9876543210", 5))
        assertThrows(IllegalArgumentException::class.java) { AlphaCrypto.open(key, badTag, session, alice, bob, prefix) }
        assertThrows(IllegalArgumentException::class.java) { AlphaCrypto.open(key, foreignNonce, session, alice, bob, prefix) }
        // Sequence 4096 paired with the nonce for sequence 0 is refused.
        val beyondEpoch = legacyPacket(key, session, alice, 4096, text, AlphaCrypto.nonce(prefix, 0))
        assertThrows(IllegalArgumentException::class.java) { AlphaCrypto.open(key, beyondEpoch, session, alice, bob, prefix) }
    }

    @Test
    fun receiveDeliversOnceAndRefusesConflictsAndDowngrades() {
        val key = AlphaCrypto.random(32)
        val session = "c".repeat(32)
        // The seen map records every packet receive has accepted.
        val state = JSONObject().put("seen", JSONObject())
        fun receive(packet: String, signature: String, content: JSONObject?) =
            MessageContent.receive(state, AlphaCrypto.parse(packet), digest(packet, signature), content)
        fun r1(sequence: Long, content: JSONObject) =
            AlphaCrypto.seal(key, session, alice, bob, prefix, sequence, content.toString().toByteArray())

        val legacy = legacyPacket(key, session, alice, 5, "x".toByteArray())
        // receive returns true on first delivery and false for the same packet and signature.
        assertTrue(receive(legacy, "sig", null))
        assertFalse(receive(legacy, "sig", null))
        // The same packet under another signature has a different digest, so it conflicts.
        assertThrows(IllegalArgumentException::class.java) { receive(legacy, "other", null) }

        val hello = MessageContent.wrap(JSONObject().put("text", "hej"))
        assertEquals("hej", MessageContent.payload(hello).getString("text"))
        assertTrue(receive(r1(10, hello), "s10", hello))
        // A plain message at or above the first r1 sequence is a downgrade; below it, it is history.
        assertThrows(IllegalArgumentException::class.java) { receive(legacyPacket(key, session, alice, 11, "y".toByteArray()), "s11", null) }
        assertTrue(receive(legacyPacket(key, session, alice, 6, "z".toByteArray()), "s6", null))
        // The same logical message under a new packet is recorded but not delivered again; the
        // same id with another body is a conflict.
        assertFalse(receive(r1(12, hello), "s12", hello))
        val forged = JSONObject(hello.toString()).put("body", JSONObject().put("text", "inna").toString())
        assertThrows(IllegalArgumentException::class.java) { receive(r1(13, forged), "s13", forged) }

        // The legacy message carried over into r1 form is the one already delivered.
        val old = JSONObject().put("text", "stara").toString().toByteArray()
        val migrated = MessageContent.legacy(old, legacy, "sig")
        // The legacy id is sender:sequence of the original packet.
        assertEquals("$alice:5", migrated.getString("legacyId"))
        assertEquals("stara", MessageContent.payload(migrated).getString("text"))
        // The migrated form is recognised as the legacy message already delivered.
        assertFalse(receive(r1(14, migrated), "s14", migrated))
        val wrongDigest = MessageContent.legacy(old, legacy, "other")
        // A legacy id tied to another signature digest is a conflict.
        assertThrows(IllegalArgumentException::class.java) { receive(r1(15, wrongDigest), "s15", wrongDigest) }

        // Refused payloads: an extra field, another format, and a body of 24_578 characters
        // counting the quotes.
        for (bad in listOf(
            JSONObject(hello.toString()).put("extra", 1),
            JSONObject(hello.toString()).put("format", "cien-r0"),
            JSONObject(hello.toString()).put("body", "\"" + "x".repeat(24_576) + "\""),
        )) assertThrows(IllegalArgumentException::class.java) { MessageContent.payload(bad) }
    }

    @Test
    fun sessionSignatureVerifiesWithinItsCertificateOnly() {
        val identity = AlphaCrypto.keyPair()
        val public = AlphaCrypto.b64(identity.public.encoded)
        val t = 1_700_000_000L
        val bytes = "packet".toByteArray()
        // The certificate is created at t and signed by the identity key through the callback.
        val session = SessionSignature.create(public, { AlphaCrypto.sign(identity.private, it) }, t)
        val signature = session.sign(bytes, t + 10)
        assertTrue(SessionSignature.verify(public, bytes, signature, t + 20))

        val stranger = AlphaCrypto.b64(AlphaCrypto.keyPair().public.encoded)
        assertFalse(SessionSignature.verify(public, "other".toByteArray(), signature, t + 20))
        assertFalse(SessionSignature.verify(stranger, bytes, signature, t + 20))
        // Older than two minutes: refused live, still valid for stored history.
        assertFalse(SessionSignature.verify(public, bytes, signature, t + 200))
        assertTrue(SessionSignature.verify(public, bytes, signature, t + 200, requireCurrent = false))
        // A signature time 40 s ahead of the verifier's clock is refused.
        assertFalse(SessionSignature.verify(public, bytes, session.sign(bytes, t + 100), t + 60))
        // A certificate signed by another identity key does not carry this identity.
        val impostor = AlphaCrypto.keyPair()
        val forged = SessionSignature.create(public, { AlphaCrypto.sign(impostor.private, it) }, t).sign(bytes, t + 10)
        assertFalse(SessionSignature.verify(public, bytes, forged, t + 20))

        // Twelve hours after creation the session can no longer sign.
        assertThrows(IllegalStateException::class.java) { session.sign(bytes, t + 43_200) }
        // A plain identity-key signature over the bytes verifies too.
        assertTrue(SessionSignature.verify(public, bytes, AlphaCrypto.sign(identity.private, bytes)))
        session.close()
        // Closing the session stops it from signing.
        assertThrows(IllegalStateException::class.java) { session.sign(bytes, t + 10) }
    }

    @Test
    fun attachmentManifestParsesOnlyWithinItsLimits() {
        val now = 1_000_000L
        val manifest = AttachmentManifest(
            "d".repeat(32), alice, bob, "zdjęcie.jpg", "image/jpeg", "photo", 1_000,
            AlphaCrypto.b64(AlphaCrypto.random(32)), AlphaCrypto.hash(byteArrayOf(1)), now, now + 3_600,
        )
        // A manifest round-trips through json() and parse.
        assertEquals(manifest, AttachmentManifest.parse(manifest.json(), now))

        // Refused: parsed after TTL, created 31 s ahead, expiry beyond TTL, a right-to-left
        // override in the name, a path in the name, 60_001 ms of voice, bytes over MAX_BYTES or
        // 2^32 + 1, recipient equal to sender, a 16-byte key, and an extra field.
        for ((bad, at) in listOf(
            manifest.json() to now + AttachmentManifest.TTL + 1,
            manifest.json().put("created", now + 31) to now,
            manifest.json().put("expires", now + AttachmentManifest.TTL + 1) to now,
            manifest.json().put("name", "a\u202Egpj.exe") to now,
            manifest.json().put("name", "../x") to now,
            manifest.json().put("media", "voice").put("durationMs", 60_001) to now,
            manifest.json().put("bytes", AttachmentManifest.MAX_BYTES + 1L) to now,
            manifest.json().put("bytes", 4_294_967_297L) to now,
            manifest.json().put("recipient", alice) to now,
            manifest.json().put("key", AlphaCrypto.b64(ByteArray(16))) to now,
            manifest.json().put("extra", "x") to now,
        )) assertThrows(IllegalArgumentException::class.java) { AttachmentManifest.parse(bad, at) }
    }
}
