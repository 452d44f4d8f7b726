package pl.garvefen.tester

/**
 * Thrown before anything is sent, so the caller keeps the current overview. A plain Exception:
 * handlers of IllegalArgumentException do not catch it.
 */
class AdminActionNotSentException(
    message: String,
) : Exception(message)
