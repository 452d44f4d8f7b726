/*
 * Turns a Decision into a Stage, but first requires that it matches the expected identifiers,
 * expires after now but no later than now plus 300, and uses only known verdict strings.
 */
package pl.garvefen.tester.core

object Gate {

    fun stage(d: Decision, enrollmentId: String, keyId: String, challengeId: String, nonce: String, now: Long): Stage {
        require(d.enrollmentId == enrollmentId && d.keyId == keyId &&
            d.challengeId == challengeId && d.nonce == nonce) { "Niezgodne powiązanie decyzji" }
        require(d.expiresAt > now && d.expiresAt <= now + 300) { "Decyzja wygasła lub ma zbyt długi termin" }
        require(d.evidence in setOf("pending", "passed", "rejected", "unknown") &&
            d.admin in setOf("pending", "approved", "rejected")) { "Nieznany werdykt" }
        // Odrzucenie ma pierwszeństwo. Pozytywne dowody bez zgody administratora
        // nie zatwierdzają rejestracji.
        if (d.evidence == "rejected" || d.admin == "rejected") return Stage.REJECTED
        if (d.evidence == "unknown") return Stage.UNTESTED
        if (d.evidence == "passed" && d.admin == "approved") return Stage.APPROVED
        // Reached when evidence is passed and admin is pending.
        if (d.evidence == "passed") return Stage.WAITING_ADMIN
        // Only evidence pending reaches this line, with admin pending or approved.
        return Stage.TESTING
    }
}
