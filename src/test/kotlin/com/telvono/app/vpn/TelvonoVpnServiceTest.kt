/*
 * Integration tests for TelvonoVpnService under Robolectric. Both worker services are created
 * in-process and bound by intent. The VPN service is driven by calling onStartCommand with the
 * intents the app queued. Each test reads the outcome through a MainViewModel's uiState and
 * VpnStateRepository. Servers are imported as hysteria2 or VLESS links on loopback, and a connect
 * ends in DEGRADED with local verification only unless consent is given and probe endpoints
 * answer. After each test a STOP intent is delivered and the test waits for DISCONNECTED before
 * the service is destroyed.
 */
package com.telvono.app.vpn

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import com.telvono.app.MainViewModel
import com.telvono.app.R
import com.telvono.app.SettingsStore
import com.telvono.app.StoredLibrary
import com.telvono.app.host.ShadowVpnServiceBuilder
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class TelvonoVpnServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val hy2 = "hysteria2://secret@127.0.0.1:8443?sni=hy.test#Hy%20Node"
    private val vless = "vless://0b4f8a0e-5a7e-4f7c-9d4e-2f1a3b5c6d7e@127.0.0.1:8444?security=tls&sni=vl.test&type=tcp#Vless%20Node"
    private val plainVless = "vless://0b4f8a0e-5a7e-4f7c-9d4e-2f1a3b5c6d7e@127.0.0.1:8445?security=none&type=tcp#Plain"
    private lateinit var controller: ServiceController<TelvonoVpnService>
    /**
     * Each delivery gets the next start id, as the system numbers repeated starts.
     */
    private var startId = 0
    /**
     * The lambda writes nothing, so each test starts with no stored servers and imports its own.
     */
    @get:Rule val library = StoredLibrary { _, _ -> }

    @Before
    fun host() {
        // The user has granted the VPN; the workers bind as the system would bind them.
        ShadowVpnService.setPrepareResult(null)
        // Each worker is created here and its binder registered for the explicit intent, so the
        // VPN service's binds reach these instances.
        for (type in listOf(XrayWorkerService::class.java, SingBoxWorkerService::class.java)) {
            val binder = Robolectric.buildService(type).create().get().onBind(Intent())
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(app, type), ComponentName(app, type), binder)
        }
        // Only created: the tests deliver every start themselves through send, and stop destroys
        // it.
        controller = Robolectric.buildService(TelvonoVpnService::class.java).create()
    }

    @After
    fun stop() {
        // STOP goes first so whatever a test left running is torn down before destroy; clearing
        // the property keeps one test's probe endpoints out of the next.
        send(Intent(app, TelvonoVpnService::class.java).setAction(TelvonoVpnService.ACTION_STOP))
        until { VpnStateRepository.current().status == VpnStatus.DISCONNECTED }
        controller.destroy()
        System.clearProperty("telvono.probe.endpoints")
    }

    private fun until(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        // Idles the main looper so posted callbacks run, sleeps 10 ms so worker threads progress,
        // and fails with the current repository state after 20 s.
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out at ${VpnStateRepository.current()}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun model(vararg uris: String) = MainViewModel(app).also { vm ->
        vm.importText(uris.joinToString("\n"))
        // Import is asynchronous, so this waits until exactly as many servers are listed as links
        // were given.
        until { vm.uiState.servers.size == uris.size }
    }

    /** Delivers the intent, by default the next one the app started this service with (binds to workers are skipped). */
    private fun send(intent: Intent = generateSequence { shadowOf(app).nextStartedService }
        .first { it.component?.className == TelvonoVpnService::class.java.name }) {
        controller.get().onStartCommand(intent, 0, ++startId)
    }

    private fun connect(vm: MainViewModel, reached: (MainViewModel.UiState) -> Boolean): Long {
        val id = vm.nextVpnCommandId()
        // connect only queues the start, which send then delivers; the returned id lets callers
        // match vpnCommandAck.
        assertTrue(vm.connect(id))
        send()
        until { reached(vm.uiState) }
        return id
    }

    /**
     * The state a connect reaches without diagnostics consent: DEGRADED with only local
     * verification.
     */
    private val localOnly = { state: MainViewModel.UiState -> state.vpnStatus == VpnStatus.DEGRADED && state.localVerificationOnly }

    @Test
    fun connectsThroughSingBoxAndPublishesLocalVerificationWithoutConsent() {
        val vm = model(hy2)
        val id = connect(vm, localOnly)
        assertEquals("Hy Node", vm.uiState.connectedServerRemark)
        // Without consent the error says consent is needed. The server is saved under
        // RoutePlan.profileId of its link, and START is acknowledged as successful with the
        // connect's id.
        assertEquals(app.getString(R.string.vpn_consent_required), vm.uiState.vpnError)
        assertEquals(RoutePlan.profileId(hy2), SettingsStore(app).lastServerId)
        assertEquals(VpnCommandAck(id, VpnCommand.START, true), vm.uiState.vpnCommandAck)
    }

    @Test
    fun verifiesTheXrayRouteAgainstLocalProbesWithConsent() {
        val egress = ArrayDeque(listOf("198.51.100.7", "203.0.113.9"))
        // Port 0 picks a free port, which is read back into the probe endpoints.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val body = (egress.removeFirstOrNull() ?: "203.0.113.9").toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        val dns = DatagramSocket(0, InetAddress.getByName("127.0.0.1"))
        thread(isDaemon = true) {
            val buffer = ByteArray(512)
            // Runs until the socket is closed. runCatching swallows the exception that receive
            // throws on close, and the loop condition then ends the thread.
            while (!dns.isClosed) runCatching {
                val query = DatagramPacket(buffer, buffer.size).also(dns::receive)
                // The query echoed with QR/RA set and one A record pointing at the question's name.
                val answer = buffer.copyOf(query.length) + byteArrayOf(-64, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, -64, 0, 2, 1)
                answer[2] = -127; answer[3] = -128; answer[7] = 1
                dns.send(DatagramPacket(answer, answer.size, query.socketAddress))
            }
        }
        // One HTTP URL and one host:port for DNS, separated by a space; stop clears the property
        // again.
        System.setProperty("telvono.probe.endpoints", "http://127.0.0.1:${http.address.port}/ 127.0.0.1:${dns.localPort}")
        try {
            val vm = model(vless)
            vm.setNetworkDiagnosticsConsent(true)
            // Installed first, because excluding an app looks it up in the package manager when
            // the interface is built.
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "org.example.bank" })
            vm.setAppExcluded("org.example.bank", true)
            connect(vm) { it.vpnStatus == VpnStatus.CONNECTED }
            // The builder recorded the excluded package for the interface it established.
            assertEquals(listOf("org.example.bank"), ShadowVpnServiceBuilder.establishedDisallowed)
            assertEquals("Vless Node", vm.uiState.connectedServerRemark)
            assertTrue(egress.isEmpty())
            // The log line shows the connection used the local DNS responder.
            assertTrue(VpnStateRepository.current().logs.any { "UDP DNS probe" in it })
        } finally {
            http.stop(0)
            dns.close()
        }
    }

    @Test
    fun disconnectStopsTheWorkerAndCancelsAConnectInProgress() {
        val vm = model(vless)
        connect(vm, localOnly)
        val stopId = vm.nextVpnCommandId()
        assertTrue(vm.disconnect(stopId))
        send()
        until { vm.uiState.vpnStatus == VpnStatus.DISCONNECTED }
        assertEquals(stopId, vm.uiState.vpnCommandAck?.id)
        // No bound service connections remain, so the worker was unbound on disconnect.
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())

        assertTrue(vm.connect(vm.nextVpnCommandId()))
        send()
        assertTrue(vm.disconnect(vm.nextVpnCommandId()))
        send()
        // The second connect is cancelled before it gets anywhere. Idling 50 times with 20 ms
        // sleeps, about 1 s, gives a late connect the chance to change the state, which must stay
        // DISCONNECTED.
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertEquals(VpnStatus.DISCONNECTED, vm.uiState.vpnStatus)
    }

    @Test
    fun aRouteWhoseEngineRefusesItsConfigEndsInErrorOrMovesOn() {
        val vm = model(plainVless, hy2)
        vm.selectServer(plainVless)
        // The selected plain VLESS link has security=none, so its engine refuses the config and
        // the connect ends in ERROR.
        connect(vm) { it.vpnStatus == VpnStatus.ERROR }
        // The error ends with the refusal of unencrypted VLESS.
        assertTrue(vm.uiState.vpnError, vm.uiState.vpnError!!.endsWith("VLESS без TLS/Reality и с encryption=none запрещён: трафик не зашифрован"))
        // With no server selected, the failing route no longer ends the connect; it finishes on
        // the hysteria2 server, as the remark shows.
        vm.selectServer(null)
        connect(vm, localOnly)
        assertEquals("Hy Node", vm.uiState.connectedServerRemark)
    }

    @Test
    fun waitsBehindTheTunWhileTheNetworkIsGoneAndReconnectsWhenItIsBack() {
        val vm = model(vless)
        connect(vm, localOnly)
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java)!!)
        // Picks the network callback registered by UnderlayMonitor; the prefix match also covers
        // its nested or anonymous classes.
        val callback = connectivity.networkCallbacks.single { it.javaClass.name.startsWith(UnderlayMonitor::class.java.name) }
        val network = ShadowNetwork.newInstance(7)
        callback.onAvailable(network)
        callback.onLost(network)
        // Losing the only known network leaves the VPN WAITING_FOR_NETWORK with fail-closed set.
        // Once the network is back, the connection returns to local verification with fail-closed
        // cleared.
        until { vm.uiState.vpnStatus == VpnStatus.WAITING_FOR_NETWORK && vm.uiState.vpnFailClosed }
        callback.onAvailable(network)
        until { localOnly(vm.uiState) && !vm.uiState.vpnFailClosed }
        assertEquals("Vless Node", vm.uiState.connectedServerRemark)
    }

    @Test
    fun alwaysOnStartShowsTheOngoingNotificationWhoseActionStops() {
        val vm = model(hy2)
        // Started the way the system starts an always-on VPN: the VpnService action and no command
        // from the app. The only stored server is hysteria2.
        send(Intent(VpnService.SERVICE_INTERFACE).setComponent(ComponentName(app, TelvonoVpnService::class.java)))
        until { localOnly(vm.uiState) }
        val manager = app.getSystemService(NotificationManager::class.java)!!
        val notifications = shadowOf(manager)
        // The ongoing notification, id 1, is updated after the state changes, so this waits for
        // its text to match local verification.
        until { notifications.getNotification(1)?.extras?.getString("android.text") == app.getString(R.string.notif_local_verification) }
        val notification = notifications.getNotification(1)
        assertEquals(app.getString(R.string.notif_channel_name), manager.getNotificationChannel("vpn").name)
        assertEquals(R.drawable.ic_stat_telvono, notification.smallIcon.resId)
        val stop = notification.actions.single()
        assertEquals(app.getString(R.string.notif_stop), stop.title)
        // The stop action's PendingIntent is unwrapped, and its intent is delivered to the service
        // directly.
        send(shadowOf(stop.actionIntent).savedIntent)
        until { vm.uiState.vpnStatus == VpnStatus.DISCONNECTED }
    }

    @Test
    fun manifestDeclaresTheVpnServiceAndOneProcessPerWorker() {
        val packages = app.packageManager
        val vpn = packages.resolveService(Intent(VpnService.SERVICE_INTERFACE).setPackage(app.packageName), 0)!!.serviceInfo
        assertEquals(TelvonoVpnService::class.java.name, vpn.name)
        // The VPN service must require BIND_VPN_SERVICE and declare the system-exempted foreground
        // service type.
        assertEquals(android.Manifest.permission.BIND_VPN_SERVICE, vpn.permission)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED, vpn.foregroundServiceType)
        val processes = listOf(XrayWorkerService::class.java, SingBoxWorkerService::class.java)
            .map { packages.getServiceInfo(ComponentName(app, it), 0) }
            .onEach { assertTrue(!it.exported) }
            .map { it.processName }
        // The two worker process names and the package name, which is the default process name,
        // must be three distinct names. A worker in the main process, or both workers in one
        // process, would leave fewer.
        assertEquals(3, (processes + app.packageName).toSet().size)
    }
}
