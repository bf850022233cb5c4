package com.telvono.app.core.probe

import com.telvono.app.core.model.ServerConfig
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Measures the connect time (ms) to each supported server's own entry endpoint.
 *
 *  - **Dedup by `host:port`** before probing: servers sharing an entry endpoint
 *    get the SAME value from a SINGLE probe; the value fans out to every server
 *    with that endpoint. Dedup keys on `host:port` (NOT resolved IP), and fan-out
 *    is purely by exact key.
 *  - Bounded concurrency via [WORKERS], so a long list never starts hundreds of
 *    simultaneous connects.
 *  - Result keys are the full share-URI, so every server gets its own entry.
 */
object RouteLatencyScan {

    /** Max endpoints probed concurrently. */
    private const val WORKERS = 6

    /**
     * Shared by every call to measure, so concurrent scans together still run on at most WORKERS
     * threads.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(WORKERS)

    /** Only the listed protocols with a non-blank host and a port in 1..65535 are probed. */
    fun supports(server: ServerConfig): Boolean = when (server.protocol) {
        "vless", "vmess", "trojan", "ss" ->
            server.host.isNotBlank() && server.port in 1..65535
        else -> false
    }

    /**
     * Data-class equality makes this the groupBy key, comparing host strings exactly.
     */
    private data class Endpoint(val host: String, val port: Int)

    /**
     * Connect-time (ms) keyed by the server's raw share-URI. Endpoint-deduplicated
     * probing (see class KDoc); fan-out keeps the returned map keyed per-server.
     *
     * The concurrency cap lives here, so no caller can run the probe unbounded.
     * Bounding never drops a probe: the pool walks the endpoint list exhaustively
     * through a shared atomic cursor.
     */
    suspend fun measure(
        servers: List<ServerConfig>,
        probe: suspend (host: String, port: Int) -> Long? = LatencyProber::measureCancellable,
    ): Map<String, Long?> = withContext(dispatcher) {
        // One probe per distinct host:port (dedup by entry endpoint, not resolved IP).
        // IPv6 literals (containing ':') keep their case; other hosts are lowercased.
        val byEndpoint = servers.asSequence()
            .filter(::supports)
            .groupBy {
                // Example: "Example.COM:443" and "example.com:443" share one probe, while
                // differently cased IPv6 literals stay separate.
                val host = if (it.host.contains(':')) it.host else it.host.lowercase()
                Endpoint(host, it.port)
            }

        // Deterministic probe set (groupBy preserves the first-seen endpoint order);
        // fan-out keys come from THIS list, never from the completion order.
        val endpointSeq = byEndpoint.entries.toList()
        // Connect-times in an index-keyed array (disjoint writes) — no map contention;
        // the keyed map is assembled once, after all workers have finished.
        val connectTimes = arrayOfNulls<Long>(endpointSeq.size)
        // Bounded pool: WORKERS coroutines pull the next index from a shared atomic
        // cursor and probe SEQUENTIALLY until the list is exhausted, so concurrency
        // never exceeds WORKERS.
        val nextIndex = AtomicInteger(0)
        coroutineScope {
            // No more workers than endpoints; an empty list launches none and yields an empty map.
            repeat(minOf(WORKERS, endpointSeq.size)) {
                launch {
                    while (true) {
                        ensureActive() // stop promptly on cancellation
                        // Each index is claimed exactly once; workers may push the cursor past the
                        // end, which only ends their loop.
                        val i = nextIndex.getAndIncrement()
                        val entry = endpointSeq.getOrNull(i) ?: break // list exhausted
                        // If a probe throws, coroutineScope cancels the other workers and measure
                        // rethrows, so no partial map is returned.
                        connectTimes[i] = probe(entry.key.host, entry.key.port)
                    }
                }
            }
        }
        // Fan out in endpoint order; key by full share-URI.
        buildMap<String, Long?> {
            endpointSeq.forEachIndexed { i, entry ->
                // Every slot has been written once coroutineScope has returned; null is a failed probe.
                val time = connectTimes[i]
                // A rawUri appearing under several endpoints keeps the value of the last endpoint
                // in endpointSeq, since put overwrites.
                entry.value.forEach { put(it.rawUri, time) }
            }
        }
    }
}
