/*
 * Downloads a subscription body over HTTP or HTTPS under one overall deadline, with retries and
 * manually followed redirects. download validates the URL on the caller's thread, runs
 * downloadWithRetries as a FutureTask on a pooled daemon thread, and waits for it no longer than
 * the deadline allows. A scheduled timer expires the shared DownloadCancellation at the same
 * limit. Each attempt calls fetchFollowingRedirects, which re-checks every hop with httpUri and
 * reads a 200 body through readBody. One Deadline and one DownloadCancellation are shared by all
 * these steps, and each call to Deadline.remainingMs first calls checkActive on the control and
 * then checks the clock.
 */
package com.telvono.app.core.net

import com.telvono.app.core.model.ImportFailure

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.URI
import java.net.URISyntaxException
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

import kotlin.text.Charsets

import okhttp3.ResponseBody

/**
 * Downloads a single subscription config from a user-supplied URL and
 * identifies itself only via a generic User-Agent.
 *
 * A plain `http` URL is rejected with [ImportFailure.INSECURE_URL] *before*
 * any connection is opened unless the [SubscriptionNetwork] allows cleartext
 * for it, and every redirect hop is re-validated so a server cannot bounce us
 * onto cleartext.
 */
object SubscriptionDownloader {
    /**
     * Used as the userAgent default in download when the caller passes none.
     */
    const val DEFAULT_USER_AGENT = "TELVONO/1 (Android)"

    /** Hard ceiling on a subscription body size. */
    private const val MAX_RESPONSE_BYTES = 4 * 1024 * 1024

    /** The read timeout only bounds the gap between bytes; this caps the total
     * wall-clock time for one download. */
    private const val DEFAULT_OVERALL_TIMEOUT_MS = 45_000L
    /**
     * One daemon thread runs the per-download deadline timers; because it is a daemon, pending
     * timers never keep the process alive.
     */
    private val timeoutExecutor = java.util.concurrent.Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "Telvono-Download-Deadline").apply { isDaemon = true }
    }
    /**
     * Each download body runs on its own pooled daemon thread, so the calling thread can bound its
     * wait with task.get and abandon the work on timeout.
     */
    private val readExecutor = java.util.concurrent.Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "Telvono-Download-Read").apply { isDaemon = true }
    }
    /**
     * Read by DownloadException.retryable; an HTTP failure whose code is outside this set is never
     * retried.
     */
    private val transientHttpCodes = setOf(408, 429, 500, 502, 503, 504)

    /**
     * Downloads [url] with a bounded number of retries on network failures and
     * transient HTTP statuses (408, 429, 500, 502, 503, 504). Any other failure
     * (bad URL, other HTTP errors, device-limit, redirect-to-http, timeout) is
     * not retried.
     *
     * Retries use exponential backoff (`retryDelayMs * 2^attempt`, capped at
     * [MAX_RETRY_DELAY_MS] and at the remaining time). [sleep] and [nowNanos]
     * are injectable.
     */
    fun download(
        url: String,
        userAgent: String = DEFAULT_USER_AGENT,
        connectTimeoutMs: Int = 10_000,
        readTimeoutMs: Int = 15_000,
        maxRedirects: Int = 5,
        retries: Int = 2,
        retryDelayMs: Long = 250L,
        sleep: (Long) -> Unit = Thread::sleep,
        overallTimeoutMs: Long = DEFAULT_OVERALL_TIMEOUT_MS,
        cancellation: DownloadCancellation? = null,
        nowNanos: () -> Long = System::nanoTime,
        deviceId: SubscriptionDeviceId? = null,
        network: SubscriptionNetwork = SubscriptionNetwork.publicHttps,
    ): DownloadResult {
        // Throws IllegalArgumentException on bad arguments. retries = 0 means exactly one attempt,
        // and maxRedirects = 0 means the first response must not be a redirect.
        require(retries >= 0 && maxRedirects >= 0 && retryDelayMs >= 0L && overallTimeoutMs > 0L)
        // Without a caller-supplied control, a private one is created so that the timer, the
        // deadline and the worker task still share a single control.
        val control = cancellation ?: DownloadCancellation()
        // The end time is taken from the injected clock, so the same nowNanos drives both this
        // value and every later remainingMs check.
        val deadline = Deadline(
            endNanos = nowNanos() + TimeUnit.MILLISECONDS.toNanos(overallTimeoutMs),
            nowNanos = nowNanos,
            cancellation = control,
        )
        // The timer expires the control at the overall limit even when nothing on the worker
        // thread reaches a remainingMs check; the outer finally cancels it when download returns.
        val cancellationTimer = timeoutExecutor.schedule({ control.expire() }, overallTimeoutMs, TimeUnit.MILLISECONDS)
        try {
            // The URL is validated before any task is created. An invalid or disallowed URL throws
            // DownloadException straight out of download, because it is outside the inner try.
            val initialSource = httpUri(url, network = network)
            val task = FutureTask<DownloadResult> {
                downloadWithRetries(
                    initialSource,
                    userAgent,
                    connectTimeoutMs,
                    readTimeoutMs,
                    maxRedirects,
                    retries,
                    retryDelayMs,
                    sleep,
                    deadline,
                    control,
                    deviceId,
                    network,
                )
            }
            // Registers the task with the control; the inner finally detaches it on every exit
            // path.
            control.attachTask(task)
            return try {
                readExecutor.execute(task)
                // The task is submitted before remainingMs is called. If that call throws TIMEOUT,
                // the finally still cancels the already queued task.
                task.get(deadline.remainingMs(), TimeUnit.MILLISECONDS)
            } catch (failure: java.util.concurrent.TimeoutException) {
                control.expire()
                // The wait ran out while the worker was still busy. The control is expired first,
                // so the worker's own checks also fail, and then the caller gets TIMEOUT.
                throw DownloadException(ImportFailure.TIMEOUT)
            } catch (failure: DownloadException) {
                // The deadline ran out before waiting began; expire the control as the timer would.
                if (failure.problem == ImportFailure.TIMEOUT) control.expire()
                throw failure
            } catch (failure: java.util.concurrent.CancellationException) {
                // checkActive runs before the CancellationException is rethrown, so anything it
                // throws takes precedence over the bare exception.
                control.checkActive()
                throw failure
            } catch (failure: java.util.concurrent.ExecutionException) {
                control.checkActive()
                // Unchecked exceptions and DownloadException are rethrown unchanged. Any other
                // checked cause is wrapped as NETWORK, while IOExceptions were already converted
                // inside the worker.
                when (val cause = failure.cause) {
                    is DownloadException -> throw cause
                    is java.util.concurrent.CancellationException -> throw cause
                    is RuntimeException -> throw cause
                    is Error -> throw cause
                    else -> throw DownloadException(ImportFailure.NETWORK, cause = cause)
                }
            } catch (failure: InterruptedException) {
                // Restores the interrupt flag that get cleared, so callers further up still see
                // the interrupt. The control is then cancelled, and the interrupt is reported as a
                // cancellation.
                Thread.currentThread().interrupt()
                control.cancel()
                throw java.util.concurrent.CancellationException().apply { initCause(failure) }
            } finally {
                control.detachTask()
                // If the caller stopped waiting early (timeout or interrupt), cancel(true)
                // interrupts the worker thread rather than leaving it running.
                if (!task.isDone) task.cancel(true)
            }
        } finally {
            cancellationTimer.cancel(false)
            control.detach()
        }
    }

    private fun downloadWithRetries(
        source: URI,
        userAgent: String,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
        maxRedirects: Int,
        retries: Int,
        retryDelayMs: Long,
        sleep: (Long) -> Unit,
        deadline: Deadline,
        control: DownloadCancellation,
        deviceId: SubscriptionDeviceId?,
        network: SubscriptionNetwork,
    ): DownloadResult {
        // The base delay is capped first. For example, retryDelayMs = 250 gives a base of 250,
        // while retryDelayMs = 60_000 gives 10_000.
        val maxDelay = retryDelayMs.coerceAtMost(MAX_RETRY_DELAY_MS)
        // With retries = 2, attempts 0, 1 and 2 are made. With a 250 ms base, sleeps of 250 and
        // 500 ms come before the second and third attempts.
        for (attempt in 0..retries) {
            try {
                return fetchFollowingRedirects(source, userAgent, connectTimeoutMs, readTimeoutMs, maxRedirects, deadline, control, deviceId, network)
            } catch (e: DownloadException) {
                if (!e.retryable || attempt == retries) throw e
                // The shift is capped at 20, so 10_000 × 2^20 still fits in a Long. The result is
                // then clipped to 10 s and to the time left; remainingMs throws TIMEOUT if no
                // whole millisecond remains.
                val backoff = (maxDelay * (1L shl attempt.coerceAtMost(MAX_DOUBLING_SHIFT)))
                    .coerceAtMost(MAX_RETRY_DELAY_MS)
                    .coerceAtMost(deadline.remainingMs())
                if (backoff > 0L) sleep(backoff)
                // Called for its checks only: if the sleep used up the deadline, or the control
                // was cancelled during it, the loop stops here instead of starting another
                // attempt.
                deadline.remainingMs()
            }
        }
        // Unreachable: the loop always returns or throws on its final iteration.
        error("No download attempt")
    }

    /**
     * Follows redirects manually so every hop is re-validated by [httpUri].
     * Throws [DownloadException] on an invalid or insecure URL, a redirect loop
     * or too many redirects, an HTTP error, device-limit headers, an empty body,
     * or a network failure.
     */
    private fun fetchFollowingRedirects(
        source: URI,
        userAgent: String,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
        maxRedirects: Int,
        deadline: Deadline,
        cancellation: DownloadCancellation,
        deviceId: SubscriptionDeviceId?,
        network: SubscriptionNetwork,
    ): DownloadResult {
        var next = source
        val visited = mutableSetOf<URI>()

        // One request plus up to maxRedirects redirects. With maxRedirects = 5, a sixth redirect
        // response updates next, the loop ends, and REDIRECT is thrown.
        repeat(maxRedirects + 1) {
            cancellation.checkActive()
            deadline.remainingMs()
            // A URI seen before on this chain means a loop; it fails at once instead of spending
            // the remaining hops.
            if (!visited.add(next)) throw DownloadException(ImportFailure.REDIRECT)
            val call = try {
                // Both the original source and the current hop are passed to the network. The
                // attached hook lets the control cancel this in-flight call, and it is detached in
                // the finally after each response.
                network.newCall(
                    source,
                    next,
                    userAgent,
                    connectTimeoutMs,
                    readTimeoutMs,
                    deviceId,
                ).also { cancellation.attach { it.cancel() } }
            } catch (failure: IOException) {
                cancellation.checkActive()
                deadline.remainingMs()
                // Before wrapping as NETWORK, which is retryable, the cancellation and deadline
                // checks run, so an I/O error caused by cancellation or timeout is reported as
                // that instead.
                throw DownloadException(ImportFailure.NETWORK, cause = failure)
            }
            val result = try {
                try {
                    call.execute().use { response ->
                        when (val code = response.code) {
                            200 -> {
                                // Kotlin's nullable equals returns false for a missing header, so
                                // only an explicit true, in any letter case, triggers
                                // DEVICE_LIMIT.
                                if (
                                    response.header("X-Hwid-Limit").equals("true", ignoreCase = true) ||
                                    response.header("X-Hwid-Max-Devices-Reached").equals("true", ignoreCase = true)
                                ) {
                                    throw DownloadException(ImportFailure.DEVICE_LIMIT)
                                }
                                val body = readBody(response.body, deadline)
                                // A body that is empty or only whitespace after BOM removal counts
                                // as EMPTY_RESPONSE.
                                if (body.isBlank()) throw DownloadException(ImportFailure.EMPTY_RESPONSE)
                                // finalUrl is the hop that produced the body, not the URL
                                // originally given.
                                DownloadResult(body, next.toString())
                            }
                            301, 302, 303, 307, 308 -> {
                                val location = response.header("Location")
                                    ?: throw DownloadException(ImportFailure.REDIRECT)
                                // A relative Location is resolved against the current hop.
                                // Dropping from https to a disallowed http hop is a distinct
                                // INSECURE_REDIRECT, while http to disallowed http stays
                                // INSECURE_URL.
                                val insecure = if (next.scheme.equals("https", true)) ImportFailure.INSECURE_REDIRECT else ImportFailure.INSECURE_URL
                                next = httpUri(location, base = next, insecureProblem = insecure, network = network)
                                null
                            }
                            else -> throw DownloadException(ImportFailure.HTTP, code)
                        }
                    }
                } finally {
                    cancellation.detach()
                }
            } catch (failure: IOException) {
                cancellation.checkActive()
                deadline.remainingMs()
                // DownloadException is not an IOException, so failures raised in the when block
                // pass through unchanged; only transport errors reach this wrap.
                throw DownloadException(ImportFailure.NETWORK, cause = failure)
            }
            if (result != null) return result
        }
        throw DownloadException(ImportFailure.REDIRECT)
    }

    private fun httpUri(
        value: String,
        base: URI? = null,
        insecureProblem: ImportFailure = ImportFailure.INSECURE_URL,
        network: SubscriptionNetwork = SubscriptionNetwork.publicHttps,
    ): URI {
        val uri = try {
            // Resolution happens only when a base is given; a relative value without a base has no
            // host and is rejected below.
            URI(value).let { parsed -> base?.resolve(parsed) ?: parsed }
        } catch (failure: URISyntaxException) {
            throw DownloadException(ImportFailure.INVALID_URL)
        }
        // Any user-info part, even an empty one, is rejected, as is a missing or blank host.
        if (uri.host.isNullOrBlank() || uri.rawUserInfo != null) {
            throw DownloadException(ImportFailure.INVALID_URL)
        }
        // A null scheme fails both comparisons and is rejected as INVALID_URL.
        if (!(uri.scheme.equals("https", true) || uri.scheme.equals("http", true))) {
            throw DownloadException(ImportFailure.INVALID_URL)
        }
        // -1 means no explicit port and is accepted; 0 and anything above 65535 are rejected.
        if (uri.port !in -1..65535) throw DownloadException(ImportFailure.INVALID_URL)
        if (uri.port == 0) throw DownloadException(ImportFailure.INVALID_URL)
        // The scheme check runs last, so a malformed http URL reports INVALID_URL rather than the
        // insecure problem.
        if (uri.scheme.equals("http", true) && !network.allowCleartext(uri)) throw DownloadException(insecureProblem)
        return uri
    }

    /** Validates a subscription URL against the public network without downloading it. */
    internal fun checkHttpsSource(value: String) { httpUri(value) }

    /**
     * Returns false for loopback, wildcard, link-local, private, multicast and the listed
     * special-purpose ranges. An IPv4-mapped IPv6 address is judged by its embedded IPv4 address.
     */
    internal fun isAllowedSubscriptionAddress(address: InetAddress): Boolean {
        if (
            address.isLoopbackAddress || address.isAnyLocalAddress || address.isLinkLocalAddress ||
            address.isSiteLocalAddress || address.isMulticastAddress
        ) return false
        val bytes = address.address
        return when (bytes.size) {
            4 -> {
                val a = bytes[0].toInt() and 0xff
                val b = bytes[1].toInt() and 0xff
                val c = bytes[2].toInt() and 0xff
                !(
                    a == 0 || a >= 224 ||
                        (a == 100 && b in 64..127) ||
                        (a == 192 && b == 0 && c == 0) || // IETF special block.
                        (a == 192 && b == 0 && c == 2) || // TEST-NET-1.
                        (a == 198 && (b == 18 || b == 19)) || // benchmarking.
                        (a == 198 && b == 51 && c == 100) || (a == 203 && b == 0 && c == 113)
                    )
            }
            16 -> {
                val isV4Mapped = bytes.take(10).all { it == 0.toByte() } &&
                    bytes[10] == 0xff.toByte() && bytes[11] == 0xff.toByte()
                if (isV4Mapped) {
                    isAllowedSubscriptionAddress(InetAddress.getByAddress(bytes.copyOfRange(12, 16)))
                } else {
                    val first = bytes[0].toInt() and 0xff
                    val second = bytes[1].toInt() and 0xff
                    val third = bytes[2].toInt() and 0xff
                    val fourth = bytes[3].toInt() and 0xff
                    // Infix and binds tighter than !=, so the mask covers both fc00::/8 and
                    // fd00::/8 (unique-local). The second clause refuses the 2001:db8::/32 range.
                    first and 0xfe != 0xfc &&
                        !(first == 0x20 && second == 0x01 && third == 0x0d && fourth == 0xb8)
                }
            }
            else -> true
        }
    }

    /** Reads the body as UTF-8 without a BOM, enforcing [MAX_RESPONSE_BYTES]. */
    private fun readBody(body: ResponseBody, deadline: Deadline): String {
        // contentLength is -1 when unknown, which passes this check, so the loop below still
        // enforces the limit.
        if (body.contentLength() > MAX_RESPONSE_BYTES) {
            throw DownloadException(ImportFailure.TOO_LARGE)
        }
        val output = ByteArrayOutputStream()
        val input = body.byteStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            // Checked before every read, so a slow body that keeps trickling bytes still stops at
            // the overall deadline or on cancellation.
            deadline.remainingMs()
            val read = input.read(buffer)
            if (read == -1) break
            // Compares against the room left, so a body of exactly 4 MiB is accepted and one more
            // byte is refused.
            if (read > MAX_RESPONSE_BYTES - output.size()) {
                throw DownloadException(ImportFailure.TOO_LARGE)
            }
            output.write(buffer, 0, read)
        }
        // Only one leading byte order mark is removed after decoding as UTF-8.
        return output.toString(Charsets.UTF_8.name()).removePrefix("\uFEFF")
    }

    /**
     * Every call both returns the time left and acts as a checkpoint; many callers ignore the
     * value and rely only on the exceptions.
     */
    internal class Deadline(
        private val endNanos: Long,
        private val nowNanos: () -> Long,
        private val cancellation: DownloadCancellation,
    ) {
        fun remainingMs(): Long {
            cancellation.checkActive()
            // Cancellation is checked before time. The remaining time is floored to whole
            // milliseconds, so 999_999 ns left becomes 0 ms and already counts as TIMEOUT.
            val remaining = (endNanos - nowNanos()).coerceAtLeast(0L)
            val millis = remaining / 1_000_000L
            if (millis <= 0L) throw DownloadException(ImportFailure.TIMEOUT)
            return millis
        }
    }

    /**
     * Upper bound on the base delay and on each computed backoff.
     */
    private const val MAX_RETRY_DELAY_MS = 10_000L
    /**
     * Limits the doubling exponent so the backoff product cannot overflow a Long.
     */
    private const val MAX_DOUBLING_SHIFT = 20

    /**
     * content is the decoded body without a BOM; finalUrl is the URL of the hop that returned it.
     */
    data class DownloadResult(val content: String, val finalUrl: String)

    /** A download failure, classified by [problem] and, for HTTP errors, the [httpCode]. */
    class DownloadException(
        val problem: ImportFailure,
        val httpCode: Int? = null,
        cause: Throwable? = null,
    ) : Exception(httpCode?.let { "HTTP $it" } ?: problem.name, cause) {
        /**
         * True for failures a later attempt could plausibly succeed at: a network
         * hiccup, or a server-side/transient HTTP status. Everything else is
         * permanent and retrying just delays the inevitable failure.
         */
        val retryable: Boolean
            get() = problem == ImportFailure.NETWORK ||
                (httpCode != null && httpCode in transientHttpCodes)
    }
}
