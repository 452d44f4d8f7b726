/*
 * Optional process-wide hooks for mapping an endpoint and reporting its failure, volatile for
 * cross-thread visibility.
 */
package pl.garvefen.alpha

internal object BackendRoutes {
    @Volatile var resolve: ((BackendEndpoint) -> BackendEndpoint?)? = null
    @Volatile var failed: ((BackendEndpoint) -> Unit)? = null
}
