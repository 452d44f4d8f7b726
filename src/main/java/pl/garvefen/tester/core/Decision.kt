/*
 * A verdict bound to an enrollment, key, challenge and nonce; Gate.stage maps its evidence and
 * admin states to a Stage.
 */
package pl.garvefen.tester.core

data class Decision(
    val enrollmentId: String,
    val keyId: String,
    val challengeId: String,
    val nonce: String,
    val evidence: String,
    val admin: String,
    val expiresAt: Long,
    val number: Int? = null,
    val reason: String = "",
    val administrator: Boolean? = null,
)
