/*
 * Tests media encryption, the audio jitter buffer, speech detection and conference membership and
 * mixing. a, b and c are 32-character participant ids, root is a 32-byte secret shared by every
 * cipher under test, and context ties each cipher to one call id, two ids and a nonce per side.
 * Each test seals on one instance and opens on a twin, then checks the refusals that must hold:
 * replay, wrong direction, wrong key or call, and malformed input. The conference tests build on
 * the same ciphers through ConferenceMembership, its guard and the mixer.
 */
package pl.garvefen.alpha

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

// Plain JUnit: see MessagesTest.
class MediaTest {
    private val a = "a".repeat(32)
    private val b = "b".repeat(32)
    private val c = "c".repeat(32)
    private val root = AlphaCrypto.random(32)
    private fun nonce() = AlphaCrypto.b64(AlphaCrypto.random(32))
    /**
     * The copies below change callId and calleeNonce, so context holds at least those fields.
     */
    private val context = AudioFrameCipher.Context("1".repeat(32), a, b, nonce(), nonce())

    /** 320 samples of one 16-bit little-endian value. */
    private fun pcm(level: Int) = ByteArray(640) { if (it % 2 == 0) level.toByte() else (level shr 8).toByte() }

    @Test
    fun mediaAeadOpensEachPacketOnceInItsWindow() {
        val transcript = AlphaCrypto.random(32)
        val header = byteArrayOf(1, 2, 3)
        // Both sides derive from the same root, transcript, media label and "a>b" direction;
        // changing any of these must stop the packet from opening.
        val sender = MediaAead(root, transcript, "audio", "$a>$b")
        val receiver = MediaAead(root, transcript, "audio", "$a>$b")
        val first = sender.seal(0, header, "frame".toByteArray())
        assertArrayEquals("frame".toByteArray(), receiver.open(0, header.size, first))

        // Flips the lowest bit of the last byte, which must fail authentication.
        val tampered = first.copyOf().also { it[it.size - 1] = (it[it.size - 1].toInt() xor 1).toByte() }
        val later = sender.seal(300, header, byteArrayOf(9))
        // Refused: replay of sequence 0, the tampered packet, the reverse direction, and the video
        // label.
        for (refused in listOf(
            { receiver.open(0, header.size, first) },
            { receiver.open(1, header.size, tampered) },
            { MediaAead(root, transcript, "audio", "$b>$a").open(0, header.size, first) },
            { MediaAead(root, transcript, "video", "$a>$b").open(0, header.size, first) },
        )) assertThrows(IllegalArgumentException::class.java) { refused() }
        receiver.open(300, header.size, later)
        // 300 moved the window: sequence 44 and below are too old.
        assertThrows(IllegalArgumentException::class.java) { receiver.open(44, header.size, sender.seal(44, header, byteArrayOf(1))) }
        // Another packet under an already-seen sequence ends the stream.
        assertThrows(IllegalArgumentException::class.java) { receiver.open(300, header.size, sender.seal(300, header, byteArrayOf(9))) }
        // After that duplicate the receiver is closed, so even a fresh sequence fails with
        // IllegalStateException instead.
        assertThrows(IllegalStateException::class.java) { receiver.open(301, header.size, sender.seal(301, header, byteArrayOf(1))) }
    }

    @Test
    fun audioFramesOpenInTheirOwnDirectionOnce() {
        val sender = AudioFrameCipher(root, context, a, b)
        val receiver = AudioFrameCipher(root, context, a, b)
        val packet = sender.seal(pcm(1000))
        // Every audio packet has the fixed size PACKET.
        assertEquals(AudioFrameCipher.PACKET, packet.size)
        // mediaPacket accepts an audio packet even when video is off, and isVideo tells it apart
        // from video.
        assertTrue(VideoFrameCipher.mediaPacket(packet, false))
        assertFalse(VideoFrameCipher.isVideo(packet))
        val frame = receiver.open(packet)
        assertEquals(0, frame.sequence)
        assertArrayEquals(pcm(1000), frame.pcm)

        val otherCall = context.copy(calleeNonce = nonce())
        // Refused: replay, reversed direction, another call's nonce, another root, 639 bytes of
        // PCM, an uppercase call id, and a peer outside the context.
        for (refused in listOf(
            { receiver.open(packet) },
            { AudioFrameCipher(root, context, b, a).open(packet) },
            { AudioFrameCipher(root, otherCall, a, b).open(packet) },
            { AudioFrameCipher(AlphaCrypto.random(32), context, a, b).open(packet) },
            { sender.seal(ByteArray(639)) },
            { AudioFrameCipher(root, context.copy(callId = "A".repeat(32)), a, b) },
            { AudioFrameCipher(root, context, a, c) },
        )) assertThrows(IllegalArgumentException::class.java) { refused() }
        sender.close()
        // A closed cipher refuses to seal.
        assertThrows(IllegalStateException::class.java) { sender.seal(pcm(0)) }
    }

    @Test
    fun videoFramesOpenOnceAndOnlyWhenVideoIsOn() {
        val sender = VideoFrameCipher(root, context, b, a)
        val receiver = VideoFrameCipher(root, context, b, a)
        val jpeg = AlphaCrypto.random(1_000)
        val packet = sender.seal(jpeg, 90)
        // 1_000 bytes of JPEG give a 1_069-byte packet: 69 bytes of overhead.
        assertEquals(1_069, packet.size)
        assertTrue(VideoFrameCipher.mediaPacket(packet, true))
        // A video packet counts as media only while video is on.
        assertFalse(VideoFrameCipher.mediaPacket(packet, false))
        val frame = receiver.open(packet)
        assertEquals(0 to 90, frame.sequence to frame.rotation)
        assertArrayEquals(jpeg, frame.jpeg)
        // Sealing null carries a frame with no image.
        assertNull(receiver.open(sender.seal(null)).jpeg)

        // Refused: replay, reversed direction, an audio packet, MAX_JPEG + 1 bytes, and rotation
        // 45.
        for (refused in listOf(
            { receiver.open(packet) },
            { VideoFrameCipher(root, context, a, b).open(packet) },
            { receiver.open(AudioFrameCipher(root, context, b, a).seal(pcm(0))) },
            { sender.seal(ByteArray(VideoFrameCipher.MAX_JPEG + 1)) },
            { sender.seal(jpeg, 45) },
        )) assertThrows(IllegalArgumentException::class.java) { refused() }
    }

    @Test
    fun jitterPlaysInOrderAndFillsLosses() {
        val jitter = AudioJitter()
        fun frame(sequence: Int) = AudioFrameCipher.Frame(sequence, pcm(sequence + 1))
        jitter.offer(frame(1))
        jitter.offer(frame(0))
        // Two out-of-order frames are not yet enough to start playout.
        assertNull(jitter.pollPlayout())
        jitter.offer(frame(2))
        jitter.offer(frame(4))
        // poll returns the frames in sequence order, not in arrival order.
        for (sequence in 0..2) assertArrayEquals(pcm(sequence + 1), jitter.poll())

        // Sequence 3 is missing, so playout fills the gap with 640 zero bytes marked as not from
        // the peer.
        val gap = jitter.pollPlayout()!!
        assertFalse(gap.fromPeer)
        assertArrayEquals(ByteArray(640), gap.pcm)
        jitter.offer(frame(3))
        jitter.offer(frame(4))
        // Offering 3 after its gap was filled, and 4 again, both count as late, while the gap
        // counts as one loss.
        assertEquals(1 to 2, jitter.lost to jitter.late)
        assertTrue(jitter.pollPlayout()!!.fromPeer)
        // Five gaps in a row stop playout until a new preroll has arrived.
        repeat(5) { assertFalse(jitter.pollPlayout()!!.fromPeer) }
        assertEquals(6, jitter.lost)
        jitter.offer(frame(20))
        // After the run of gaps, one frame does not restart playout.
        assertNull(jitter.pollPlayout())
    }

    @Test
    fun speechHoldsAfterLoudFramesAndStopsWhenMuted() {
        val speech = SpeechActivity()
        speech.sample(pcm(1000), 1_000)
        speech.sample(pcm(10), 1_100)
        // One loud frame keeps speech active through 1_449 even though a quiet frame followed at
        // 1_100.
        assertTrue(speech.active(1_449))
        assertFalse(speech.active(1_450))
        speech.sample(pcm(1000), 2_000, muted = true)
        // A muted sample ends speech at once, even when the audio is loud.
        assertFalse(speech.active(2_000))
        // Only full 640-byte frames are accepted.
        assertThrows(IllegalArgumentException::class.java) { speech.sample(ByteArray(641), 0) }
    }

    @Test
    fun guardAcceptsNewerMembershipsFromTheHostAndItsTransfer() {
        val nonces = listOf(a, b, c).associateWith { nonce() }
        val group = "9".repeat(32)
        // Each membership goes through json() and parse, so parse's own checks apply.
        fun membership(host: String, epoch: Int, members: Map<String, String>) =
            ConferenceMembership.parse(ConferenceMembership(group, host, epoch, nonce(), members).json())
        val guard = ConferenceMembershipGuard(group, a, c, setOf(a, b, c), nonces.getValue(c), nonces.getValue(a))
        val first = membership(a, 1, nonces)
        guard.accept(a, first)
        // Refused: replay of the same epoch, a host membership sent by b, an extra member, a
        // changed nonce for c, five members at parse, and a host outside the members.
        for (refused in listOf(
            { guard.accept(a, first) },
            { guard.accept(b, membership(a, 2, nonces)) },
            { guard.accept(a, membership(a, 2, nonces + ("d".repeat(32) to nonce()))) },
            { guard.accept(a, membership(a, 2, nonces + (c to nonce()))) },
            { membership(a, 2, nonces + ("d".repeat(32) to nonce()) + ("e".repeat(32) to nonce())) },
            { membership("d".repeat(32), 2, nonces) },
        )) assertThrows(IllegalArgumentException::class.java) { refused() }

        // The host leaves: the lowest remaining id takes over with a fresh salt.
        val retained = nonces - a
        // c is not the lowest remaining id, since b sorts before it.
        assertThrows(IllegalArgumentException::class.java) { guard.transfer(a, first.digest, membership(c, 2, retained)) }
        // The transfer must name the digest of the membership it replaces.
        assertThrows(IllegalArgumentException::class.java) { guard.transfer(a, "0".repeat(64), membership(b, 2, retained)) }
        guard.transfer(a, first.digest, membership(b, 2, retained))
        // Once the host has moved to b, memberships from a are refused.
        assertThrows(IllegalArgumentException::class.java) { guard.accept(a, membership(a, 3, nonces)) }
        guard.accept(b, membership(b, 3, retained))
    }

    @Test
    fun mixerCarriesCapturedAudioToPlayoutAndCounts() {
        var now = 10_000L
        val membership = ConferenceMembership("9".repeat(32), a, 1, nonce(), mapOf(a to nonce(), b to nonce()))
        // Both mixers read the same mutable clock, so advancing now ages speech for both.
        val alice = ConferenceMixer(a) { now }
        val bob = ConferenceMixer(b) { now }
        alice.add(b, root, membership)
        bob.add(a, root, membership)
        // A peer can be added only once.
        assertThrows(IllegalArgumentException::class.java) { alice.add(b, root, membership) }
        // With no recipients, capture produces no packets.
        assertTrue(alice.capture(pcm(1000), false, emptySet()).isEmpty())
        assertTrue(bob.playout().peers.isEmpty())

        var last = byteArrayOf()
        repeat(3) {
            last = alice.capture(pcm(1000), false, setOf(b)).getValue(b)
            // sent records the delivery; the sender's stats below count three.
            alice.sent(b)
            assertTrue(bob.receive(a, last))
        }
        assertTrue(alice.speaking())
        // Refused by receive: a replayed packet, a packet attributed to an unknown peer, and alice
        // taking back her own outgoing packet.
        assertFalse(bob.receive(a, last))
        assertFalse(bob.receive(c, last))
        assertFalse(alice.receive(b, last))

        val played = bob.playout()
        assertEquals(setOf(a), played.peers)
        // With a single speaker, the mix equals that speaker's PCM.
        assertArrayEquals(pcm(1000), played.pcm)
        bob.played(played.peers)
        assertEquals(ConferenceMixer.Stats(0, 3, 1, true), bob.stats().getValue(a))
        assertEquals(3L, alice.stats().getValue(b).sent)

        // A muted capture still sends a frame, of silence, and ends own speech at once.
        assertTrue(bob.receive(a, alice.capture(pcm(1000), true, setOf(b)).getValue(b)))
        assertFalse(alice.speaking())
        // The two remaining loud frames play first; the muted frame then plays as silence.
        repeat(2) { bob.playout() }
        assertArrayEquals(ByteArray(640), bob.playout().pcm)
        now += 1_000
        // One second later the peer is no longer marked as speaking.
        assertFalse(bob.stats().getValue(a).speaking)
    }
}
