package com.telvono.app

import android.app.Application
import android.app.job.JobScheduler
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.telvono.app.MainViewModel.ImportStatus
import com.telvono.app.background.SubscriptionUpdateScheduler
import com.telvono.app.core.SubscriptionImporter
import com.telvono.app.core.model.ImportFailure
import com.telvono.app.core.net.SubscriptionNetwork
import com.telvono.app.core.storage.AndroidProfileCipher
import com.telvono.app.core.storage.LibraryRepository
import com.telvono.app.core.storage.ServerStore
import com.telvono.app.vpn.RoutePlan
import com.telvono.app.vpn.VpnStateRepository
import com.telvono.app.vpn.VpnStatus
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI
import java.security.KeyStore
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode

/** Each job through MainViewModel as the app creates it, on a real repository and settings. */
@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val owner = ViewModelStore()
    private val systemProxies = ProxySelector.getDefault()
    private val storeFile get() = File(app.filesDir, "telvono-store.json")
    private val now = System.currentTimeMillis()

    // Each test starts from its own files directory and an empty library.
    @get:Rule val library = StoredLibrary { _, _ -> }

    @After
    fun clear() {
        owner.clear()
        ProxySelector.setDefault(systemProxies)
    }

    private fun model(): MainViewModel =
        ViewModelProvider(owner, ViewModelProvider.AndroidViewModelFactory(app))[MainViewModel::class.java]

    private fun store(manual: List<String> = emptyList(), subscriptions: Map<String, List<String>> = emptyMap(), updatedAt: Long = now) {
        val store = ServerStore(storeFile, AndroidProfileCipher())
        if (manual.isNotEmpty()) store.merge(manual, null, "", updatedAt)
        subscriptions.forEach { (url, uris) -> store.merge(uris, url, url, updatedAt) }
    }

    private fun settle(timeoutMs: Long = 20_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(10)
        }
    }

    private fun MainViewModel.status(id: Long) = uiState.importOperations[id]?.status

    private fun proxies(onSelect: (URI) -> Unit) = ProxySelector.setDefault(object : ProxySelector() {
        override fun select(uri: URI): List<Proxy> = listOf(Proxy.NO_PROXY).also { onSelect(uri) }
        override fun connectFailed(uri: URI?, address: SocketAddress?, failure: IOException?) = Unit
    })

    @Test
    fun pastedLinksListsXrayJsonAndWireGuardAreStoredEncryptedAsManualServers() {
        val model = model()
        settle { model.uiState.libraryLoaded }
        val list = Base64.getEncoder().encodeToString("$TROJAN\n$SS\n$HY2\n$TUIC\n$VMESS".toByteArray())
        val ids = listOf(VLESS, list, XRAY_JSON, WIREGUARD).map(model::importText)
        val empty = model.importText("  ")
        val unsupported = model.importText("just some words")
        settle { (ids + empty + unsupported).none { model.status(it) == ImportStatus.RUNNING } }

        ids.forEach { assertEquals(ImportStatus.SUCCEEDED, model.status(it)) }
        assertEquals(app.getString(R.string.imported_servers, 5), model.uiState.importOperations.getValue(ids[1]).message)
        assertEquals(app.getString(R.string.import_empty, 0), model.uiState.importOperations.getValue(empty).message)
        assertEquals(app.getString(R.string.import_unsupported, 0), model.uiState.importOperations.getValue(unsupported).message)
        settle { model.uiState.servers.size == 8 }
        assertEquals(
            setOf("vless", "trojan", "ss", "hysteria2", "tuic", "vmess", "wireguard"),
            model.uiState.servers.map { it.protocol }.toSet(),
        )
        assertTrue(model.uiState.manualUris.containsAll(listOf(VLESS, TROJAN, VMESS)))
        assertEquals(51820, model.uiState.servers.single { it.protocol == "wireguard" }.port)
        // Written encrypted, read back whole.
        assertFalse(String(storeFile.readBytes(), Charsets.ISO_8859_1).contains("vless"))
        assertEquals(model.uiState.manualUris, ServerStore(storeFile, AndroidProfileCipher()).load().manualUris.toSet())
    }

    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's HTTPS server runs on the JDK's own TLS
    fun subscriptionFromALocalHttpsServerIsStoredWhileTheAppRefusesLoopback() {
        val keys = KeyStore.getInstance("PKCS12").apply {
            MainViewModelTest::class.java.getResourceAsStream("/loopback-tls.p12").use { load(it, PASSWORD) }
        }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
            init(KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null); setCertificateEntry("loopback", keys.getCertificate("loopback")) })
        }.trustManagers.single() as X509TrustManager
        val tls = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD) }.keyManagers, arrayOf(trust), null)
        }
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/sub") { exchange ->
                val body = Base64.getEncoder().encode("$VLESS\n$TROJAN".toByteArray())
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            createContext("/full") { exchange ->
                exchange.responseHeaders.add("X-Hwid-Limit", "true")
                exchange.sendResponseHeaders(200, -1)
                exchange.close()
            }
            start()
        }
        try {
            val base = "https://127.0.0.1:${server.address.port}"
            val network = SubscriptionNetwork(
                allowAddress = { true },
                client = OkHttpClient.Builder().sslSocketFactory(tls.socketFactory, trust).build(),
            )
            val fetched = SubscriptionImporter.importUrl("$base/sub", network = network)
            check(fetched is SubscriptionImporter.ImportResult.Servers) { fetched }
            assertEquals(SubscriptionImporter.ImportResult.Error(ImportFailure.DEVICE_LIMIT), SubscriptionImporter.importUrl("$base/full", network = network))

            val model = model()
            settle { model.uiState.libraryLoaded }
            val repository = LibraryRepository.get(app)
            repository.merge(fetched.servers.map { it.rawUri }, "$base/sub", "local", now, null, repository.currentEpoch())
            settle { model.uiState.subscriptions.singleOrNull()?.serverUris == listOf(VLESS, TROJAN) }

            val refused = app.getString(R.string.import_invalid_url, 0)
            model.refreshSubscription("$base/sub")
            val imported = model.importText("$base/sub")
            settle { model.status(imported) == ImportStatus.FAILED && model.uiState.refreshOperations["$base/sub"]?.status == ImportStatus.FAILED }
            assertEquals(refused, model.uiState.importOperations.getValue(imported).message)
            assertEquals(refused, model.uiState.lastMessage)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun cancelImportStopsARunningDownload() {
        val selecting = CountDownLatch(1)
        proxies {
            selecting.countDown()
            Thread.sleep(60_000)
        }
        val model = model()
        settle { model.uiState.libraryLoaded }
        val id = model.importText("https://subscription.invalid/sub")
        settle { selecting.count == 0L }
        model.cancelImport(id)
        settle { model.status(id) == ImportStatus.CANCELLED }
        assertTrue(model.importJobs.isEmpty() && model.importCancellations.isEmpty())
        assertFalse(model.uiState.importing)
    }

    @Test
    fun staleSubscriptionsRefreshAtStartAndTheBackgroundScheduleFollowsTheSetting() {
        val requested = CopyOnWriteArrayList<String>()
        proxies { requested += it.toString() }
        store(subscriptions = mapOf(FRESH to listOf(TROJAN)))
        store(subscriptions = mapOf(STALE to listOf(VLESS)), updatedAt = now - 2 * 24 * 3600_000L)
        val model = model()
        settle { requested.isNotEmpty() }
        assertEquals(listOf(STALE), requested)
        val jobs = app.getSystemService(JobScheduler::class.java)!!
        assertNotNull(jobs.getPendingJob(SubscriptionUpdateScheduler.JOB_ID))

        model.setAutoUpdateSubscriptions(false)
        assertNull(jobs.getPendingJob(SubscriptionUpdateScheduler.JOB_ID))
        assertFalse(SettingsStore(app).autoUpdateSubscriptions)
    }

    @Test
    fun aTimedOutDownloadLeavesItsSubscriptionAndTheNextStaleOneIsStillRefreshed() {
        val requested = CopyOnWriteArrayList<String>()
        proxies {
            requested += it.toString()
            if (it.toString() == HANGING) Thread.sleep(60_000)
        }
        store(subscriptions = mapOf(HANGING to listOf(TROJAN), STALE to listOf(VLESS)), updatedAt = now - 2 * 24 * 3600_000L)
        val model = model()
        // The first download runs out of its 45 s; the pass goes on to the next subscription.
        settle(70_000) { requested.size == 2 }
        assertEquals(listOf(HANGING, STALE), requested)
        assertEquals(listOf(listOf(TROJAN), listOf(VLESS)), model.uiState.subscriptions.map { it.serverUris })
    }

    @Test
    fun editSubscriptionUrlReportsNullOnSuccessAndAStringIdOnFailure() {
        store(subscriptions = mapOf(FRESH to listOf(TROJAN), STALE to listOf(VLESS)))
        val model = model()
        settle { model.uiState.subscriptions.size == 2 }
        val original = model.uiState.subscriptions.first { it.url == FRESH }
        val results = mutableListOf<Int?>()
        listOf(STALE, "http://plain.example/sub", "https://moved.example/sub").forEachIndexed { index, url ->
            model.editSubscriptionUrl(original, url) { results += it }
            settle { results.size == index + 1 }
        }
        assertEquals(listOf(R.string.subscription_edit_duplicate, R.string.import_insecure_url, null), results)
        settle { model.uiState.subscriptions.any { it.url == "https://moved.example/sub" } }
    }

    @Test
    fun removalIsRefusedWhileItCarriesTheActiveConnection() {
        store(listOf(VLESS, TROJAN), mapOf(FRESH to listOf(SS)))
        val model = model()
        settle { model.uiState.servers.size == 3 }
        VpnStateRepository.update { it.copy(status = VpnStatus.CONNECTED, serverProfileId = RoutePlan.profileId(VLESS)) }
        settle { model.uiState.vpnStatus == VpnStatus.CONNECTED }

        model.removeManualServer(VLESS)
        assertEquals(app.getString(R.string.profile_in_use), model.uiState.lastMessage)
        model.removeManualServer(TROJAN)
        model.removeSubscription(FRESH)
        settle { model.uiState.servers.map { it.rawUri } == listOf(VLESS) && model.uiState.subscriptions.isEmpty() }
    }

    @Test
    fun corruptStoreIsReportedRetriedAndBackedUpBeforeReset() {
        storeFile.writeText("{ not json")
        val model = model()
        settle { model.uiState.libraryLoadFailed }

        // A plaintext store of an earlier version loads and is rewritten encrypted.
        storeFile.writeText("""{"version":2,"subscriptions":[],"manualUris":["$VLESS"]}""")
        model.retryLibrary()
        settle { !model.uiState.libraryLoadFailed && model.uiState.servers.size == 1 }
        assertFalse(storeFile.readText(Charsets.ISO_8859_1).contains("vless"))

        storeFile.writeText("[]")
        model.retryLibrary()
        settle { model.uiState.libraryLoadFailed }
        model.recoverLibraryAfterConfirmation()
        val backup = { app.filesDir.listFiles()!!.singleOrNull { it.name.startsWith("telvono-store.json.recovery-") } }
        settle {
            !model.uiState.libraryLoadFailed &&
                backup()?.let { app.getString(R.string.library_reset_backup, it.name) == model.uiState.lastMessage } == true
        }
        assertEquals("[]", String(AndroidProfileCipher().decrypt(backup()!!.readBytes())))
        assertTrue(model.uiState.servers.isEmpty())
    }

    @Test
    fun probeMeasuresTheServersInScopeAndChoicesPersist() {
        val closedPort = ServerSocket(0).use { it.localPort }
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { open ->
            val reachable = "trojan://secret@127.0.0.1:${open.localPort}#open"
            val unreachable = "trojan://secret@127.0.0.1:$closedPort#closed"
            store(listOf(reachable), mapOf(FRESH to listOf(unreachable)))
            val model = model()
            settle { model.uiState.servers.size == 2 }
            model.probeServersInScope()
            assertTrue(model.uiState.probing)
            settle { !model.uiState.probing }
            assertNotNull(model.uiState.serverLatencies[reachable])
            assertTrue(unreachable in model.uiState.serverLatencies && model.uiState.serverLatencies[unreachable] == null)
            assertEquals(app.getString(R.string.probe_done, 1, 2), model.uiState.lastMessage)
            model.probeServersInScope()
            model.cancelProbe()
            assertFalse(model.uiState.probing)

            assertTrue(model.selectSubscription(FRESH))
            assertFalse(model.selectServer(reachable))
            assertTrue(model.selectServer(unreachable))
            model.setAutoConnect(true)
            model.setBypassRussianServices(false)
            assertTrue(model.setNetworkDiagnosticsConsent(true))
            model.setAppExcluded("org.example.bank", true)
            val saved = SettingsStore(app)
            assertEquals(RoutePlan.profileId(unreachable), saved.pinnedServerId)
            assertEquals(model.uiState.selectedSubscription?.routeId, saved.pinnedSubscriptionId)
            assertTrue(saved.autoConnect && !saved.bypassRussianServices && saved.networkDiagnosticsConsent)
            assertEquals(setOf("org.example.bank"), saved.vpnExcludedApps)
        }
    }

    companion object {
        private val PASSWORD = "telvono".toCharArray()
        const val STALE = "https://127.0.0.1:9/stale"
        const val FRESH = "https://127.0.0.1:9/fresh"
        const val HANGING = "https://127.0.0.1:9/hanging"
        const val ID = "0f1e2d3c-4b5a-4697-8877-665544332211"
        const val VLESS = "vless://$ID@vless.example:443?security=tls&sni=vless.example&type=ws&path=%2Fws#Vless"
        const val TROJAN = "trojan://secret@trojan.example:443?security=tls#Trojan"
        const val HY2 = "hy2://pass@hy.example:443?sni=hy.example#Hy"
        const val TUIC = "tuic://$ID:pass@tuic.example:443?congestion_control=bbr&alpn=h3#Tuic"
        val SS = "ss://" + Base64.getUrlEncoder().withoutPadding().encodeToString("aes-256-gcm:pass".toByteArray()) + "@ss.example:8388#SS"
        val VMESS = "vmess://" + Base64.getEncoder().encodeToString(
            """{"v":"2","ps":"Vmess","add":"vmess.example","port":"443","id":"$ID","aid":"0","net":"ws","path":"/v","tls":"tls"}""".toByteArray(),
        )
        const val KEY = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA="
        const val WIREGUARD = "[Interface]\nPrivateKey = $KEY\nAddress = 10.0.0.2/32\n\n[Peer]\nPublicKey = $KEY\n" +
            "AllowedIPs = 0.0.0.0/0\nEndpoint = wg.example:51820\n"
        const val XRAY_JSON = """{"remarks":"Json","outbounds":[{"protocol":"vless","settings":{"vnext":[{"address":"json.example",
            "port":443,"users":[{"id":"$ID","encryption":"none"}]}]},"streamSettings":{"network":"tcp","security":"tls",
            "tlsSettings":{"serverName":"json.example"}}}]}"""
    }
}
