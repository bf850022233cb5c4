/*
 * Runs the VPN connection lifecycle. Start and stop intents are handed to one control thread,
 * which loads the installed profiles, orders the route candidates and tries each one: it
 * establishes a TUN, starts an Xray or sing-box worker, verifies the route and then publishes the
 * state. Each queued step carries the session number it was started with, and it returns early
 * once that session is no longer active, so work left from a stopped or replaced start does
 * nothing. A failure either stops the service or, when fail-closed (system-started or recovering),
 * keeps a guard TUN with default routes and no engine while retries are scheduled on the same
 * thread. Health checks and underlying-network changes also run on that thread, and the TUN
 * descriptor is swapped under the instance lock so only one stays open.
 */
package com.telvono.app.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.Network
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import com.telvono.app.R
import com.telvono.app.SettingsStore
import com.telvono.app.core.ProtocolUriParser
import com.telvono.app.core.model.ServerConfig
import com.telvono.app.core.storage.LibraryRepository
import com.telvono.app.vpn.singbox.SingBoxConfigBuilder
import java.io.IOException
import java.net.InetAddress
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * The VPN service MainViewModel starts: it builds the route candidates, runs each through its
 * engine's worker (Xray or sing-box) on a TUN it establishes, verifies the route and publishes
 * every step through [VpnStateRepository]. Connection work runs on one control thread, off the
 * main thread.
 */
class TelvonoVpnService : VpnService() {
    companion object {
        const val ACTION_START = "com.telvono.app.action.START_VPN"
        const val ACTION_STOP = "com.telvono.app.action.STOP_VPN"
        const val EXTRA_COMMAND_ID = "com.telvono.app.extra.COMMAND_ID"
        const val EXTRA_FASTEST_ID = "com.telvono.app.extra.FASTEST_ID"
        private const val CHANNEL_ID = "vpn"
        private const val NOTIFICATION_ID = 1
        /**
         * tryRoute sends a parsed protocol in this set to the sing-box worker and every other
         * protocol to Xray.
         */
        private val SING_BOX_PROTOCOLS = setOf("hysteria2", "tuic", "wireguard")
    }

    /** A running engine: its worker connection, its statistics call and the session it serves. */
    private class Engine(val target: NativeWorkerTarget, val session: Int, val isSingBox: Boolean,
                         val attemptId: Long, val statistics: () -> LongArray, val close: () -> Unit)

    /**
     * Hands out session numbers. After cancel(), the steps of the current session see isActive
     * false and return at their next check.
     */
    private val sessions = SessionTracker()
    /** Counts STOPs, so a START still queued behind one is dropped. */
    private val stops = AtomicInteger()
    /**
     * Every connection step, retry and health check runs on this thread, which is why the plain
     * vars below are read and written without locks.
     */
    private val control = Executors.newSingleThreadScheduledExecutor { Thread(it, "TelvonoVpn-Control") }
    /**
     * The callback given here requests a kill of the worker process and releases its binding for
     * the target passed to it. The daemon thread does not keep the JVM alive on its own.
     */
    private val watchdog = NativeCallWatchdog(Executors.newSingleThreadScheduledExecutor {
        Thread(it, "TelvonoVpn-Watchdog").apply { isDaemon = true }
    }) { target ->
        target.requestProcessKill()
        target.releaseBinding()
    }
    /** Used on the control thread only. */
    private val guard = GuardStartCoordinator()
    /**
     * Assigned in onCreate, before any command can reach onStartCommand.
     */
    private lateinit var settings: SettingsStore
    /**
     * Created on the first start and closed and cleared by teardown, so a later start builds a
     * fresh monitor.
     */
    private var underlay: UnderlayMonitor? = null
    /**
     * Registered in onCreate and removed in onDestroy. It reposts each snapshot under
     * NOTIFICATION_ID, which replaces the foreground notification. For example, ERROR with
     * failClosed true is still shown, but ERROR with failClosed false is not.
     */
    private val notificationListener: (VpnStateSnapshot) -> Unit = { snapshot ->
        // A stopping service (disconnected, or an error that is not failing closed) shows nothing.
        if (snapshot.failClosed || snapshot.status != VpnStatus.DISCONNECTED && snapshot.status != VpnStatus.ERROR) {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFICATION_ID, notification(snapshot))
        }
    }

    // Control-thread state; the TUN is also replaced from the sing-box worker's openTun.
    @Volatile private var tun: ParcelFileDescriptor? = null
    /**
     * The engine is assigned before its start call runs, so a start that throws can still be
     * closed by stopEngine.
     */
    private var engine: Engine? = null
    /**
     * Volatile because the main thread cancels it in onStartCommand, onRevoke and onDestroy while
     * the control thread is probing.
     */
    @Volatile private var probe: ProbeCancellation? = null
    /**
     * schedule() cancels and replaces this, so at most one delayed retry or health check waits at
     * a time.
     */
    private var pending: ScheduledFuture<*>? = null
    /**
     * Measured in connect and passed to every full tunnel verification.
     */
    private var preVpnIp: String? = null
    private var connectedUri: String? = null
    private var connectedRemark = ""
    private var fastestId: String? = null
    /**
     * Used for stopSelf when the guard has no pending start of its own.
     */
    private var lastStartId = 0
    /**
     * Incremented for each route attempt; the worker and RouteVerificationPolicy receive it as the
     * attemptId.
     */
    private var attemptSequence = 0L
    /**
     * Where the next connect begins in the candidate list, so each retry cycle starts after the
     * routes already tried.
     */
    private var routeOffset = 0
    /**
     * Counts fail-closed failures since the last start or successful verification; it drives the
     * backoff delay and the retry limit.
     */
    private var recoveryAttempt = 0
    private var healthFailures = 0
    private var systemStarted = false
    /** Set while recovering a lost connection: traffic stays behind the guard TUN. */
    private var guarded = false
    /**
     * Set only when the underlying network is lost while an engine is running; onUnderlay ignores
     * a returning network unless it is set.
     */
    private var waitingForNetwork = false

    /**
     * Runs on a binder thread and only logs.
     */
    private val xrayEvents = object : IXrayWorkerEvents.Stub() {
        override fun protectFailure(attemptId: Long) = VpnStateRepository.appendLog("Xray: protect() failed ($attemptId)")
    }

    /**
     * These callbacks arrive on binder threads.
     */
    private val singBoxEvents = object : ISingBoxWorkerEvents.Stub() {
        override fun log(message: String) = VpnStateRepository.appendLog(message)
        override fun protectFailure(attemptId: Long) = VpnStateRepository.appendLog("sing-box: protect() failed ($attemptId)")
        // The recovery is moved onto the control thread and runs only if the reporting session
        // still belongs to the current engine, so a stop from a replaced engine is ignored.
        override fun serviceStop(session: Int) {
            control.execute { if (engine?.session == session) recover(getString(R.string.vpn_core_stopped)) }
        }
    }

    /** Answers the sing-box worker's TUN request from the SingBoxTunContract bundle. */
    private val singBoxPlatform = object : ISingBoxPlatform.Stub() {
        // Called by the sing-box worker on a binder thread, which is why establish is synchronized
        // and tun is volatile.
        override fun openTun(session: Int, options: Bundle): ParcelFileDescriptor {
            // A session that is cancelled or superseded gets an IllegalStateException instead of a
            // TUN.
            check(sessions.isActive(session)) { "Stale sing-box session" }
            // establish closes the previous TUN only after this one exists, so a guard TUN is
            // replaced without a gap.
            return establish { builder ->
                builder.setMtu(options.getInt(SingBoxTunContract.MTU))
                // Each prefix comes back as an (address, prefix length) pair.
                val v4 = SingBoxTunContract.prefixes(options, SingBoxTunContract.INET4_ADDRESS)
                val v6 = SingBoxTunContract.prefixes(options, SingBoxTunContract.INET6_ADDRESS)
                (v4 + v6).forEach { (address, prefix) -> builder.addAddress(ip(address), prefix) }
                // Without auto-route, only addresses, DNS and app filters are applied, and no
                // routes are added.
                if (options.getBoolean(SingBoxTunContract.AUTO_ROUTE)) {
                    routes(options, SingBoxTunContract.INET4_ROUTE, SingBoxTunContract.INET4_ROUTE_RANGE, "0.0.0.0", v4)
                        .forEach { (address, prefix) -> builder.addRoute(ip(address), prefix) }
                    routes(options, SingBoxTunContract.INET6_ROUTE, SingBoxTunContract.INET6_ROUTE_RANGE, "::", v6)
                        .forEach { (address, prefix) -> builder.addRoute(ip(address), prefix) }
                    // Builder.excludeRoute exists only from API 33. On older versions, the exclude
                    // prefixes are not applied.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        (SingBoxTunContract.prefixes(options, SingBoxTunContract.INET4_EXCLUDE) +
                            SingBoxTunContract.prefixes(options, SingBoxTunContract.INET6_EXCLUDE))
                            .forEach { (address, prefix) -> builder.excludeRoute(IpPrefix(ip(address), prefix)) }
                    }
                }
                // Sets the DNS servers, then the allowed apps, then the disallowed apps.
                SingBoxTunContract.strings(options, SingBoxTunContract.DNS).forEach { builder.addDnsServer(ip(it)) }
                SingBoxTunContract.strings(options, SingBoxTunContract.INCLUDE_PACKAGES).forEach(builder::addAllowedApplication)
                // disallow skips this app's own package and any package that is not installed.
                disallow(builder, SingBoxTunContract.strings(options, SingBoxTunContract.EXCLUDE_PACKAGES))
            }
        }

        /** The explicit routes, else the computed ranges, else the default route of a family with an address. */
        private fun routes(options: Bundle, key: String, rangeKey: String, any: String, addresses: List<Pair<String, Int>>) =
            SingBoxTunContract.prefixes(options, key).ifEmpty { SingBoxTunContract.prefixes(options, rangeKey) }
                .ifEmpty { if (addresses.isEmpty()) emptyList() else listOf(any to 0) }
    }

    /**
     * Creates the low-importance channel before any startForeground call posts to it.
     */
    override fun onCreate() {
        super.onCreate()
        settings = SettingsStore(this)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.notif_channel_name), NotificationManager.IMPORTANCE_LOW)
                .apply { description = getString(R.string.notif_channel_desc) }
        )
        VpnStateRepository.addListener(notificationListener)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The value is 0 when the intent is null or carries no id.
        val commandId = intent?.getLongExtra(EXTRA_COMMAND_ID, 0L) ?: 0L
        // A stop needs no foreground start or prepare check. It takes effect at once through the
        // counter and cancellations, and the teardown is queued.
        if (intent?.action == ACTION_STOP) {
            VpnStateRepository.acknowledge(commandId, VpnCommand.STOP)
            // Cancelled here, so a connect in progress on the control thread stops at its next step.
            stops.incrementAndGet()
            // Cancelling the session and the in-flight probe lets a long connect on the control
            // thread return, so the queued stopVpn can run.
            sessions.cancel()
            probe?.cancel()
            control.execute { stopVpn() }
            // START_NOT_STICKY keeps the system from restarting a service that was stopped on
            // purpose.
            return START_NOT_STICKY
        }
        // START, or the system's always-on start (the android.net.VpnService action, or a restart).
        val systemStart = intent?.action != ACTION_START
        // isAlwaysOn and isLockdownEnabled exist only from API 29. Below that, both are passed as
        // null.
        val mode = VpnSystemMode.fromAndroid(
            alwaysOn = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) isAlwaysOn else null,
            lockdown = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) isLockdownEnabled else null,
            systemStarted = systemStart,
        )
        // The mode is stored before the notification is built, so the notification text can pick
        // the lockdown or excluded-apps variant.
        VpnStateRepository.update { it.copy(systemMode = mode) }
        val notification = notification(VpnStateRepository.current())
        // The service goes foreground before anything else, with the system-exempted type on API
        // 34 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // prepare returns null only when VPN consent is already granted for this app.
        val accepted = VpnService.prepare(this) == null
        VpnStateRepository.acknowledge(commandId, VpnCommand.START, accepted)
        // Without consent, the error is published and the service stops. No control task is
        // queued.
        if (!accepted) {
            VpnStateRepository.transitionTo(VpnStatus.ERROR, getString(R.string.vpn_prepare_failed))
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf(startId)
            return START_NOT_STICKY
        }
        val fastest = intent?.getStringExtra(EXTRA_FASTEST_ID)
        // Snapshot of the stop count. If a STOP arrives before the task runs, the counts differ
        // and the start is dropped. For example, this start captures 3, a STOP raises it to 4, and
        // the task sees 4 and returns.
        val stopCount = stops.get()
        control.execute { if (stops.get() == stopCount) start(startId, fastest, systemStart) }
        // START_STICKY lets the system restart the service with a null intent. That restart counts
        // as systemStart, because its action is not ACTION_START.
        return START_STICKY
    }

    /**
     * The same teardown as a stop, but no command is acknowledged.
     */
    override fun onRevoke() {
        sessions.cancel()
        probe?.cancel()
        control.execute { stopVpn() }
    }

    /**
     * The session and probe are cancelled first so a running connect can return, and then the
     * queued teardown and watchdog close can run.
     */
    override fun onDestroy() {
        sessions.cancel()
        probe?.cancel()
        VpnStateRepository.removeListener(notificationListener)
        control.execute {
            teardown()
            watchdog.close()
        }
        // shutdown still runs the tasks already queued, including the teardown above, but accepts
        // no new ones.
        control.shutdown()
        super.onDestroy()
    }

    /**
     * Resets the per-start state, so a new start begins at the first candidate with no recovery
     * count.
     */
    private fun start(startId: Int, fastest: String?, systemStart: Boolean) {
        lastStartId = startId
        fastestId = fastest
        systemStarted = systemStart
        recoveryAttempt = 0
        routeOffset = 0
        guarded = false
        if (underlay == null) {
            // Network callbacks arrive on the main looper and are moved onto the control thread.
            underlay = UnderlayMonitor(
                getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager,
                Handler(Looper.getMainLooper()),
            ) { network -> control.execute { onUnderlay(network) } }
        }
        // A start while a guard start is pending joins its session instead of opening another.
        val session = guard.networkSession { stopEngine(); sessions.begin() }
        // Records the session with this startId, so fail can later stop the start that created it.
        guard.begin(session, startId)
        VpnStateRepository.transitionTo(VpnStatus.CONNECTING)
        connect(session)
    }

    /** Tries the route candidates in order until one connects and passes verification. */
    private fun connect(session: Int) {
        // Any waiting retry or health check is cancelled, because this connect replaces it.
        pending?.cancel(false)
        if (!sessions.isActive(session)) return
        // An unreadable library fails at once, not as a full cycle, because no route was tried.
        val data = try {
            LibraryRepository.get(this).load()
        } catch (_: IOException) {
            return fail(session, getString(R.string.vpn_profiles_unreadable), false)
        }
        // The pinned subscription narrows the installed routes. The pinned, last and fastest ids
        // are passed to RoutePlan to order them.
        val candidates = RoutePlan.candidates(
            RoutePlan.installed(data, settings.pinnedSubscriptionId),
            settings.pinnedServerId,
            settings.lastServerId,
            fastestId,
        )
        // With no candidates, the start fails without touching the network.
        if (candidates.isEmpty()) return fail(session, getString(R.string.vpn_no_routes), false)
        // The egress address before the tunnel is measured only while no TUN carries the traffic.
        if (tun == null && settings.networkDiagnosticsConsent) {
            preVpnIp = TunnelVerifier.probePublicIpTcp(cancellation = newProbe()).getOrNull()?.ip
        }
        // The start of the time budget for this pass over the candidates.
        val started = SystemClock.elapsedRealtime()
        var attempted = 0
        var lastError = getString(R.string.vpn_routes_failed)
        // The loop stops at the first route that connects, at the end of the list, after
        // MAX_ROUTE_ATTEMPTS, or once ROUTE_TIME_BUDGET_MS has passed.
        while (attempted < candidates.size) {
            if (!sessions.isActive(session)) return
            if (attempted >= VpnRecoveryPolicy.MAX_ROUTE_ATTEMPTS ||
                SystemClock.elapsedRealtime() - started > VpnRecoveryPolicy.ROUTE_TIME_BUDGET_MS
            ) {
                lastError = getString(R.string.vpn_route_budget_exhausted)
                break
            }
            // The list is read with wrap-around from routeOffset. With 5 candidates and offset 3,
            // the order is 3, 4, 0, 1, 2.
            val uri = candidates[(routeOffset + attempted) % candidates.size]
            // A null from tryRoute means connected or cancelled, and ends connect without a
            // failure.
            attempted++
            lastError = tryRoute(session, uri) ?: return
        }
        // True when this pass reached the end of the list. With offset 3, 2 attempts and 5
        // candidates, 3 + 2 >= 5 is true; with offset 0 and 2 attempts, it is false.
        val fullCycle = routeOffset + attempted >= candidates.size
        routeOffset = VpnRecoveryPolicy.nextRouteOffset(routeOffset, attempted, candidates.size)
        fail(session, lastError, fullCycle)
    }

    /** Starts one route's engine and verifies it; null when it connected, else the reason it failed. */
    private fun tryRoute(session: Int, uri: String): String? {
        // A URI that does not parse counts as one failed attempt, and the loop moves on.
        val server = ProtocolUriParser.parse(uri) ?: return getString(R.string.vpn_route_failed)
        val attemptId = ++attemptSequence
        VpnStateRepository.update { it.copy(serverRemark = server.remark) }
        VpnStateRepository.appendLog("CONNECTING: ${server.protocol} ${server.remark}")
        // Each start helper assigns engine before its native call, so stopEngine here closes a
        // half-started worker.
        val started = try {
            if (server.protocol in SING_BOX_PROTOCOLS) startSingBox(session, server, attemptId) else startXray(session, server, attemptId)
        } catch (error: Exception) {
            stopEngine()
            return routeError(error)
        }
        engine = started
        // If the session was cancelled while starting, the loop ends, and the engine is left for a
        // later stopEngine to close.
        if (!sessions.isActive(session)) return null
        return verify(session, started, uri, server.remark)
    }

    private fun startXray(session: Int, server: ServerConfig, attemptId: Long): Engine {
        // The TUN is built here with fixed addresses, default routes and a DNS address inside the
        // tunnel, and is then handed to the Xray worker.
        val tunnel = establish { builder ->
            defaultRoutes(builder.setMtu(XrayConfigBuilder.DEFAULT_TUN_MTU)).addDnsServer(ip("172.19.0.2"))
            disallow(builder, settings.vpnExcludedApps)
        }
        // A lost worker is reported on the control thread, where onLost compares it with the
        // current engine.
        val connection = XrayConnection(this, attemptId) { lost -> control.execute { onLost(lost) } }
        val started = Engine(connection, session, false, attemptId, connection::statistics, connection::close)
        engine = started
        // Runs through the watchdog, so a hung native start triggers its kill-and-release
        // callback.
        watchdog.call(connection) { connection.start(tunnel, server.rawUri, settings.bypassRussianServices, xrayEvents) }
        return started
    }

    private fun startSingBox(session: Int, server: ServerConfig, attemptId: Long): Engine {
        // No TUN is built here. The worker asks for one through singBoxPlatform.openTun, passing
        // this session.
        val config = SingBoxConfigBuilder.buildConfig(server, routingPolicy = RoutingPolicy(settings.bypassRussianServices))
        val connection = SingBoxConnection(this, attemptId) { lost -> control.execute { onLost(lost) } }
        val started = Engine(connection, session, true, attemptId, connection::statistics, connection::close)
        engine = started
        watchdog.call(connection) {
            connection.start(session, config, singBoxPlatform, singBoxEvents, settings.vpnExcludedApps.toTypedArray())
        }
        return started
    }

    /**
     * With network-diagnostics consent the tunnel is probed and must pass RouteVerificationPolicy;
     * without it only the local protect() check runs and the route is published as
     * local-verification-only.
     */
    private fun verify(session: Int, target: Engine, uri: String, remark: String): String? {
        VpnStateRepository.transitionTo(VpnStatus.VERIFYING)
        VpnStateRepository.update { it.copy(serverRemark = remark) }
        val consent = settings.networkDiagnosticsConsent
        val report = try {
            // Each call reads fresh worker statistics through the watchdog, so the verifier can
            // sample protect() counts more than once.
            val snapshot = { ProtectSnapshot.fromLongArray(watchdog.call(target.target) { target.statistics() }) }
            if (consent) {
                TunnelVerifier.runFullTunnelVerification(preVpnIp, snapshot, newProbe(), VpnStateRepository::appendLog)
            } else {
                // Without consent, nothing leaves the device. Only the current protect()
                // statistics are checked.
                VerificationReport.localOnly(snapshot())
            }
        } catch (error: Exception) {
            stopEngine()
            return routeError(error)
        }
        // Cancelled during verification: the attempt is abandoned without publishing anything.
        if (!sessions.isActive(session)) return null
        val accepted = if (consent) RouteVerificationPolicy.accept(report, target.attemptId)
        else RouteVerificationPolicy.acceptLocalOnly(report, target.attemptId)
        // When any protect() call failed, that message is used instead of the verifier's failure
        // reason.
        if (!accepted) {
            stopEngine()
            return if (report.protectFailedCount > 0) getString(R.string.vpn_protect_failed)
            else "${getString(R.string.vpn_route_failed)} ${report.failureReason ?: report.outcome}"
        }
        // Saved as lastServerId, so the next RoutePlan.candidates call receives this route as the
        // last server.
        val profileId = RoutePlan.profileId(uri)
        settings.lastServerId = profileId
        connectedUri = uri
        connectedRemark = remark
        // With consent the route is CONNECTED; without consent it is DEGRADED with the
        // consent-required message. connectedAtElapsedMs keeps an earlier value, so a
        // re-verification after a network change does not reset the connected time.
        VpnStateRepository.update {
            it.copy(
                status = if (consent) VpnStatus.CONNECTED else VpnStatus.DEGRADED,
                serverRemark = remark,
                serverProfileId = profileId,
                localVerificationOnly = !consent,
                errorMessage = if (consent) null else getString(R.string.vpn_consent_required),
                failClosed = false,
                protectedSocketsCount = report.protectedSocketsCount,
                protectFailedCount = report.protectFailedCount,
                connectedAtElapsedMs = it.connectedAtElapsedMs ?: SystemClock.elapsedRealtime(),
            )
        }
        // A successful verification resets recovery, clears the guarded flag and starts the health
        // loop.
        guard.complete(session)
        recoveryAttempt = 0
        guarded = false
        healthFailures = 0
        schedule(VpnRecoveryPolicy.HEALTH_INTERVAL_MS) { checkHealth(session) }
        return null
    }

    /** The health loop: a failing check is retried sooner, and repeated failures reconnect. */
    private fun checkHealth(session: Int) {
        val current = engine ?: return
        if (!sessions.isActive(session)) return
        // Any exception during the check counts as unhealthy.
        val healthy = runCatching {
            val snapshot = { ProtectSnapshot.fromLongArray(watchdog.call(current.target) { current.statistics() }) }
            if (settings.networkDiagnosticsConsent) {
                RouteVerificationPolicy.accept(
                    TunnelVerifier.runFullTunnelVerification(preVpnIp, snapshot, newProbe(), VpnStateRepository::appendLog),
                    current.attemptId,
                )
            } else {
                RouteVerificationPolicy.acceptLocalOnly(VerificationReport.localOnly(snapshot()), current.attemptId)
            }
        }.getOrDefault(false)
        // Verification can take a while, so the session is checked again before acting on the
        // result.
        if (!sessions.isActive(session)) return
        healthFailures = if (healthy) 0 else healthFailures + 1
        // Once VpnRecoveryPolicy judges the failure count high enough, the engine is replaced
        // through recover, not just marked degraded.
        if (VpnRecoveryPolicy.shouldReconnectAfterHealthFailures(healthFailures)) {
            return recover(getString(R.string.vpn_health_rechecking))
        }
        // A single failure only marks the route DEGRADED, and the next check comes at
        // healthRetryDelayMs.
        if (!healthy) {
            VpnStateRepository.update {
                it.copy(status = VpnStatus.DEGRADED, errorMessage = getString(R.string.vpn_health_rechecking))
            }
        } else if (VpnStateRepository.current().errorMessage == getString(R.string.vpn_health_rechecking)) {
            // Only the degraded state set by this loop is cleared, recognised by its message, so
            // other errors stay in place.
            VpnStateRepository.update { it.copy(status = VpnStatus.CONNECTED, errorMessage = null) }
        }
        // The delay depends on the current failure count, and a healthy check resets that count to
        // 0.
        schedule(VpnRecoveryPolicy.healthRetryDelayMs(healthFailures)) { checkHealth(session) }
    }

    /** A route that could not connect: fail-closed starts keep the guard TUN and retry with backoff. */
    private fun fail(session: Int, message: String, fullCycle: Boolean) {
        // A failure from a session that is no longer active is ignored.
        if (!sessions.isActive(session)) return
        stopEngine()
        // In fail-closed mode, traffic stays blocked by the guard TUN. If the guard cannot be
        // built, establishGuard has already published its own error.
        if (failClosed()) {
            recoveryAttempt++
            if (!establishGuard()) return
            VpnStateRepository.transitionTo(VpnStatus.ERROR, message, failClosed = true)
            // Past the automatic retry limit, the ERROR state stays with the guard up, and no
            // connect is scheduled.
            if (VpnRecoveryPolicy.shouldRetryAutomatically(recoveryAttempt)) {
                schedule(VpnRecoveryPolicy.guardedRetryDelayMs(recoveryAttempt, fullCycle)) { connect(session) }
            }
            return
        }
        // Not fail-closed: the TUN is closed so traffic leaves it, and the service stops.
        closeTun()
        VpnStateRepository.transitionTo(VpnStatus.ERROR, message)
        sessions.cancel()
        // The guard's pending start, if any, supplies the startId. stopSelf(startId) does nothing
        // if a newer start has arrived since.
        val startId = guard.complete(session)?.startId ?: lastStartId
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf(startId)
    }

    /** The engine was lost or stopped failing health checks: reconnect behind the guard TUN. */
    private fun recover(reason: String) {
        VpnStateRepository.appendLog("RECOVERING: $reason")
        stopEngine()
        // Setting guarded makes failClosed() true, so failures during recovery keep the guard TUN.
        guarded = true
        // Joins a pending guard session if there is one, else begins a new session, which makes
        // the old engine's session inactive.
        val session = guard.networkSession(sessions::begin)
        guard.begin(session, lastStartId)
        // If the guard TUN fails, recovery ends in the error state established by establishGuard.
        if (!establishGuard()) return
        VpnStateRepository.transitionTo(VpnStatus.CONNECTING, reason, failClosed = true)
        connect(session)
    }

    private fun onLost(lost: NativeWorkerTarget) {
        // The identity check ignores late loss reports from an engine that has already been
        // replaced.
        if (engine?.target === lost) recover(getString(R.string.vpn_core_stopped))
    }

    /**
     * The underlying network went away: the TUN stays up (fail-closed) while waiting. When it is
     * back, a reusable engine is only re-verified, any other route reconnects.
     */
    private fun onUnderlay(network: Network?) {
        // null clears the explicit underlying network, and VpnService then follows the system
        // default network.
        setUnderlyingNetworks(network?.let { arrayOf(it) })
        val current = engine
        // The network is lost. The TUN and engine stay up, and the pending health check is dropped
        // until the network returns.
        if (network == null) {
            if (current == null || !sessions.isActive(current.session)) return
            pending?.cancel(false)
            waitingForNetwork = true
            guard.begin(current.session, lastStartId)
            VpnStateRepository.transitionTo(VpnStatus.WAITING_FOR_NETWORK, failClosed = true)
            return
        }
        // A network that returns without an earlier loss needs no action.
        if (!waitingForNetwork) return
        waitingForNetwork = false
        val session = guard.networkSession(sessions::begin)
        val uri = connectedUri
        // A reusable engine is re-verified on the new session. verify returns null on success or
        // when the session was cancelled, and anything else falls through to recover.
        if (current != null && uri != null && EngineReusePolicy.canReuse(current.isSingBox, current.session, session) &&
            verify(session, current, uri, connectedRemark) == null
        ) return
        recover(getString(R.string.vpn_route_failed))
    }

    /**
     * guard.cancel drops any pending guard start before teardown, so nothing resumes it.
     */
    private fun stopVpn() {
        guard.cancel()
        teardown()
        VpnStateRepository.transitionTo(VpnStatus.DISCONNECTED)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Shared by stopVpn and onDestroy. It cancels the scheduled work, closes the engine and TUN,
     * and releases the network monitor.
     */
    private fun teardown() {
        pending?.cancel(false)
        stopEngine()
        closeTun()
        underlay?.close()
        underlay = null
        waitingForNetwork = false
    }

    private fun stopEngine() {
        // engine is cleared before closing, so loss callbacks from this worker no longer match it.
        // A close that throws or times out is swallowed.
        val current = engine ?: return
        engine = null
        runCatching { watchdog.call(current.target) { current.close() } }
    }

    /**
     * For example, a system start or a recovery keeps the guard on failure, while a user START
     * that never connected does not.
     */
    private fun failClosed(): Boolean = guarded || systemStarted

    /** The fail-closed guard: a TUN with the default routes and no engine behind it. */
    private fun establishGuard(): Boolean = try {
        // May throw, which takes the same path as a failed establish.
        VpnFaultHooks.before(VpnFaultHooks.GUARD_ESTABLISH)
        establish { builder -> defaultRoutes(builder) }
        true
    } catch (error: Exception) {
        VpnStateRepository.appendLog("ERROR: guard TUN: ${error.javaClass.simpleName}")
        closeTun()
        VpnStateRepository.transitionTo(VpnStatus.ERROR, getString(R.string.vpn_guard_failed))
        false
    }

    /** Establishes a TUN and makes it the service's only one: the previous TUN is closed after it. */
    @Synchronized
    private fun establish(configure: (Builder) -> Unit): ParcelFileDescriptor {
        // The session name is the app name, shown in the system VPN settings.
        val builder = Builder().setSession(getString(R.string.app_name))
        configure(builder)
        // Builder.establish returns null when the app is not prepared; that case is turned into an
        // exception for callers.
        val established = builder.establish() ?: throw IllegalStateException(getString(R.string.vpn_prepare_failed))
        val previous = tun
        tun = established
        // The old TUN is closed only after the new one is in place, so traffic never falls outside
        // a tunnel during the swap.
        previous?.let { runCatching { it.close() } }
        return established
    }

    @Synchronized
    private fun closeTun() {
        // Clearing the field first means a concurrent establish does not close the TUN again.
        val current = tun ?: return
        tun = null
        runCatching { current.close() }
    }

    /** The TUN addresses SingBoxConfigBuilder gives its tun inbound, with every route through them. */
    private fun defaultRoutes(builder: Builder): Builder =
        builder.addAddress(ip("172.19.0.1"), 30).addAddress(ip("fdfe:dcba:9876::1"), 126)
            .addRoute(ip("0.0.0.0"), 0).addRoute(ip("::"), 0)

    private fun ip(address: String): InetAddress = InetAddress.getByName(address)

    private fun disallow(builder: Builder, packages: Collection<String>) {
        // This app's own package is never excluded.
        packages.filter { it != packageName }.forEach { name ->
            try {
                builder.addDisallowedApplication(name)
            } catch (_: PackageManager.NameNotFoundException) {
                // An uninstalled package has no traffic to exclude.
            }
        }
    }

    /**
     * The probe is stored so that a STOP, revoke or destroy can cancel the latest one from another
     * thread.
     */
    private fun newProbe(): ProbeCancellation = ProbeCancellation().also { probe = it }

    private fun schedule(delayMs: Long, block: () -> Unit) {
        // Cancels without interrupting. A check already running finishes, and only the queued one
        // is replaced.
        pending?.cancel(false)
        pending = control.schedule(Runnable { block() }, delayMs, TimeUnit.MILLISECONDS)
    }

    /** The engine's own message (the deepest cause's), readable for the error state. */
    private fun routeError(error: Throwable): String {
        VpnStateRepository.appendLog("ERROR: ${error.javaClass.simpleName}: ${error.message}")
        // A watchdog timeout gets its own message, not the engine's text.
        if (error is NativeCoreTimeoutException) return getString(R.string.vpn_native_timeout)
        // The message of the deepest cause that has one. For example, Exception("start failed")
        // caused by IOException("connection refused") gives "connection refused".
        val detail = generateSequence(error) { it.cause }.mapNotNull { it.message }.lastOrNull()
        return if (detail == null) getString(R.string.vpn_route_failed) else "${getString(R.string.vpn_route_failed)} $detail"
    }

    private fun notification(snapshot: VpnStateSnapshot): Notification {
        // Fail-closed takes precedence over status. When apps are excluded outside lockdown, the
        // notification says so, because those apps still bypass the block.
        val text = when {
            snapshot.failClosed -> if (settings.vpnExcludedApps.isNotEmpty() && snapshot.systemMode != VpnSystemMode.LOCKDOWN)
                R.string.notif_blocked_excluded else R.string.notif_blocked
            snapshot.status == VpnStatus.CONNECTED -> R.string.notif_connected
            snapshot.status == VpnStatus.VERIFYING -> R.string.notif_verifying
            snapshot.status == VpnStatus.DEGRADED && snapshot.localVerificationOnly -> R.string.notif_local_verification
            snapshot.status == VpnStatus.DEGRADED -> R.string.notif_degraded
            snapshot.status == VpnStatus.WAITING_FOR_NETWORK -> R.string.status_waiting_network
            snapshot.status == VpnStatus.ERROR -> R.string.status_error
            else -> R.string.status_connecting
        }
        // Immutable intents, with the extras replaced on each repost.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // Request code 1 keeps the stop intent apart from the launch intent, which uses request
        // code 0.
        val stop = PendingIntent.getService(this, 1, Intent(this, TelvonoVpnService::class.java).setAction(ACTION_STOP), flags)
        // null when the app has no launcher activity, and the notification then has no tap action.
        val open = packageManager.getLaunchIntentForPackage(packageName)?.let { PendingIntent.getActivity(this, 0, it, flags) }
        // The lockscreen version shows only the title and a fixed text, with no server remark.
        val public = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_telvono)
            .setContentTitle(getString(R.string.notif_title))
            .setContentText(getString(R.string.notif_lockscreen))
            .build()
        // Ongoing and alerting only once, so status reposts update the notification silently.
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_telvono)
            .setContentTitle(snapshot.serverRemark ?: getString(R.string.notif_title))
            .setContentText(getString(text))
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(public)
            .addAction(Notification.Action.Builder(null, getString(R.string.notif_stop), stop).build())
            .build()
    }
}
