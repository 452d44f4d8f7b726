/*
 * Marks speech as active for holdMs after the latest frame whose RMS level reaches 450, and a
 * muted sample clears it at once.
 */
package pl.garvefen.alpha

import kotlin.math.sqrt

class SpeechActivity(private val holdMs: Long = 450) {
    private var until = Long.MIN_VALUE
    fun sample(pcm: ByteArray, now: Long, muted: Boolean = false) {
        require(pcm.size == AudioFrameCipher.PCM_BYTES)
        if (muted) { until = Long.MIN_VALUE; return }
        // RMS of 16-bit little-endian PCM samples
        var sum = 0.0
        for (i in 0 until pcm.size - 1 step 2) {
            // The low byte is masked, while the sign of the high byte carries into the 16-bit
            // value.
            val v = ((pcm[i].toInt() and 0xff) or (pcm[i + 1].toInt() shl 8)).toShort().toDouble()
            sum += v * v
        }
        if (sqrt(sum / (pcm.size / 2)) >= 450) until = now + holdMs
    }
    fun active(now: Long): Boolean = now < until
}
