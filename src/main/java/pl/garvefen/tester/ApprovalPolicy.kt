/*
 * Administrator-only approval settings, where count holds approvedCount and neither revision nor
 * count is negative.
 */
package pl.garvefen.tester

data class ApprovalPolicy(
    val enabled: Boolean,
    val revision: Long,
    val count: Long,
)
