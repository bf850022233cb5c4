/*
 * Wraps the LibXray JSON invoke API and its process-wide dialer and listener hooks for one caller.
 * Each request is built as a versioned JSON envelope and passed through a JniGate. The response is
 * parsed into an InvokeResult, and any thrown error becomes a failed result instead of an
 * exception. Native protect requests go through a shared DialerController to the process registry,
 * which forwards them to the bridge that currently owns it; that bridge calls
 * protectSocketCallback and records each outcome per attempt. registerControllersAndBootstrapDns
 * makes this bridge the owner before Xray is started, and stopXray or releaseControllers give
 * ownership up.
 */
package com.telvono.app.vpn

import libXray.DialerController
import libXray.LibXray
import org.json.JSONObject

class XrayCoreBridge(
    private val protectSocketCallback: (Int) -> Boolean,
    private val logCallback: (String) -> Unit,
    private val protectFailureCallback: (Long) -> Unit = {},
) {

    // These are companion members, so every bridge in the process shares one registry and one
    // controller, and ownership decides which instance's protect logic receives native calls.
    companion object {
        private val processRegistry = XrayProcessRegistry()
        private val processDialerController = DialerController { fd -> processRegistry.protect(fd.toInt()) }
        /**
         * For example, "xrayVersion" with no payload yields
         * {"apiVersion":3,"method":"xrayVersion"}; the payload key is left out when payload is
         * null.
         */
        fun buildInvokeRequestJson(method: String, payload: JSONObject?): JSONObject =
            JSONObject()
                .put("apiVersion", 3)
                .put("method", method)
                .apply { payload?.let { put("payload", it) } }
    }

    data class InvokeResult(
        val success: Boolean,
        val data: JSONObject? = null,
        val error: String? = null,
    )

    // Replaced on each registration so counters start fresh for every attempt; Volatile lets
    // native threads calling protect see the new tracker.
    @Volatile
    private var attemptTracker = ProtectAttemptTracker(0)
    private val jniGate = JniGate()
    // Handed to the shared registry, so a different bridge taking ownership can stop this one's
    // Xray; stop() throws if stopXray reports failure.
    private val processOwner = object : XrayProcessRegistry.Owner {
        override fun protect(fd: Int): Boolean = protectSocket(fd)
        override fun stop() {
            stopXray().getOrThrow()
        }
    }
    val maxJniConcurrency: Int
        get() = jniGate.maxConcurrent

    // Reads the tracker once, so a concurrent re-registration cannot split one record across two
    // attempts. A throwing callback counts as a failed protect, the failure callback gets the
    // recording tracker's attempt id, and exceptions from that callback are swallowed.
    private fun protectSocket(fd: Int): Boolean {
        val tracker = attemptTracker
        val protected = try {
            protectSocketCallback(fd)
        } catch (error: Throwable) {
            logCallback("ERROR protectFd($fd) exception: ${error.javaClass.simpleName}")
            false
        }
        tracker.record(fd, protected)
        if (!protected) {
            logCallback("WARN VpnService.protect(fd=$fd) вернул false (failures=${tracker.snapshot().protectFailedCount})")
            runCatching { protectFailureCallback(tracker.attemptId) }
        }
        return protected
    }

    fun statistics(): LongArray = attemptTracker.snapshot().toLongArray()

    // Synchronized serializes re-registration on this instance. The shared registry registers the
    // dialer and listener with the library at most once, while the DNS bootstrap runs on every
    // call. If activation throws, the exception propagates and nothing is logged.
    @Synchronized
    fun registerControllersAndBootstrapDns(
        attemptId: Long,
        bootstrapDns: String = ProbeEndpoints.dnsServers()?.firstOrNull() ?: XrayConfigBuilder.DEFAULT_BOOTSTRAP_DNS,
    ) {
        require(attemptId > 0) { "Invalid Xray attempt" }
        attemptTracker = ProtectAttemptTracker(attemptId)
        jniGate.run {
            processRegistry.activate(
                processOwner,
                registerDialer = { LibXray.registerDialerController(processDialerController) },
                registerListener = { LibXray.registerListenerController(processDialerController) },
                bootstrap = { LibXray.setDNS(processDialerController, bootstrapDns) },
            )
        }
        logCallback("DialerController, ListenerController и защищённый DNS готовы ($bootstrapDns)")
    }

    // A failed call yields "error: " followed by the error text, so the caller always receives a
    // string.
    fun queryXrayVersion(): String {
        val result = invokeMethod("xrayVersion", null)
        return if (result.success) {
            result.data?.optString("version", "unknown") ?: "unknown"
        } else {
            "error: ${result.error}"
        }
    }

    fun startXrayFromJson(xrayJson: String): Result<Unit> {
        val result = invokeMethod("runXray", JSONObject().put("xrayJson", xrayJson))
        return if (result.success) {
            Result.success(Unit)
        } else {
            Result.failure(IllegalStateException(result.error ?: "runXray failed"))
        }
    }

    // Returns success without a native call when this bridge is not the owner. Otherwise it stops
    // Xray, resets DNS while ignoring any failure there, and releases ownership whatever the stop
    // result was, then reports that result.
    fun stopXray(): Result<Unit> {
        if (!processRegistry.isOwner(processOwner)) return Result.success(Unit)
        val result = invokeMethod("stopXray", null)
        runCatching {
            jniGate.run {
                LibXray.resetDNS()
            }
        }
        processRegistry.release(processOwner)
        return if (result.success) Result.success(Unit)
        else Result.failure(IllegalStateException(result.error ?: "stopXray failed"))
    }

    // Drops ownership without stopping Xray, and does nothing if another bridge owns the registry.
    fun releaseControllers() {
        processRegistry.release(processOwner)
    }

    // Reports not running both when the call fails and when data lacks a true running flag.
    fun isXrayRunning(): Boolean {
        val result = invokeMethod("getXrayState", null)
        return result.success && result.data?.optBoolean("running", false) == true
    }

    // Any Throwable, including unparsable response JSON, becomes a failed result whose error is
    // only the exception's simple class name; an error field that is JSON null maps to a null
    // error.
    private fun invokeMethod(method: String, payload: JSONObject?): InvokeResult = try {
        jniGate.run {
            val response = LibXray.invoke(buildInvokeRequestJson(method, payload).toString())
            val json = JSONObject(response)
            InvokeResult(
                success = json.optBoolean("success", false),
                data = json.optJSONObject("data"),
                error = if (json.has("error") && !json.isNull("error")) json.optString("error") else null,
            )
        }
    } catch (error: Throwable) {
        InvokeResult(false, error = error.javaClass.simpleName)
    }
}
