/*
 * Private suspend helper that runs the given non-suspending block once.
 */
package pl.garvefen.tester

private suspend fun adminPerform(block: () -> Unit) = block()
