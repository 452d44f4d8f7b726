package pl.garvefen.alpha

/**
 * Carries the HTTP status and an optional server code; with a null code sequenceConflict is always
 * false.
 */
class AlphaApiError(
    val status: Int,
    message: String,
    val code: String? = null,
) : Exception(message) {
    /**
     * A compare-and-swap lost its race: a 409 carrying one of the sequence
     * conflict or state rollback codes, for either R0 or R1.
     */
    val sequenceConflict: Boolean
        get() = status == 409 && code in setOf(
            "R0_SEQUENCE_CONFLICT",
            "R0_STATE_ROLLBACK",
            "R1_SEQUENCE_CONFLICT",
            "R1_STATE_ROLLBACK",
        )
}
