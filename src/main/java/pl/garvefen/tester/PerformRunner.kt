/*
 * Private suspend helper that runs a suspending block and returns its result.
 */
package pl.garvefen.tester

private suspend fun perform(block: suspend () -> Unit) = block()
