/*
 * Encrypts and checks fixed-size 16 kHz mono PCM frames for one direction of a call, binding each
 * packet to a digest of the call context and to the sender>recipient pair. seal writes a 41-byte
 * cleartext header around a per-instance counter and hands it with the PCM to MediaAead; open
 * re-parses every header field and rejects any mismatch before passing the sequence and header
 * length to MediaAead. Both are synchronized and refuse work once close has wiped the digest and
 * stream id.
 */
package pl.garvefen.alpha

import java.nio.ByteBuffer
import java.security.MessageDigest

internal class AudioFrameCipher(
    root: ByteArray, context: Context, sender: String, recipient: String
) : AutoCloseable {
    private val transcript = MessageDigest.getInstance("SHA-256").digest(context.encoded())
    private val aead = MediaAead(
        root, transcript, "audio", "$sender>$recipient"
    )
    /**
     * First 16 bytes of SHA-256 over the transcript plus "sender>recipient", so the two directions
     * of one call get different ids.
     */
    private val streamId = MessageDigest.getInstance("SHA-256")
        .digest(transcript + "$sender>$recipient".toByteArray(Charsets.UTF_8))
        .copyOf(16)
    private var next = 0
    private var closed = false
    init {
        require(root.size == 32)
        // The pair must be exactly the context's two parties, in either order, and distinct.
        require(setOf(sender, recipient) ==
            setOf(context.caller, context.callee) && sender != recipient)
    }

    @Synchronized fun seal(pcm: ByteArray): ByteArray {
        check(!closed)
        require(pcm.size == PCM_BYTES)
        val sequence = next
        // LIMIT is 45,000 frames of 20 ms each (320 samples at 16 kHz), so 15 minutes; once
        // reached, seal fails without advancing the counter.
        check(sequence < LIMIT) { "" }
        next++
        // Header: prefix, version, channels, rate, kind, samples, sequence, sample offset, stream id, payload size
        val header = ByteBuffer.allocate(HEADER).put("CR1A".toByteArray(Charsets.US_ASCII)).put(1).put(1)
            .putShort(RATE.toShort()).put(1).putShort(SAMPLES.toShort())
            .putInt(sequence).putLong(sequence.toLong() * SAMPLES)
            .put(streamId).putShort(PCM_BYTES.toShort()).array()
        return aead.seal(sequence, header, pcm)
    }

    @Synchronized fun open(packet: ByteArray): Frame {
        check(!closed)
        require(packet.size == PACKET) { "Rozmiar ramki" }
        val buffer = ByteBuffer.wrap(packet)
        val prefix = ByteArray(4).also(buffer::get)
        require(prefix.contentEquals("CR1A".toByteArray(Charsets.US_ASCII)))
        require(buffer.get().toInt() == 1 && buffer.get().toInt() == 1 &&
            buffer.short.toInt() == RATE && buffer.get().toInt() == 1 &&
            buffer.short.toInt() == SAMPLES)
        val sequence = buffer.int
        require(sequence in 0..<LIMIT)
        // The sample offset must equal sequence × 320, e.g. sequence 3 gives 960.
        require(buffer.long == sequence.toLong() * SAMPLES)
        val stream = ByteArray(16).also(buffer::get)
        require(stream.contentEquals(streamId) && buffer.short.toInt() == PCM_BYTES)
        return Frame(sequence, aead.open(sequence, HEADER, packet))
    }

    @Synchronized override fun close() {
        closed = true
        aead.close()
        transcript.fill(0)
        streamId.fill(0)
    }
    data class Context(
        val callId: String, val caller: String, val callee: String,
        val callerNonce: String, val calleeNonce: String
    ) {
        fun encoded(): ByteArray {
            // Ids must be 32 lowercase hex characters and each nonce must decode to 32 bytes.
            require(listOf(callId, caller, callee).all { it.matches(Regex("[0-9a-f]{32}")) } &&
                caller != callee && AlphaCrypto.decode(callerNonce, 32).size == 32 &&
                AlphaCrypto.decode(calleeNonce, 32).size == 32)
            return ("CIEN-R1-AUDIO-v2\n$callId\n$caller\n$callee\n$callerNonce\n" +
                "$calleeNonce\n$FORMAT").toByteArray(Charsets.UTF_8)
        }
    }
    data class Frame(val sequence: Int, val pcm: ByteArray)
    companion object {
        const val RATE = 16_000
        const val SAMPLES = 320
        /**
         * Two bytes per 16-bit sample gives 640 bytes.
         */
        const val PCM_BYTES = SAMPLES * 2
        const val LIMIT = 15 * 60 * 50
        const val HEADER = 41
        const val PACKET = 721
        const val FORMAT = "cien-r1-audio-v2;pcm16le;rate=$RATE;channels=1;" +
            "frame=$SAMPLES;limit=$LIMIT"
    }
}
