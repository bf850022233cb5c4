/*
 * Runs a native engine inside a VpnService and exposes it to other processes through a binder
 * stub. Start and stop are synchronized, so they never interleave, and each start first stops the
 * previous engine. Every start installs a fresh tracker that records each socket-protect result,
 * and statistics returns that tracker's snapshot.
 */
package com.telvono.app.vpn

import android.content.Intent
import android.net.VpnService
import android.os.IBinder
import android.os.Process

/** Hosts the sing-box engine and exposes it through a binder endpoint. */
class SingBoxWorkerService : VpnService() {
    private var core: BoxEngine? = null
    /**
     * Volatile because statistics reads it on binder threads without taking the lock that start
     * holds.
     */
    @Volatile private var attemptTracker = ProtectAttemptTracker(0L)

    private val endpoint = object : ISingBoxWorker.Stub() {
        override fun statistics(): LongArray = attemptTracker.snapshot().toLongArray()

        override fun processId(): Int = Process.myPid()

        @Synchronized
        override fun start(
            session: Int,
            configJson: String,
            platform: ISingBoxPlatform,
            events: ISingBoxWorkerEvents,
            attemptId: Long,
            excludedPackages: Array<String>,
        ) {
            // Runs before the attempt id check, so even a rejected start leaves no engine running.
            stop()
            require(attemptId > 0L) { "Invalid sing-box attempt" }
            val tracker = ProtectAttemptTracker(attemptId)
            attemptTracker = tracker
            // Captures this attempt's tracker and id rather than the field, so results land on the
            // attempt that created the engine.
            val protector = SocketProtector { descriptor ->
                val protected = protect(descriptor)
                tracker.record(descriptor, protected)
                if (!protected) runCatching { events.protectFailure(attemptId) }
                protected
            }
            val engine = BoxEngine.create(
                applicationContext, session, platform, events, protector, excludedPackages)
            core = engine
            try {
                engine.start(configJson)
                VpnFaultHooks.before(VpnFaultHooks.NATIVE_START)
            } catch (startError: Throwable) {
                // Clearing core first stops a later stop() from stopping this engine again; the
                // error is logged through events and then rethrown to the caller.
                core = null
                runCatching { engine.stop() }
                val detail = NativeLogSanitizer.sanitize(startError.cause?.message ?: startError.message, 400)
                runCatching { events.log("sing-box startup rejected: $detail") }
                throw IllegalStateException("sing-box startup failed", startError)
            }
        }

        @Synchronized
        override fun stop() {
            val active = core ?: return
            // Cleared before stopping, so if the engine's stop throws, the service is still left
            // without an engine.
            core = null
            VpnFaultHooks.before(VpnFaultHooks.NATIVE_STOP)
            active.stop()
        }
    }

    override fun onBind(intent: Intent): IBinder = endpoint

    override fun onDestroy() {
        endpoint.stop()
        super.onDestroy()
    }
}
