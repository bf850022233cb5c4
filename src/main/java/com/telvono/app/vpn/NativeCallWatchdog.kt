/*
 * Runs a native call on a separate executor and lets the scheduler enforce a deadline, turning an
 * overrun into NativeCoreTimeoutException. A per-call three-state flag decides by compare-and-set
 * whether the deadline or the result wins, so only one side moves it off ACTIVE. When the deadline
 * wins, the worker is interrupted and onTimeout gets the target before the exception reaches the
 * caller. close shuts both executors down, and they are not recreated.
 */
package com.telvono.app.vpn

import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

internal class NativeCallWatchdog(
    private val scheduler: ScheduledExecutorService,
    private val timeoutMs: Long = 12_000L,
    private val callExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "Telvono-Native-Call").apply { isDaemon = true }
    },
    private val onTimeout: (NativeWorkerTarget) -> Unit
) {
    private enum class State { ACTIVE, TIMED_OUT, COMPLETED }

    @Suppress("TooGenericExceptionCaught")
    fun <T> call(target: NativeWorkerTarget, block: () -> T): T {
        val state = AtomicReference(State.ACTIVE)
        val future = callExecutor.submit(Callable { block() })
        val timeout = scheduler.schedule({
            if (state.compareAndSet(State.ACTIVE, State.TIMED_OUT)) {
                future.cancel(true)
            }
        }, timeoutMs, TimeUnit.MILLISECONDS)
        return try {
            val value = try {
                future.get()
            } catch (error: ExecutionException) {
                // Unwraps the failure so callers see the exception the block itself threw.
                throw error.cause ?: error
            }
            // A result that arrives after the deadline fired still counts as a timeout.
            if (!state.compareAndSet(State.ACTIVE, State.COMPLETED)) {
                throw NativeCoreTimeoutException(target.coreName)
            }
            value
        } catch (error: Throwable) {
            // Covers both the cancelled future and the late result, since the deadline sets the
            // flag in both cases.
            if (state.get() == State.TIMED_OUT) {
                runCatching { onTimeout(target) }
                if (error !is NativeCoreTimeoutException) throw NativeCoreTimeoutException(target.coreName)
            }
            throw error
        } finally {
            timeout.cancel(false)
            future.cancel(true)
            state.compareAndSet(State.ACTIVE, State.COMPLETED)
        }
    }

    fun close() {
        callExecutor.shutdownNow()
        scheduler.shutdownNow()
    }
}
