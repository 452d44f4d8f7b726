/*
 * Immutable value holder for two Long readings and one Int, with data-class equality and copy.
 */
package pl.garvefen.tester.diagnostics

data class Completion(
    val wall: Long,
    val elapsed: Long,
    val boot: Int,
)
