/*
 * Validates an installer by a fixed package id, exactly one signer equal to the expected one, and
 * both version floors; any failure throws IllegalStateException.
 */
package pl.garvefen.tester.core

object InstallerPolicy {
    fun verify(pkg: String, version: Long, signers: List<String>, expectedSigner: String, installedVersion: Long, minimumVersion: Long) {
        check(pkg == "pl.garvefen.communicator") { "Instalator nie jest aplikacją CIEŃ." }
        check(signers.size == 1 && signers.single() == expectedSigner) { "Podpis instalatora nie jest zgodny." }
        check(version >= minimumVersion && version >= installedVersion) { "Odrzucono starszą wersję Cienia." }
    }
}
