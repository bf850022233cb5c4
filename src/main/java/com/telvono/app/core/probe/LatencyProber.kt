/*
 * Measures TCP connect time to a host and port in milliseconds, giving null when the connection
 * cannot be made. Both entry points open a fresh socket, close it afterwards, and share one timing
 * helper. The suspending variant also closes the socket on cancellation.
 */
package com.telvono.app.core.probe

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

object LatencyProber {
    data class LatencyResult(
        val host: String,
        val port: Int,
        val latencyMs: Long?
    )

    fun measure(host: String, port: Int, timeoutMs: Int = 3_000): LatencyResult {
        val socket = Socket()
        val latency = socket.use { connectTime(it, host, port, timeoutMs) }
        return LatencyResult(host, port, latency)
    }

    /**
     * The connect blocks inside this block; on cancellation, closing the socket makes it throw an
     * IOException, which becomes null.
     */
    internal suspend fun measureCancellable(host: String, port: Int): Long? = suspendCancellableCoroutine { continuation ->
        val socket = Socket()
        continuation.invokeOnCancellation {
            runCatching { socket.close() }
        }
        continuation.resume(socket.use { connectTime(it, host, port, 3_000) })
    }

    private fun connectTime(
        socket: Socket,
        host: String,
        port: Int,
        timeoutMs: Int
    ): Long? {
        // Example: a connect finishing 12,700,000 ns after start returns 12, because integer
        // division truncates.
        val start = System.nanoTime()
        return try {
            socket.connect(InetSocketAddress(host, port), timeoutMs)
            (System.nanoTime() - start) / 1_000_000
        } catch (_: IOException) {
            null
        } catch (_: IllegalArgumentException) {
            // Thrown for a port outside 0..65535 or a negative timeout, which both count as no
            // result.
            null
        } catch (_: SecurityException) {
            null
        }
    }
}
