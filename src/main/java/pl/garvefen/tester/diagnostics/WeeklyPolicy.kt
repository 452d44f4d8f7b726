/*
 * Decides from two Completion stamps whether the weekly check is due again, and whether a
 * completion happened within the last five minutes.
 */
package pl.garvefen.tester.diagnostics

object WeeklyPolicy {
    /**
     * 604,800,000 ms.
     */
    const val WEEK = 7L * 24 * 60 * 60 * 1_000

    fun due(last: Completion?, now: Completion): Boolean {
        // With no earlier stamp, a negative boot value, or a different boot, the check is due at
        // once.
        if (last == null || now.boot < 0 || last.boot != now.boot) return true
        val wall = now.wall - last.wall
        val elapsed = now.elapsed - last.elapsed
        // Wall clock and elapsed time must agree within five minutes, otherwise the clock was changed.
        return wall < 0 ||
            elapsed < 0 ||
            kotlin.math.abs(wall - elapsed) > 5 * 60 * 1_000 ||
            wall >= WEEK ||
            elapsed >= WEEK
    }

    /**
     * True only in the same boot, with both clocks 0 to 300,000 ms past at; 300,001 ms gives
     * false.
     */
    fun reviewed(at: Completion?, now: Completion): Boolean =
        at != null &&
            now.boot >= 0 &&
            at.boot == now.boot &&
            now.elapsed - at.elapsed in 0..5 * 60 * 1_000 &&
            now.wall - at.wall in 0..5 * 60 * 1_000
}
