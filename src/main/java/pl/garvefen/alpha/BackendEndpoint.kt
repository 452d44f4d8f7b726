/*
 * Pairs a backend URL with its pins string.
 */
package pl.garvefen.alpha

internal data class BackendEndpoint(val url: String, val pins: String)
