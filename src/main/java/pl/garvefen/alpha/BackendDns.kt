/*
 * Resolves names with the given system lookup and, only for the configured host ending in
 * ".trycloudflare.com", retries through the fallback Dns after failure or an empty result.
 */
package pl.garvefen.alpha

import java.net.InetAddress
import java.net.UnknownHostException

import okhttp3.Dns

internal class BackendDns(
    private val host: String,
    private val system: (String) -> List<InetAddress>,
    private val fallback: Dns
) : Dns {
    override fun lookup(hostname: String): List<InetAddress> =
        try {
            system(hostname).ifEmpty {
                throw UnknownHostException("Empty DNS result")
            }
        } catch (first: UnknownHostException) {
            if (hostname != host || !hostname.endsWith(".trycloudflare.com")) {
                throw first
            }
            fallback.lookup(hostname).ifEmpty {
                throw UnknownHostException("Empty HTTPS DNS result")
            }
        }
}
