/*
 * Plain JUnit tests, without Robolectric, of the pure risk rules. They cover RiskRules.signature
 * against a pinned digest and RiskReport's complete, blocked, baseline, changes and fingerprint.
 * They also cover WeeklyPolicy's weekly due rule and its five-minute review window, computed over
 * Completion values.
 */
package pl.garvefen.tester.diagnostics

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Risk checks behind the signer gate: the rules that take the signer, the readings and the clocks as parameters. */
class RiskRulesTest {
    private val pinned = "a0ddf70bbef35d6e8168aa10f8a70db907be8adc29742fc7c5bc12a15e9b5c1e"
    /**
     * Builds a reading whose label equals its id, with empty detail text; required defaults to
     * true and values to empty.
     */
    private fun check(id: String, state: RiskState = RiskState.NOT_OBSERVED, required: Boolean = true, values: List<String> = emptyList()) =
        RiskCheck(id, id, state, "", values, required)
    /**
     * The four readings that complete demands, each NOT_OBSERVED.
     */
    private val required = listOf("accessibility", "administrators", "integrity", "packages").map { check(it) }

    @Test
    fun signatureMatchesOnlyTheSinglePinnedSigner() {
        val match = RiskRules.signature(listOf(pinned), pinned)
        assertEquals(RiskState.NOT_OBSERVED to false, match.state to match.blocks)
        // A signer other than the pinned one gives a blocking SIGNAL, even when it is listed
        // alongside the pinned one.
        for (signers in listOf(listOf("other"), listOf(pinned, "other"))) {
            val signal = RiskRules.signature(signers, pinned)
            assertEquals(RiskState.SIGNAL to true, signal.state to signal.blocks)
            assertTrue(RiskReport(required + signal).blocked)
        }
        // A null signer list gives UNAVAILABLE, which does not block, and a report with no
        // signature reading at all is not blocked either.
        val unread = RiskRules.signature(null, pinned)
        assertEquals(RiskState.UNAVAILABLE to false, unread.state to unread.blocks)
        assertFalse(RiskReport(required).blocked)
    }

    @Test
    fun completeNeedsExactlyTheFourRequiredReadings() {
        // A non-required extra reading keeps the report complete. A missing required reading, an
        // extra required one such as vpn, or a PARTIAL packages reading each make it incomplete.
        assertTrue(RiskReport(required + check("adb", RiskState.UNAVAILABLE, required = false)).complete)
        assertFalse(RiskReport(required.drop(1)).complete)
        assertFalse(RiskReport(required + check("vpn")).complete)
        assertFalse(RiskReport(required.dropLast(1) + check("packages", RiskState.PARTIAL)).complete)
    }

    @Test
    fun changesCompareBaselinesWithoutLogs() {
        // The logs reading is left out of the baseline, so even a logs SIGNAL yields no change.
        val old = RiskReport(required + check("logs", RiskState.UNAVAILABLE, required = false)).baseline
        assertFalse("logs" in old)
        assertEquals(emptyList<String>(), RiskReport(required).changes(emptyMap()))
        assertEquals(emptyList<String>(), RiskReport(required + check("logs", RiskState.SIGNAL, required = false)).changes(old))
        val now = required.take(2) + check("packages", values = listOf("b", "a")) + check("vpn", required = false)
        // Against the old baseline, integrity is missing, packages gained values and vpn is new,
        // giving exactly integrity, packages and vpn.
        assertEquals(listOf("integrity", "packages", "vpn"), RiskReport(now).changes(old))
        val reordered = required.take(2) + check("packages", values = listOf("a", "b")) + check("vpn", required = false)
        // The fingerprint ignores the order of a reading's values: values b,a and a,b give the
        // same fingerprint.
        assertEquals(RiskReport(now).fingerprint, RiskReport(reordered).fingerprint)
    }

    @Test
    fun weeklyDueAndFiveMinuteReview() {
        val at = Completion(1_000_000_000, 50_000, 3)
        // Offsets at by wall and elapsed milliseconds, keeping boot 3 unless another boot is
        // given.
        fun later(wall: Long, elapsed: Long = wall, boot: Int = 3) = Completion(at.wall + wall, at.elapsed + elapsed, boot)
        val week = WeeklyPolicy.WEEK
        // Due when nothing was completed, after exactly one WEEK, after a reboot, when the boot
        // count is -1 on both sides, when elapsed time lags wall time (600000 against 1000), or
        // when the wall clock moved back.
        assertTrue(WeeklyPolicy.due(null, at))
        assertFalse(WeeklyPolicy.due(at, later(week - 1)))
        assertTrue(WeeklyPolicy.due(at, later(week)))
        assertTrue(WeeklyPolicy.due(at, later(1_000, boot = 4)))
        assertTrue(WeeklyPolicy.due(at.copy(boot = -1), later(1_000, boot = -1)))
        assertTrue(WeeklyPolicy.due(at, later(600_000, elapsed = 1_000)))
        assertTrue(WeeklyPolicy.due(at, later(-1_000)))

        // Reviewed holds through 300000 ms inclusive on the same boot, but not one millisecond
        // later. It also fails across a reboot, after the clock moved back, or without a
        // completion.
        assertTrue(WeeklyPolicy.reviewed(at, later(300_000)))
        assertFalse(WeeklyPolicy.reviewed(at, later(300_001)))
        assertFalse(WeeklyPolicy.reviewed(at, later(1_000, boot = 4)))
        assertFalse(WeeklyPolicy.reviewed(at, later(-1)))
        assertFalse(WeeklyPolicy.reviewed(null, at))
    }
}
