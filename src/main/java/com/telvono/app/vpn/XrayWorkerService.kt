/*
 * Runs Xray inside its own VPN service and exposes an IXrayWorker binder that takes a tun
 * descriptor, a profile URI and an attempt id. start tears down any earlier run and builds the
 * Xray config around the tun fd. It then registers the bridge's hooks and starts the core, undoing
 * all of it if any step fails. Sockets are protected through this service's VpnService.protect,
 * and failed protections are reported through the caller's event listener. start and stop are
 * synchronized on the binder object, and destroying the service stops the core.
 */
package com.telvono.app.vpn

import android.content.Intent
import android.net.VpnService
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.Process
import android.system.Os
import android.system.StructStat
import android.util.Log
import com.telvono.app.core.ProtocolUriParser

class XrayWorkerService : VpnService() {
    /**
     * Held from start until stop; tunnelIdentity is its fstat taken at start, which stop compares
     * against before deciding whether to close the descriptor.
     */
    private var tunnel: ParcelFileDescriptor? = null
    private var tunnelIdentity: StructStat? = null
    @Volatile
    private var workerEvents: IXrayWorkerEvents? = null
    /**
     * Log lines from the bridge are discarded here. Failure reports read workerEvents at call
     * time, so they go to the current listener, and a failing remote call is ignored.
     */
    private val bridge = XrayCoreBridge(
        protectSocketCallback = { fd -> protect(fd) },
        logCallback = {},
        protectFailureCallback = { attemptId ->
            runCatching { workerEvents?.protectFailure(attemptId) }
        },
    )
    private val endpoint = object : IXrayWorker.Stub() {
        override fun processId(): Int = Process.myPid()

        @Synchronized
        override fun start(
            tun: ParcelFileDescriptor,
            profileUri: String,
            bypassRussianServices: Boolean,
            attemptId: Long,
            events: IXrayWorkerEvents,
        ) {
            // Stopping first lets a repeated start replace the previous tunnel and core under the
            // same lock.
            stop()
            tunnel = tun
            workerEvents = events
            try {
                tunnelIdentity = Os.fstat(tun.fileDescriptor)
                // An unparsable profile URI fails here with IllegalArgumentException, which is
                // wrapped below like every other startup error.
                val profile = requireNotNull(ProtocolUriParser.parse(profileUri))
                val xrayJson = XrayConfigBuilder.buildConfigJson(
                    server = profile,
                    tunFd = tun.fd,
                    routingPolicy = RoutingPolicy(bypassRussianServices),
                )
                bridge.registerControllersAndBootstrapDns(attemptId)
                Log.i("TELVONO_Core", "Xray=${NativeLogSanitizer.sanitize(bridge.queryXrayVersion(), 120)}")
                bridge.startXrayFromJson(xrayJson).getOrThrow()
                // startXrayFromJson can report success while the core is not running, and this
                // check turns that case into a startup failure.
                check(bridge.isXrayRunning())
                VpnFaultHooks.before(VpnFaultHooks.NATIVE_START)
            } catch (error: Throwable) {
                stop()
                throw IllegalStateException("Xray startup failed", error)
            }
        }

        override fun statistics(): LongArray = bridge.statistics()

        @Synchronized
        override fun stop() {
            // With no tunnel there is nothing to stop, but the listener and any registry ownership
            // are still cleared.
            val descriptor = tunnel ?: run {
                workerEvents = null
                bridge.releaseControllers()
                return
            }
            tunnel = null
            try {
                VpnFaultHooks.before(VpnFaultHooks.NATIVE_STOP)
                bridge.stopXray()
            } finally {
                bridge.releaseControllers()
                // Close only if the descriptor still refers to the same tunnel; otherwise just detach it.
                val current = runCatching { Os.fstat(descriptor.fileDescriptor) }.getOrNull()
                val expected = tunnelIdentity
                if (current != null && expected != null &&
                    current.st_dev == expected.st_dev &&
                    current.st_ino == expected.st_ino &&
                    current.st_rdev == expected.st_rdev
                ) descriptor.close() else descriptor.detachFd()
                tunnelIdentity = null
                workerEvents = null
            }
        }
    }

    override fun onBind(intent: Intent): IBinder = endpoint

    /**
     * Stops the worker here so the tunnel and registry ownership are released even if the client
     * never called stop.
     */
    override fun onDestroy() {
        endpoint.stop()
        super.onDestroy()
    }
}
