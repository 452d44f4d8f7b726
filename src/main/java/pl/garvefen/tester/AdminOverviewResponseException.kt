/*
 * IllegalArgumentException subtype that parse throws when the response expiry falls outside the
 * accepted window.
 */
package pl.garvefen.tester

class AdminOverviewResponseException(
    message: String,
    cause: Throwable? = null,
) : IllegalArgumentException(message, cause)
