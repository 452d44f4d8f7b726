/*
 * Holds a server challenge once Protocol.challenge has validated it.
 */
package pl.garvefen.tester.network

data class Challenge(
    val id: String,
    val nonce: String,
    val bytes: ByteArray,
    val expiresAt: Long
)
