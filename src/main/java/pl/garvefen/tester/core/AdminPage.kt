/*
 * One page of admin requests, with its next-page cursor and expiry.
 */
package pl.garvefen.tester.core

data class AdminPage(val items: List<AdminRequest>, val nextCursor: String?, val expiresAt: Long)
