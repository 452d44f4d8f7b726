package pl.garvefen.tester

/**
 * One device as the admin overview names it. keyId is the 64-character lowercase hex key id, and
 * number is null while the device has none.
 */
data class AdminIdentity(
    val id: String,
    val keyId: String,
    val number: Int?,
    val administrator: Boolean,
)
