/*
 * Runs a probe on a small worker pool and waits for it until a deadline, returning a Result
 * instead of throwing for timeouts, rejections and ordinary failures. Each call gives the probe
 * its own ProbeCancellation. If the wait ends before the probe finishes, that cancellation is
 * triggered and the worker is interrupted.
 */
package com.telvono.app.vpn

import java.net.SocketTimeoutException
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

internal object ProbeDeadline {
    /**
     * With a SynchronousQueue and at most four threads, a fifth concurrent probe is rejected
     * rather than queued.
     */
    private val workers = ThreadPoolExecutor(
        0,
        4,
        20L,
        TimeUnit.SECONDS,
        SynchronousQueue(),
        ThreadFactory { runnable -> Thread(runnable, "TelvonoHttpsProbe").apply { isDaemon = true } }
    )

    fun <T> run(timeoutMs: Long, session: ProbeCancellation?, probe: (ProbeCancellation) -> Result<T>): Result<T> {
        session?.checkActive()
        val cancellation = ProbeCancellation()
        val future = try {
            workers.submit(Callable { probe(cancellation) })
        } catch (error: RejectedExecutionException) {
            return Result.failure(error)
        }
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
        try {
            while (true) {
                session?.checkActive()
                val remaining = deadline - System.nanoTime()
                if (remaining <= 0L) {
                    return Result.failure(SocketTimeoutException("HTTPS probe deadline exceeded"))
                }
                try {
                    // Waits at most 100 ms per pass; with timeoutMs 250 that is 100, 100 and 50
                    // ms, then the deadline failure.
                    return future.get(minOf(remaining, 100_000_000L), TimeUnit.NANOSECONDS)
                } catch (ignored: TimeoutException) {
                    // Wake up periodically to notice session cancellation.
                }
            }
        } catch (error: ExecutionException) {
            val cause = error.cause ?: error
            // Cancellations and errors raised inside the probe are rethrown, not wrapped in a
            // failed Result.
            if (cause is CancellationException || cause is Error) throw cause
            return Result.failure(cause)
        } finally {
            if (!future.isDone) {
                cancellation.cancel()
                future.cancel(true)
            }
        }
    }
}
