/*
 * Binds to XrayWorkerService and blocks up to five seconds for its binder. It then records the
 * worker's process id and starts the worker with the tunnel descriptor and URI. Disconnection,
 * binding death or a null binding clear the remote and report loss through the lost callback,
 * unless the connection is already closed. close asks the worker to stop and then unbinds, while
 * releaseBinding only unbinds.
 */
package com.telvono.app.vpn

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.Process
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class XrayConnection(
    private val context: Context,
    val attemptId: Long,
    private val lost: (XrayConnection) -> Unit
) : ServiceConnection, NativeWorkerTarget {
    override val coreName: String = "Xray"

    @Volatile private var bound = false
    @Volatile private var closed = false
    @Volatile private var remote: IXrayWorker? = null
    @Volatile private var workerPid: Int? = null
    /**
     * The latch is never reset, so after the first callback a later start does not wait.
     */
    private val ready = CountDownLatch(1)

    fun start(tun: ParcelFileDescriptor, uri: String, bypassRussianServices: Boolean, events: IXrayWorkerEvents) {
        bound = context.bindService(Intent(context, XrayWorkerService::class.java), this, Context.BIND_AUTO_CREATE)
        // Binding callbacks arrive on the main thread, so calling this there would always run out
        // the timeout.
        check(bound && ready.await(5, TimeUnit.SECONDS)) { "Xray service unavailable" }
        // A disconnect or null binding also releases the latch, so remote may still be null here
        // and this then throws.
        val service = checkNotNull(remote)
        workerPid = service.processId()
        service.start(tun, uri, bypassRussianServices, attemptId, events)
    }

    fun statistics(): LongArray = remote?.statistics() ?: throw IllegalStateException("Xray service disconnected")

    override fun requestProcessKill(): Boolean {
        // This returns false before start or after a disconnect, because no process id is known
        // then.
        val pid = workerPid ?: return false
        return runCatching { Process.killProcess(pid) }.isSuccess
    }

    override fun onServiceConnected(name: ComponentName, binder: IBinder) {
        // A binder that arrives after closing is dropped, but start is still released.
        if (!closed) remote = IXrayWorker.Stub.asInterface(binder)
        ready.countDown()
    }

    override fun onServiceDisconnected(name: ComponentName) {
        remote = null
        workerPid = null
        ready.countDown()
        if (!closed) lost(this)
    }

    override fun onBindingDied(name: ComponentName) = onServiceDisconnected(name)

    override fun onNullBinding(name: ComponentName) = onServiceDisconnected(name)

    fun close() {
        try {
            // closed is set before stopping, so the disconnect that the stop causes is not
            // reported as lost.
            closed = true
            remote?.stop()
        } finally {
            releaseBinding()
        }
    }

    override fun releaseBinding() {
        closed = true
        val wasBound = bound
        bound = false
        remote = null
        workerPid = null
        // The service is unbound at most once, and any failure from unbinding is ignored.
        if (wasBound) runCatching { context.unbindService(this) }
    }
}
