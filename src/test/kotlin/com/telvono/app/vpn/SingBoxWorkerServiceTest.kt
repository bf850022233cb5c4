/*
 * Runs SingBoxWorkerService in this process and reaches it over its binder through
 * SingBoxConnection. A platform callback records each TUN request and returns a descriptor on a
 * temporary file. One test starts a hysteria2 config from SingBoxConfigBuilder and checks the TUN
 * options, the excluded package and the protect count. The other passes cut-off JSON and expects
 * start to fail, with the engine's decode error in the logs.
 */
package com.telvono.app.vpn

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.ParcelFileDescriptor
import com.telvono.app.core.ProtocolUriParser
import com.telvono.app.vpn.singbox.SingBoxConfigBuilder
import java.io.File
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SingBoxWorkerServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val tuns = mutableListOf<Bundle>()
    private val logs = mutableListOf<String>()
    private val platform = object : ISingBoxPlatform.Stub() {
        override fun openTun(session: Int, options: Bundle): ParcelFileDescriptor {
            // Each call's options are kept so the test can read MTU, addresses, routes and
            // exclusions; the temp file only gives the engine a valid read-write descriptor.
            tuns += options
            return ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
        }
    }
    private val events = object : ISingBoxWorkerEvents.Stub() {
        // Collected for the malformed-config test, which looks for the engine's rejection line.
        override fun log(message: String) { logs += message }
        override fun protectFailure(attemptId: Long) = Unit
        override fun serviceStop(session: Int) = Unit
    }

    private fun start(config: String): SingBoxConnection {
        val service = Robolectric.buildService(SingBoxWorkerService::class.java).create().get()
        // Binding to this component then connects to the created service's binder in-process.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, SingBoxWorkerService::class.java), service.onBind(Intent()))
        val connection = SingBoxConnection(app, 7L) {}
        // Binder callbacks arrive on the main looper, so the connection starts on another thread.
        val task = FutureTask { connection.start(1, config, platform, events, arrayOf("org.example.bank")) }
        Thread(task).start()
        // Idling the main looper until the task ends delivers those callbacks. task.get then
        // rethrows any failure from start, wrapped in ExecutionException.
        while (!task.isDone) shadowOf(Looper.getMainLooper()).idle()
        task.get()
        return connection
    }

    @Test
    fun startsThroughTheBinderOpensTheTunAndStops() {
        val server = requireNotNull(ProtocolUriParser.parse("hysteria2://secret@127.0.0.1:8443?sni=example.org#h"))
        val connection = start(SingBoxConfigBuilder.buildConfig(server))
        val tun = tuns.single()
        assertEquals(1500, tun.getInt(SingBoxTunContract.MTU))
        assertEquals(listOf("172.19.0.1" to 30), SingBoxTunContract.prefixes(tun, SingBoxTunContract.INET4_ADDRESS))
        assertEquals(listOf("0.0.0.0" to 0), SingBoxTunContract.prefixes(tun, SingBoxTunContract.INET4_ROUTE_RANGE))
        assertEquals(listOf("org.example.bank"), SingBoxTunContract.strings(tun, SingBoxTunContract.EXCLUDE_PACKAGES))
        // statistics() is a long array that ProtectSnapshot reads, and it must count one protected
        // socket after start.
        assertEquals(1, ProtectSnapshot.fromLongArray(connection.statistics()).protectedSocketsCount)
        connection.close()
    }

    @Test
    fun malformedConfigComesBackAsTheEngineError() {
        // The JSON stops after the opening bracket, so the engine cannot decode it.
        val error = runCatching { start("{\"inbounds\": [") }.exceptionOrNull()
        assertTrue(error is ExecutionException)
        assertTrue(logs.joinToString(), logs.any { it.startsWith("sing-box startup rejected: decode config") })
    }
}
