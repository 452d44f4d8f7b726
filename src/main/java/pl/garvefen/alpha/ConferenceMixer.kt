/*
 * Mixes audio with at most three peers. Each link pairs a sealing cipher and an opening cipher
 * built from the membership's pair context, together with a jitter buffer, a speech tracker and
 * counters. capture seals one frame for each ready peer, receive opens packets into that peer's
 * jitter buffer, and playout sums one buffered frame per link into clamped 16-bit PCM. Every
 * public method is synchronized, so the links and counters only change under the mixer's lock.
 */
package pl.garvefen.alpha

class ConferenceMixer(
    private val self: String,
    private val clock: () -> Long,
) : AutoCloseable {
    private class Link(val tx: AudioFrameCipher, val rx: AudioFrameCipher) {
        val jitter = AudioJitter()
        val speech = SpeechActivity()
        var sent = 0L
        var received = 0L
        var rendered = 0L
        fun close() { tx.close(); rx.close(); jitter.clear() }
    }
    private val links = linkedMapOf<String, Link>()
    private val ownSpeech = SpeechActivity()

    @Synchronized
    fun add(peer: String, root: ByteArray, membership: ConferenceMembership) {
        require(peer != self && links.size < 3 && peer !in links)
        val context = membership.pair(self, peer)
        // The two ciphers share the root and context but take the ids in opposite order, one for
        // each direction.
        links[peer] = Link(AudioFrameCipher(root, context, self, peer), AudioFrameCipher(root, context, peer, self))
    }

    @Synchronized
    fun capture(pcm: ByteArray, muted: Boolean, ready: Set<String>): Map<String, ByteArray> {
        ownSpeech.sample(pcm, clock(), muted)
        // When muted, a zero frame of the same length is sealed, so peers keep receiving frames
        // without microphone data.
        val frame = if (muted) ByteArray(pcm.size) else pcm
        return try {
            links.filterKeys(ready::contains).mapValues { (_, link) -> link.tx.seal(frame) }
        } finally {
            // Only the internal zero buffer is cleared; the caller's pcm is left as it was.
            if (muted) frame.fill(0)
        }
    }

    @Synchronized
    fun sent(peer: String) { links[peer]?.sent = links[peer]!!.sent + 1 }

    @Synchronized
    fun receive(peer: String, packet: ByteArray): Boolean {
        val link = links[peer] ?: return false
        return try {
            link.jitter.offer(link.rx.open(packet))
            link.received += 1
            true
        } catch (_: Exception) {
            false
        }
    }

    @Synchronized
    fun playout(): Playout {
        val mixed = IntArray(AudioFrameCipher.SAMPLES)
        val sources = linkedSetOf<String>()
        links.forEach { (peer, link) ->
            val frame = link.jitter.pollPlayout() ?: return@forEach
            val pcm = frame.pcm
            try {
                link.speech.sample(pcm, clock())
                // A frame not marked fromPeer is still mixed, but its peer is not reported as a
                // source.
                if (frame.fromPeer) sources += peer
                // Sum signed 16-bit little-endian samples; clamped below.
                repeat(AudioFrameCipher.SAMPLES) { mixed[it] += ((pcm[it * 2].toInt() and 0xff) or (pcm[it * 2 + 1].toInt() shl 8)).toShort() }
            } finally {
                // The decrypted samples are wiped even if sampling throws.
                pcm.fill(0)
            }
        }
        val out = ByteArray(AudioFrameCipher.PCM_BYTES)
        for (i in 0 until AudioFrameCipher.SAMPLES) {
            // For example, two peers at 30000 each sum to 60000, which clamps to 32767.
            val sample = mixed[i].coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            // The sample is written low byte first, matching the little-endian decode above.
            out[i * 2] = sample.toByte(); out[i * 2 + 1] = (sample shr 8).toByte()
        }
        return Playout(out, sources)
    }

    @Synchronized
    fun played(peers: Set<String>) { peers.forEach { links[it]?.rendered = links[it]!!.rendered + 1 } }

    @Synchronized
    fun stats(): Map<String, Stats> = links.mapValues { (_, link) ->
        Stats(link.sent, link.received, link.rendered, link.speech.active(clock()))
    }

    @Synchronized
    fun speaking(): Boolean = ownSpeech.active(clock())

    @Synchronized
    override fun close() { links.values.forEach(Link::close); links.clear() }

    data class Playout(val pcm: ByteArray, val peers: Set<String>)
    data class Stats(val sent: Long, val received: Long, val rendered: Long, val speaking: Boolean)
}
