/*
 * One admin-page entry: an enrollment's evidence, reason, approval flag and expected state.
 */
package pl.garvefen.tester.core

data class AdminRequest(
    val id: String,
    val reference: String,
    val createdAt: Long,
    val evidence: String,
    val reason: String,
    val canApprove: Boolean,
    val expectedState: String,
)
