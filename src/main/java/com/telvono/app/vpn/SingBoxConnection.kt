/*
 * Binds SingBoxWorkerService and drives its ISingBoxWorker binder. start waits up to five seconds
 * for a connection, records the worker's pid, then forwards the session and config. close stops
 * the worker and unbinds. After that, the closed flag makes a late connect drop the binder and
 * keeps lost from firing. A disconnect, dead binding or null binding clears the binder and calls
 * lost while the connection is still open.
 */
package com.telvono.app.vpn

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class SingBoxConnection(
    private val context: Context,
    val attemptId: Long,
    private val lost: (SingBoxConnection) -> Unit
) : ServiceConnection, NativeWorkerTarget {
    @Volatile private var bound = false
    @Volatile private var closed = false
    @Volatile private var remote: ISingBoxWorker? = null
    @Volatile private var workerPid: Int? = null
    private val ready = CountDownLatch(1)

    override val coreName: String = "sing-box"

    fun start(
        session: Int,
        configJson: String,
        platform: ISingBoxPlatform,
        events: ISingBoxWorkerEvents,
        excludedPackages: Array<String>
    ) {
        bound = context.bindService(
            Intent(context, SingBoxWorkerService::class.java),
            this,
            Context.BIND_AUTO_CREATE
        )
        // Connection callbacks arrive on the main thread by default, so calling start there would
        // always time out.
        if (!bound || !ready.await(5, TimeUnit.SECONDS)) {
            throw IllegalStateException("sing-box service unavailable")
        }
        val worker = requireNotNull(remote)
        workerPid = worker.processId()
        worker.start(session, configJson, platform, events, attemptId, excludedPackages)
    }

    fun statistics(): LongArray =
        remote?.statistics() ?: throw IllegalStateException("sing-box service disconnected")

    fun close() {
        closed = true
        try {
            remote?.stop()
        } finally {
            releaseBinding()
        }
    }

    override fun releaseBinding() {
        closed = true
        // Unbinds at most once; later calls only clear the fields.
        val shouldUnbind = bound
        bound = false
        remote = null
        workerPid = null
        if (shouldUnbind) {
            runCatching { context.unbindService(this) }
        }
    }

    override fun requestProcessKill(): Boolean {
        // Returns false when the pid was never learned or was cleared by a disconnect.
        val pid = workerPid ?: return false
        return runCatching { android.os.Process.killProcess(pid) }.isSuccess
    }

    override fun onServiceConnected(name: ComponentName, binder: IBinder) {
        if (!closed) {
            remote = ISingBoxWorker.Stub.asInterface(binder)
        }
        ready.countDown()
    }

    override fun onServiceDisconnected(name: ComponentName) {
        remote = null
        workerPid = null
        ready.countDown()
        if (!closed) lost(this)
    }

    override fun onBindingDied(name: ComponentName) {
        onServiceDisconnected(name)
    }

    override fun onNullBinding(name: ComponentName) {
        onServiceDisconnected(name)
    }
}
