/*
 * Connects the libbox core to Android. TUN creation is sent through remotePlatform with this
 * session number, socket protection goes to socketProtector, and connection owners, interfaces and
 * the default network come from ConnectivityManager. openTun keeps the returned descriptor in
 * tunPfd until closeTun releases it. startDefaultInterfaceMonitor stores its callback in monitor,
 * and each callback event first checks that it is still the stored one, so releaseMonitor or a
 * newer monitor silences older callbacks. Features this platform lacks are answered with false,
 * null, no-ops or error("not supported").
 */
package com.telvono.app.vpn.singbox

import android.content.Context
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.system.OsConstants
import android.util.Log
import com.telvono.app.vpn.CloseOnce
import com.telvono.app.vpn.ISingBoxPlatform
import com.telvono.app.vpn.ISingBoxWorkerEvents
import com.telvono.app.vpn.SingBoxTunContract
import com.telvono.app.vpn.SocketProtector
import io.nekohasekai.libbox.BridgeOptions
import io.nekohasekai.libbox.BridgeSession
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NeighborUpdateListener
import io.nekohasekai.libbox.NetworkInterface
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.PlatformUser
import io.nekohasekai.libbox.RoutePrefixIterator
import io.nekohasekai.libbox.ShellSession
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState
import java.net.InetSocketAddress

/**
 * Реализация libbox [PlatformInterface] для Android: открытие TUN через
 * основной VpnService, защита сокетов от петли, мониторинг сетей, владелец
 * соединения. Открытие TUN и защита сокетов делегируются [SingBoxTransport].
 */
internal class TelvonoPlatformInterface(
    internal val context: Context,
    internal val session: Int,
    remotePlatform: ISingBoxPlatform,
    private val events: ISingBoxWorkerEvents,
    socketProtector: SocketProtector,
) : PlatformInterface {
    /**
     * Adapter that tags every TUN request with this instance's session before handing the options
     * Bundle to remotePlatform, while protection calls go straight to socketProtector.
     */
    private val transport = object : SingBoxTransport {
        override fun openTun(options: Bundle): ParcelFileDescriptor = remotePlatform.openTun(session, options)

        override fun protect(fd: Int): Boolean = socketProtector.protect(fd)
    }

    /**
     * The non-null assertion makes construction throw if the ConnectivityManager service is
     * unavailable, so later methods can use it unchecked.
     */
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
    private val tunCloseOnce = CloseOnce()
    /**
     * Owns the TUN descriptor whose raw fd was handed to libbox; the fd stays valid only while
     * this object is open.
     */
    var tunPfd: ParcelFileDescriptor? = null
        private set

    /**
     * tunPfd is cleared before the close so a repeated call finds null and returns early, and any
     * close exception is swallowed.
     */
    fun closeTun() {
        tunCloseOnce.run {
            val pfd = tunPfd ?: return@run
            tunPfd = null
            runCatching { pfd.close() }
        }
    }

    override fun autoDetectInterfaceControl(fd: Int) {
        // check turns a false result into an IllegalStateException, so libbox gets a failure
        // instead of using an unprotected socket.
        check(transport.protect(fd)) { "VPN socket protection failed" }
    }

    /**
     * Copies every TunOptions field into a Bundle under SingBoxTunContract keys, because only the
     * Bundle is passed on to the side that builds the TUN.
     */
    override fun openTun(options: TunOptions): Int {
        val bundle =
            Bundle().apply {
                putInt(SingBoxTunContract.MTU, options.mtu)
                putBoolean(SingBoxTunContract.AUTO_ROUTE, options.autoRoute)
                SingBoxTunContract.putPrefixes(this, SingBoxTunContract.INET4_ADDRESS, prefixes(options.inet4Address))
                SingBoxTunContract.putPrefixes(this, SingBoxTunContract.INET6_ADDRESS, prefixes(options.inet6Address))
                SingBoxTunContract.putStrings(this, SingBoxTunContract.DNS, strings(options.dnsServerAddress))
                SingBoxTunContract.putPrefixes(this, SingBoxTunContract.INET4_ROUTE, prefixes(options.inet4RouteAddress))
                SingBoxTunContract.putPrefixes(this, SingBoxTunContract.INET6_ROUTE, prefixes(options.inet6RouteAddress))
                SingBoxTunContract.putPrefixes(this, SingBoxTunContract.INET4_ROUTE_RANGE, prefixes(options.inet4RouteRange))
                SingBoxTunContract.putPrefixes(this, SingBoxTunContract.INET6_ROUTE_RANGE, prefixes(options.inet6RouteRange))
                SingBoxTunContract.putPrefixes(this, SingBoxTunContract.INET4_EXCLUDE, prefixes(options.inet4RouteExcludeAddress))
                SingBoxTunContract.putPrefixes(this, SingBoxTunContract.INET6_EXCLUDE, prefixes(options.inet6RouteExcludeAddress))
                SingBoxTunContract.putStrings(this, SingBoxTunContract.INCLUDE_PACKAGES, strings(options.includePackage))
                SingBoxTunContract.putStrings(this, SingBoxTunContract.EXCLUDE_PACKAGES, strings(options.excludePackage))
            }
        // If this throws, tunPfd keeps its previous value and the exception reaches libbox.
        val pfd = transport.openTun(bundle)
        tunPfd = pfd
        // Logging failures are ignored so they cannot undo a TUN that is already open.
        runCatching { events.log("sing-box: TUN создан основным VpnService, MTU=${options.mtu}") }
        // Only the int is returned; the ParcelFileDescriptor stays referenced in tunPfd so the
        // descriptor is not closed out from under libbox.
        return pfd.fd
    }

    /**
     * Drains the single-pass iterator into a list of (address, length) pairs, e.g. a prefix whose
     * prefix() is 30 becomes (address(), 30); an empty iterator gives an empty list.
     */
    private fun prefixes(iterator: RoutePrefixIterator): List<Pair<String, Int>> {
        val list = ArrayList<Pair<String, Int>>()
        while (iterator.hasNext()) {
            val prefix = iterator.next()
            list.add(prefix.address() to prefix.prefix())
        }
        return list
    }

    /**
     * Same draining as prefixes, for plain string iterators such as DNS servers and package names.
     */
    private fun strings(iterator: StringIterator): List<String> {
        val list = ArrayList<String>()
        while (iterator.hasNext()) {
            list.add(iterator.next())
        }
        return list
    }

    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int,
    ): ConnectionOwner =
        ConnectionOwner().apply {
            runCatching {
                // getConnectionOwnerUid needs API 29; on older versions the owner is returned with
                // default fields.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val uid =
                        cm.getConnectionOwnerUid(
                            ipProtocol,
                            InetSocketAddress(sourceAddress, sourcePort),
                            InetSocketAddress(destinationAddress, destinationPort),
                        )
                    // INVALID_UID means the system found no owner, so userId and userName keep
                    // their defaults.
                    if (uid != android.os.Process.INVALID_UID) {
                        userId = uid
                        // A UID can map to several packages; only the first is used, and an
                        // unknown UID gives an empty name.
                        userName = context.packageManager.getPackagesForUid(uid)?.firstOrNull().orEmpty()
                    }
                }
            }.onFailure { Log.w("TELVONO", "findConnectionOwner failed: ${it.javaClass.simpleName}") }
        }.also { it.androidPackageNames = StringIter(emptyList()) }

    /**
     * Builds the whole list eagerly, so libbox iterates a snapshot taken at call time.
     */
    override fun getInterfaces(): NetworkInterfaceIterator {
        val interfaces =
            connectivity.allNetworks.mapNotNull { network ->
                val caps = connectivity.getNetworkCapabilities(network) ?: return@mapNotNull null
                // Networks without NET_CAPABILITY_NOT_VPN are skipped so the VPN's own interface
                // is never reported as an underlying one.
                if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) return@mapNotNull null
                val link = connectivity.getLinkProperties(network) ?: return@mapNotNull null
                val name = link.interfaceName ?: return@mapNotNull null
                val javaIf =
                    runCatching { java.net.NetworkInterface.getByName(name) }.getOrNull() ?: return@mapNotNull null
                NetworkInterface().apply {
                    this.name = name
                    index = javaIf.index
                    // If reading the MTU throws, 1500 is reported instead.
                    mtu = runCatching { javaIf.mtu }.getOrDefault(1500)
                    // The same flags are set for every interface; its real link state is not read.
                    flags =
                        OsConstants.IFF_UP or
                        OsConstants.IFF_RUNNING or
                        OsConstants.IFF_MULTICAST
                    // libbox interface types: 0 Wi-Fi, 1 cellular, 2 ethernet, 3 other
                    type =
                        when {
                            // Order decides mixed cases: a network reporting both Wi-Fi and
                            // cellular transports is typed 0.
                            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
                            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 2
                            else -> 3
                        }
                    // Metered means the NOT_METERED capability is absent.
                    metered = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                    addresses = StringIter(link.linkAddresses.map { it.toString() })
                    dnsServer = StringIter(link.dnsServers.mapNotNull { it.hostAddress })
                    // Only gateways of default routes are listed; other routes' next hops are
                    // ignored.
                    gateway =
                        StringIter(
                            link.routes
                                .filter { it.isDefaultRoute }
                                .mapNotNull { it.gateway?.hostAddress },
                        )
                }
            }.iterator()
        return object : NetworkInterfaceIterator {
            override fun hasNext(): Boolean = interfaces.hasNext()

            override fun next(): NetworkInterface = interfaces.next()
        }
    }

    /**
     * Identity of the active callback; volatile so a clear made on one thread is seen by callbacks
     * on another.
     */
    @Volatile
    private var monitor: NetworkCallback? = null

    override fun underNetworkExtension(): Boolean = false

    override fun includeAllNetworks(): Boolean = false

    override fun clearDNSCache() = Unit

    override fun readWIFIState(): WIFIState? = null

    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        val request =
            NetworkRequest
                .Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build()
        val callback =
            object : NetworkCallback() {
                // Last network published, so onLost reacts only when that network goes away.
                private var active: Network? = null

                override fun onLinkPropertiesChanged(
                    network: Network,
                    link: LinkProperties,
                ) {
                    // Events from a callback that is no longer the stored monitor are dropped.
                    if (monitor !== this) return
                    active = network
                    publishDefaultInterface(
                        listener,
                        link,
                        connectivity.getNetworkCapabilities(network),
                    )
                }

                // Losing a network that was not last published is ignored; losing the published
                // one sends an empty interface.
                override fun onLost(network: Network) {
                    if (monitor !== this || active != network) return
                    active = null
                    publishDefaultInterface(listener, null, null)
                }
            }
        // Set before registering so events that arrive right after registration already pass the
        // identity check.
        monitor = callback
        val current = connectivity.activeNetwork
        val currentCaps = current?.let(connectivity::getNetworkCapabilities)
        // Publishes the current non-VPN active network at once so libbox need not wait for the
        // first callback.
        if (current != null &&
            currentCaps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) == true
        ) {
            publishDefaultInterface(
                listener,
                connectivity.getLinkProperties(current),
                currentCaps,
                )
        }
        try {
            // On API 31+, callbacks run on the main looper; older versions use requestNetwork
            // without a handler.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                connectivity.registerBestMatchingNetworkCallback(
                    request,
                    callback,
                    Handler(Looper.getMainLooper()),
                )
            } else {
                connectivity.requestNetwork(request, callback)
            }
        } catch (error: Throwable) {
            // Clears monitor only if no other callback replaced it meanwhile, then rethrows to
            // libbox.
            if (monitor === callback) monitor = null
            throw error
        }
    }

    /**
     * The listener argument is unused; the stored callback is released whatever listener is
     * passed.
     */
    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) = releaseMonitor()

    /**
     * monitor is nulled before unregistering so in-flight events fail the identity check;
     * unregister errors are swallowed.
     */
    fun releaseMonitor() {
        val active = monitor ?: return
        monitor = null
        runCatching { connectivity.unregisterNetworkCallback(active) }
    }

    private fun publishDefaultInterface(
        listener: InterfaceUpdateListener,
        link: LinkProperties?,
        capabilities: NetworkCapabilities?,
    ) {
        // A null link gives an empty name and index -1, which tells libbox the default interface
        // is gone.
        val interfaceName = link?.interfaceName
        val index =
            interfaceName?.let { runCatching { java.net.NetworkInterface.getByName(it)?.index }.getOrNull() }
        listener.updateDefaultInterface(
            interfaceName.orEmpty(),
            index ?: -1,
            capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == false,
            false,
        )
    }

    override fun startNeighborMonitor(listener: NeighborUpdateListener) = Unit

    override fun closeNeighborMonitor(listener: NeighborUpdateListener) = Unit

    override fun registerMyInterface(name: String) = Unit

    /**
     * Returning true pairs with autoDetectInterfaceControl above, which protects each fd it
     * receives or throws.
     */
    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true

    override fun sendNotification(notification: Notification) = Unit

    override fun cancelNotification(
        identifier: String,
        typeID: Int,
    ) = Unit

    /**
     * Bridge and shell support are reported as off; their entry points throw IllegalStateException
     * through error.
     */
    override fun usePlatformBridge(): Boolean = false

    override fun createBridge(options: BridgeOptions): BridgeSession = error("not supported")

    override fun usePlatformShell(): Boolean = false

    override fun checkPlatformShell(): Nothing = error("not supported")

    override fun openShellSession(
        user: PlatformUser,
        command: String,
        environ: StringIterator,
        term: String,
        rows: Int,
        cols: Int,
    ): ShellSession = error("not supported")

    override fun lookupUser(username: String): PlatformUser = error("not supported")

    override fun readSystemSSHHostKey(): String = error("not supported")

    override fun lookupSFTPServer(): String = error("not supported")

    /**
     * A fixed hostname is returned whatever the device or session.
     */
    override fun tailscaleHostname(): String = "TELVONO"

    /**
     * Null means no platform-provided local DNS transport is offered.
     */
    override fun localDNSTransport(): LocalDNSTransport? = null
}
