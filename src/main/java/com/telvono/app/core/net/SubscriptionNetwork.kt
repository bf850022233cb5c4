/*
 * Builds OkHttp calls for subscription downloads that go direct, never through a proxy, and only
 * to a host whose resolved addresses all pass the address filter. The addresses checked are then
 * pinned into a per-call client: its DNS hands back only that list for the expected host, and a
 * network interceptor aborts if the connected peer is not in it. Redirects are disabled, so a call
 * cannot leave the vetted destination. Resolution, filtering, proxy lookup and the base client are
 * constructor lambdas or values that can be swapped.
 */
package com.telvono.app.core.net

import com.telvono.app.core.model.ImportFailure
import java.io.IOException
import java.net.InetAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.URI
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

class SubscriptionNetwork(
    private val resolve: (String) -> List<InetAddress> = { host ->
        InetAddress.getAllByName(host).toList()
    },
    private val allowAddress: (InetAddress) -> Boolean = SubscriptionDownloader::isAllowedSubscriptionAddress,
    internal val allowCleartext: (URI) -> Boolean = { false },
    private val selectProxy: (URI) -> Proxy? = { destination ->
        ProxySelector.getDefault()?.select(destination)?.firstOrNull()
    },
    private val client: OkHttpClient = OkHttpClient()
) {
    companion object {
        /**
         * Uses every default: the system resolver, isAllowedSubscriptionAddress, the default
         * ProxySelector and a fresh OkHttpClient.
         */
        val publicHttps = SubscriptionNetwork()
    }

    internal fun newCall(
        source: URI,
        destination: URI,
        userAgent: String,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
        deviceId: SubscriptionDeviceId?
    ): Call {
        // Malformed URLs and schemes other than http or https give null here, so they fail as
        // INVALID_URL before any lookup.
        val httpUrl = destination.toASCIIString().toHttpUrlOrNull()
            ?: throw SubscriptionDownloader.DownloadException(ImportFailure.INVALID_URL)

        val proxy = selectProxy(httpUrl.toUri())
        // A null selection counts as direct; any HTTP or SOCKS proxy fails the download, because
        // the call below always connects with NO_PROXY.
        if ((proxy ?: Proxy.NO_PROXY).type() != Proxy.Type.DIRECT) {
            throw SubscriptionDownloader.DownloadException(ImportFailure.PROXY_REQUIRED)
        }

        val resolvedAddresses = resolve(httpUrl.host).toList()
        // All-or-nothing: a host resolving to one allowed and one disallowed address is rejected
        // outright, as is a host that resolves to nothing.
        if (resolvedAddresses.isEmpty() || resolvedAddresses.any { address -> !allowAddress(address) }) {
            throw SubscriptionDownloader.DownloadException(ImportFailure.INVALID_URL)
        }

        val requestBuilder = Request.Builder()
            .url(httpUrl)
            .header("User-Agent", userAgent)
            .header("Accept", "*/*")
        // The header is added only when the device id yields a value for this source and
        // destination pair.
        deviceId?.forRequest(source, httpUrl.toUri())?.let { value -> requestBuilder.header("X-HWID", value) }

        // Pin the connection to the addresses vetted above.
        return client.newBuilder()
            .proxy(Proxy.NO_PROXY)
            .dns { hostname ->
                if (hostname != httpUrl.host) throw UnknownHostException("Unexpected subscription hostname")
                // Returns the earlier lookup instead of resolving again, so a DNS answer that
                // changes after the check is never used.
                resolvedAddresses
            }
            .addNetworkInterceptor { chain ->
                val peerAddress = chain.connection()?.socket()?.inetAddress
                // Compares the socket's real remote address, so a connection without a socket also
                // fails.
                if (peerAddress == null || peerAddress !in resolvedAddresses) {
                    throw IOException("Unexpected subscription peer")
                }
                chain.proceed(chain.request())
            }
            .followRedirects(false)
            .followSslRedirects(false)
            .connectTimeout(
                connectTimeoutMs.coerceAtLeast(1).toLong(),
                TimeUnit.MILLISECONDS
            )
            .readTimeout(readTimeoutMs.coerceAtLeast(1).toLong(), TimeUnit.MILLISECONDS)
            .build()
            .newCall(requestBuilder.build())
    }
}
