/*
 * An IOException that records which request stage failed, keeping the cause.
 */
package pl.garvefen.tester.network

import java.io.IOException

class NetworkFailure(
    val operation: String,
    cause: IOException
) : IOException("Network operation failed", cause)
