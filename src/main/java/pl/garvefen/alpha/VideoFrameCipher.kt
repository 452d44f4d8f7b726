/*
 * Encrypts and decrypts single video frames, each an optional JPEG plus a rotation, for one
 * sender-to-recipient direction of a call described by an AudioFrameCipher.Context. The SHA-256
 * digest of the context feeds both the MediaAead transcript and a 16-byte stream binding, so
 * packets are tied to that call and direction. seal numbers frames from a counter and
 * authenticates a plaintext header with the payload. open checks the header shape with sequence,
 * compares the binding, then decrypts. seal, open and close are synchronized, and after close both
 * seal and open refuse to run.
 */
package pl.garvefen.alpha

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Arrays

internal class VideoFrameCipher(
    root: ByteArray,
    context: AudioFrameCipher.Context,
    sender: String,
    recipient: String,
) : AutoCloseable {
    data class Frame(val sequence: Int, val rotation: Int, val jpeg: ByteArray?)

    private val digest = MessageDigest.getInstance("SHA-256").digest(context.encoded())
    private val transcript = transcript(digest)
    private val direction = "$sender>$recipient"
    private val cipher = MediaAead(root, transcript, "video", direction)
    private val binding = stream(digest, sender, recipient)
    private var next = 0
    private var closed = false

    init {
        // The sender and recipient must be the call's caller and callee in either order, and they
        // cannot be equal.
        require(root.size == 32 && sender != recipient &&
            setOf(sender, recipient) == setOf(context.caller, context.callee)
        )
    }

    @Synchronized
    fun seal(jpeg: ByteArray?, rotation: Int = 0): ByteArray {
        // Sequence numbers run from 0 to LIMIT - 1, so after 12,000 sealed frames this instance
        // refuses more.
        check(!closed && next < LIMIT)
        require(rotation in setOf(0, 90, 180, 270))
        require(jpeg == null || jpeg.size in 1..MAX_JPEG)
        // The plaintext is a presence flag byte, the rotation as a quarter-turn index, then the
        // JPEG. With no JPEG it is exactly 2 bytes; for example, rotation 270 gives [0, 3].
        val payload = byteArrayOf(if (jpeg == null) 0 else 1, (rotation / 90).toByte()) +
            (jpeg ?: byteArrayOf())
        val current = next++
        // Header: magic(4) | version(1) | sequence(4) | binding(16) | payload length(2)
        val additional = ByteBuffer.allocate(HEADER)
            .put(MAGIC).put(1).putInt(current).put(binding)
            .putShort(payload.size.toShort()).array()
        // The plaintext copy is zeroed whether sealing succeeds or throws.
        return try { cipher.seal(current, additional, payload) } finally { payload.fill(0) }
    }

    @Synchronized
    fun open(packet: ByteArray): Frame {
        check(!closed)
        val current = sequence(packet)
        // Bytes 9 to 24 hold the binding after the magic, version and sequence. Only packets built
        // for the same sender>recipient pair as this instance pass, so the receiver must construct
        // it with the sealing side's order.
        require(MessageDigest.isEqual(binding, packet.copyOfRange(9, 25)))
        val payload = cipher.open(current, HEADER, packet)
        return try {
            require(payload[1].toInt() in 0..3)
            when (payload[0].toInt()) {
                0 -> {
                    require(payload.size == 2)
                    // A frame without a JPEG always reports rotation 0, even though the rotation
                    // byte was checked.
                    Frame(current, 0, null)
                }
                1 -> {
                    require(payload.size > 2)
                    Frame(current, payload[1].toInt() * 90, payload.copyOfRange(2, payload.size))
                }
                else -> error("Video payload")
            }
        } finally { payload.fill(0) }
    }

    @Synchronized
    override fun close() {
        closed = true
        cipher.close()
        binding.fill(0)
        digest.fill(0)
        transcript.fill(0)
    }

    companion object {
        const val WIDTH = 320
        const val HEIGHT = 240
        const val FORMAT = "cien-r1-av-v2;jpeg=320x240;fps=10;limit=900s"
        const val LIMIT = 12_000
        const val MAX_JPEG = 24_576
        const val HEADER = 27
        const val MAX_PACKET = HEADER + 2 + MAX_JPEG + 40
        private val MAGIC = byteArrayOf('C'.code.toByte(), 'R'.code.toByte(), '1'.code.toByte(), 'V'.code.toByte())

        fun transcript(audioDigest: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256")
            .digest("CIEN-R1-VIDEO-v2\n".toByteArray() + audioDigest)

        fun stream(audioDigest: ByteArray, sender: String, recipient: String): ByteArray = MessageDigest
            .getInstance("SHA-256")
            .digest(transcript(audioDigest) + "$sender>$recipient".toByteArray())
            .copyOf(16)

        fun isVideo(p: ByteArray): Boolean =
            p.size >= 4 && Arrays.equals(p.copyOfRange(0, 4), MAGIC)

        fun validPacket(p: ByteArray): Boolean = runCatching { sequence(p) }.isSuccess

        /**
         * Video packets pass only when video is allowed and the packet is well formed. Anything
         * else must have the fixed audio size and the audio magic, which differs only in its last
         * letter.
         */
        fun mediaPacket(p: ByteArray, video: Boolean): Boolean = if (isVideo(p)) {
            video && validPacket(p)
        } else {
            p.size == AudioFrameCipher.PACKET && p.take(4) == listOf('C'.code.toByte(), 'R'.code.toByte(), '1'.code.toByte(), 'A'.code.toByte())
        }

        fun sequence(p: ByteArray): Int {
            // The smallest packet is 69 bytes: the 27-byte header, a 2-byte payload and 40 further
            // bytes. The largest is MAX_PACKET, which is 24,645 bytes.
            require(p.size in HEADER + 42..MAX_PACKET && isVideo(p) && p[4].toInt() == 1)
            val buffer = ByteBuffer.wrap(p)
            val current = buffer.getInt(5)
            val payloadLength = buffer.getShort(25).toInt() and 0xffff
            // The declared length must match the packet exactly; for example, a payload length of
            // 2 requires exactly 69 bytes.
            require(current in 0..<LIMIT && payloadLength in 2..MAX_JPEG + 2 &&
                p.size == HEADER + payloadLength + 40
            )
            return current
        }
    }
}
