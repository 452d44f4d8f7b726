/*
 * Holds an immutable snapshot of update status flags and message; both versions are nullable and
 * default to null.
 */
package pl.garvefen.tester

data class UpdateUi(
    val busy: Boolean = false,
    val ready: Boolean = false,
    val current: Boolean = false,
    val hasInstalled: Boolean = false,
    val waiting: Boolean = false,
    val message: String = "Sprawdzamy aktualizację Cienia…",
    val installedVersion: Long? = null,
    val availableVersion: Long? = null,
)
