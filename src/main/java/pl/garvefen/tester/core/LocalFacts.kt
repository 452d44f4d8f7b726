/*
 * Holds locally read device facts that Policy.evaluate turns into checks.
 */
package pl.garvefen.tester.core

data class LocalFacts(val sdk: Int, val release: String, val patch: String, val secureLock: Boolean?, val rootSignals: List<String>)
