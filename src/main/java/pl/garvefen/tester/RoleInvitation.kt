/*
 * Immutable record of a role invitation between two admin identities, with a status and an expiry
 * value.
 */
package pl.garvefen.tester

data class RoleInvitation(
    val id: String,
    val actor: AdminIdentity,
    val target: AdminIdentity,
    val status: String,
    val expiresAt: Long,
)
