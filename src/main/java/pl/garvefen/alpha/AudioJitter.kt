/*
 * Reorders decrypted frames by sequence and releases one per poll, starting only once three are
 * buffered. offer counts as late, and zeroes, duplicates and frames already played or behind the
 * cursor; pollPlayout steps the cursor by one and returns silence for a gap.
 */
package pl.garvefen.alpha

import java.util.TreeMap

internal class AudioJitter {
    var lost = 0
        private set
    var late = 0
        private set
    private val frames = TreeMap<Int, ByteArray>()
    private var ready = false
    private var next: Int? = null
    private var missed = 0
    private var lastDelivered = -1

    @Synchronized fun offer(frame: AudioFrameCipher.Frame) {
        if (frame.sequence <= lastDelivered || (ready && next != null &&
                frame.sequence < next!!) || frames.containsKey(frame.sequence)
        ) {
            late++
            frame.pcm.fill(0)
            return
        }
        frames[frame.sequence] = frame.pcm
        // Above 12 buffered frames the lowest sequences are evicted and counted as late.
        while (frames.size > MAX_FRAMES) {
            frames.pollFirstEntry().value.fill(0)
            late++
        }
    }

    @Synchronized fun poll(): ByteArray? = pollPlayout()?.pcm

    @Synchronized fun pollPlayout(): Playout? {
        if (!ready) {
            if (frames.size < PREROLL) return null
            next = frames.firstKey()
            ready = true
            missed = 0
        }
        val sequence = next ?: return null
        next = sequence + 1
        frames.remove(sequence)?.let { frame ->
            missed = 0
            lastDelivered = sequence
            return Playout(frame, true)
        }
        lost++
        missed++
        // Too many gaps in a row: wait for a new preroll before resuming
        if (missed >= 5) {
            ready = false
            next = null
        }
        return Playout(ByteArray(AudioFrameCipher.PCM_BYTES), false)
    }

    @Synchronized fun clear() {
        frames.values.forEach { it.fill(0) }
        frames.clear()
        ready = false
        next = null
        missed = 0
        // Resetting this lets a restarted stream's low sequences be accepted again.
        lastDelivered = -1
    }

    data class Playout(val pcm: ByteArray, val fromPeer: Boolean)
    private companion object {
        const val PREROLL = 3
        const val MAX_FRAMES = 12
    }
}
