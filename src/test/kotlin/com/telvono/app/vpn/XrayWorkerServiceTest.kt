/*
 * Runs XrayWorkerService in this process and starts an imported server through XrayConnection over
 * its binder, with a temporary file as the TUN descriptor. XrayCoreBridge then shows the core
 * running while connected and stopped after close. The other test starts the bridge directly with
 * a config that has no inbounds or outbounds, and expects the core's error message back.
 */
package com.telvono.app.vpn

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.os.ParcelFileDescriptor
import com.telvono.app.core.SubscriptionImporter
import java.io.File
import java.util.concurrent.FutureTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class XrayWorkerServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The assertions rely on isXrayRunning seeing the core that the worker starts in this same
     * process.
     */
    private val bridge = XrayCoreBridge({ true }, {})

    @Test
    fun startsAnImportedServerThroughTheBinderAndStops() {
        val service = Robolectric.buildService(XrayWorkerService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, XrayWorkerService::class.java), service.onBind(Intent()))
        val tun = ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
        val events = object : IXrayWorkerEvents.Stub() {
            override fun protectFailure(attemptId: Long) = Unit
        }
        val connection = XrayConnection(app, 9L) {}
        // Xray JSON whose cipher suites are listed in Xray's own form.
        val link = (SubscriptionImporter.import(QUITO) as SubscriptionImporter.ImportResult.Servers).servers.single().rawUri
        // Binder callbacks arrive on the main looper, so the connection starts on another thread.
        val task = FutureTask { connection.start(tun, link, true, events) }
        Thread(task).start()
        while (!task.isDone) shadowOf(Looper.getMainLooper()).idle()
        task.get()
        assertTrue(bridge.isXrayRunning())
        // The 9L given to the connection comes back as the first statistics value.
        assertEquals(9L, connection.statistics()[0])
        connection.close()
        assertFalse(bridge.isXrayRunning())
    }

    @Test
    fun engineRefusalComesBackAsItsError() {
        // The failure comes back as the Result's exception, with no core left running.
        val error = bridge.startXrayFromJson("""{"log":{"loglevel":"none"}}""").exceptionOrNull()
        assertEquals("infra/conf: config has no inbounds or outbounds", error?.message)
        assertFalse(bridge.isXrayRunning())
    }

    private companion object {
        /**
         * cipherSuites is a single colon-separated string.
         */
        const val QUITO = """{"remarks":"Quito","outbounds":[{"protocol":"trojan","settings":{"servers":[{"address":"127.0.0.1","port":8443,"password":"pw"}]},
            "streamSettings":{"network":"tcp","security":"tls","tlsSettings":{"serverName":"quito.test","cipherSuites":"TLS_AES_128_GCM_SHA256:TLS_AES_256_GCM_SHA384"}}}]}"""
    }
}
