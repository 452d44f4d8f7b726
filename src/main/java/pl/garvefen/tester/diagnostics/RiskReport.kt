/*
 * Summarises a list of risk checks: whether the required checks are all present and fully
 * examined, a SHA-256 digest per check, one fingerprint over all of them, and which check ids
 * differ from an earlier set of digests.
 */
package pl.garvefen.tester.diagnostics

import java.security.MessageDigest

data class RiskReport(val checks: List<RiskCheck>, val packages: List<String> = emptyList()) {
    /**
     * True only when the required ids are exactly these four, with none missing and none extra,
     * and none of the required checks is UNAVAILABLE or PARTIAL.
     */
    val complete: Boolean
        get() = checks.filter { it.required }.map { it.id }.toSet() == setOf(
            "accessibility",
            "administrators",
            "integrity",
            "packages",
        ) && checks.none { it.required && (it.state == RiskState.UNAVAILABLE || it.state == RiskState.PARTIAL) }

    /**
     * Values are sorted so their order does not change the digest, and the logs check is left out;
     * if two checks share an id, the last one wins.
     */
    val baseline: Map<String, String>
        get() = checks.filter { it.id != "logs" }.associate { check ->
            check.id to digest(listOf(check.state.name) + check.values.sorted())
        }

    val fingerprint: String
        get() {
            // Sorting by id makes the fingerprint independent of the order of the checks.
            val values = baseline.toSortedMap().flatMap { listOf(it.key, it.value) }
            return digest(values)
        }

    val blocked: Boolean
        get() = checks.any { it.blocks }

    fun changes(old: Map<String, String>): List<String> {
        // An empty old map gives no changes at all, rather than every id.
        if (old.isEmpty()) return emptyList()
        // An id present in only one map counts as changed, because the missing side reads as null.
        return (old.keys + baseline.keys).filter { old[it] != baseline[it] }.sorted()
    }

    companion object {
        fun digest(values: List<String>): String {
            // Length-prefix each value so different splits of the same text hash differently.
            val bytes = values.joinToString("") { "${it.length}:$it" }.toByteArray(Charsets.UTF_8)
            return MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        }
    }
}
