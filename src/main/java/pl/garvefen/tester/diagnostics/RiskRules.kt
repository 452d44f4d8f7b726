/*
 * Builds RiskCheck values from raw probe results: null means the probe could not run
 * (UNAVAILABLE), an empty list means nothing was found (NOT_OBSERVED), and any values mean SIGNAL.
 */
package pl.garvefen.tester.diagnostics

object RiskRules {
    fun listed(id: String, title: String, values: List<String>?, detail: String) = RiskCheck(
        id,
        title,
        if (values == null) RiskState.UNAVAILABLE
        else if (values.isEmpty()) RiskState.NOT_OBSERVED
        else RiskState.SIGNAL,
        detail,
        values.orEmpty(),
    )

    /**
     * 0 becomes an empty list, 1 becomes one marker value, and any other number or null becomes
     * null, which gives UNAVAILABLE.
     */
    fun flag(id: String, title: String, value: Int?, detail: String) = listed(
        id,
        title,
        when (value) {
            0 -> emptyList()
            1 -> listOf("włączone")
            else -> null
        },
        detail,
    )

    /**
     * Only a list holding exactly the expected signer passes; extra or different signers give
     * SIGNAL and set blocks, while null is UNAVAILABLE but does not block.
     */
    fun signature(signers: List<String>?, expected: String) = RiskCheck(
        "integrity",
        "Podpis testera",
        if (signers == null) RiskState.UNAVAILABLE
        else if (signers == listOf(expected)) RiskState.NOT_OBSERVED
        else RiskState.SIGNAL,
        "Porównanie certyfikatu testera z przypiętym podpisem tego wydania. To nie jest ocena innych aplikacji.",
        signers.orEmpty(),
        blocks = signers != null && signers != listOf(expected),
    )
}
