/*
 * Lets another thread stop a running download by cancellation or by expiry. The downloader
 * registers a connection close callback and its Future through attach and attachTask, then clears
 * them with detach and detachTask. cancel and expire set their flag, cancel the task with
 * interruption and close the connection on a separate daemon thread. checkActive turns the flags
 * into exceptions and checks expiry first.
 */
package com.telvono.app.core.net

import com.telvono.app.core.model.ImportFailure
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class DownloadCancellation {
    @Volatile
    private var cancelled = false

    @Volatile
    private var expired = false
    private var closeActive: (() -> Unit)? = null
    private var activeTask: Future<*>? = null

    fun checkActive() {
        if (expired) {
            throw SubscriptionDownloader
                .DownloadException(ImportFailure.TIMEOUT)
        }
        if (cancelled) throw CancellationException()
    }

    @Synchronized
    internal fun attach(close: () -> Unit) {
        checkActive()
        closeActive = close
    }

    @Synchronized
    internal fun detach() {
        closeActive = null
    }

    @Synchronized
    internal fun attachTask(task: Future<*>) {
        // Work registered after cancel or expire is cancelled at once, and checkActive then
        // throws, so it is never stored.
        if (cancelled || expired) {
            task.cancel(true)
            checkActive()
        }
        activeTask = task
    }

    @Synchronized
    internal fun detachTask() {
        activeTask = null
    }

    internal fun isExpired(): Boolean = expired

    @Synchronized
    fun cancel() {
        cancelled = true
        activeTask?.cancel(true)
        closeActiveConnection()
    }

    @Synchronized
    internal fun expire() {
        expired = true
        activeTask?.cancel(true)
        closeActiveConnection()
    }

    private fun closeActiveConnection() {
        // Clearing the reference before scheduling keeps a second cancel or expire from closing
        // the same connection again.
        val close = closeActive ?: return
        closeActive = null
        closer.execute {
            try {
                close.invoke()
            } catch (_: Throwable) {
            }
        }
    }

    private companion object {
        val closer: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "Telvono-Download-Close").apply {
                isDaemon = true
            }
        }
    }
}
