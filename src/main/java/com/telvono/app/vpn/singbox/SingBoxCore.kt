/*
 * Connects a libbox command server to the app's engine interface. start prepares the library,
 * starts the server, then loads the config with auto-redirect off and optional package exclusions.
 * stop closes the service and server, releases the platform monitor, closes the TUN, then removes
 * legacy snapshots. The expectedStop flag links stop to the serviceStop callback, so a shutdown
 * the app asked for is not reported as an unexpected one.
 */
package com.telvono.app.vpn.singbox

import android.content.Context
import com.telvono.app.vpn.BoxEngine
import com.telvono.app.vpn.CloseOnce
import com.telvono.app.vpn.ISingBoxPlatform
import com.telvono.app.vpn.ISingBoxWorkerEvents
import com.telvono.app.vpn.NativeLogSanitizer
import com.telvono.app.vpn.SocketProtector
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.SystemProxyStatus

/** Runs sing-box through a libbox command server. */
class SingBoxCore(
    context: Context,
    session: Int,
    remotePlatform: ISingBoxPlatform,
    private val events: ISingBoxWorkerEvents,
    socketProtector: SocketProtector,
    excludedPackages: Array<String>,
) : BoxEngine, CommandServerHandler {
    private val platform = TelvonoPlatformInterface(context, session, remotePlatform, events, socketProtector)
    private val excludedPackages = excludedPackages.toList()
    private val closeOnce = CloseOnce()
    @Volatile private var expectedStop = false
    private var commandServer: CommandServer? = null

    override fun start(configJson: String) {
        SingBoxSetup.ensure(platform.context)
        val server = CommandServer(this, platform)
        // The server is stored before it is started, so stop can still close it if server start or
        // the config load throws.
        commandServer = server
        server.start()
        server.startOrReloadService(
            configJson,
            OverrideOptions().apply {
                autoRedirect = false
                if (excludedPackages.isNotEmpty()) {
                    excludePackage = StringIter(excludedPackages)
                }
            },
        )
    }

    override fun stop() {
        // The flag is set first so serviceStop callbacks raised during closeService are not
        // forwarded. Each step runs in runCatching, so one failure does not skip the TUN close or
        // the scrub; scrub errors are swallowed here, while they propagate from start.
        closeOnce.run {
            expectedStop = true
            runCatching { commandServer?.closeService() }
            runCatching { commandServer?.close() }
            commandServer = null
            platform.releaseMonitor()
            platform.closeTun()
            runCatching {
                SingBoxConfigHygiene.scrub(platform.context.filesDir, platform.context.cacheDir)
            }
        }
    }

    override fun serviceStop() {
        if (!expectedStop) runCatching { events.serviceStop(platform.session) }
    }

    override fun serviceReload() = Unit

    override fun getSystemProxyStatus(): SystemProxyStatus? = null

    override fun setSystemProxyEnabled(isEnabled: Boolean) = Unit

    override fun writeDebugMessage(message: String) {
        // Native text is sanitized before it leaves the core, and a failing events call is
        // swallowed instead of reaching the native caller.
        val sanitized = NativeLogSanitizer.sanitize(message)
        runCatching { events.log("sing-box: $sanitized") }
    }

    override fun connectSSHAgent(): Int = -1

    override fun triggerNativeCrash() = Unit
}
