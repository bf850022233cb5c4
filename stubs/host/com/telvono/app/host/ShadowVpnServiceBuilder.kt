// Stand-in for the device's TUN. Under Robolectric VpnService.Builder.establish() cannot open a
// VPN interface, so this shadow hands back one end of a local pipe as the interface's descriptor
// (null without an address, as the platform refuses such a VPN), and it keeps the apps left out of
// the tunnel, which the platform checks against the installed packages. The test host registers it in
// src/test/resources/robolectric.properties; the app does not.
package com.telvono.app.host

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject private lateinit var builder: VpnService.Builder
    private val disallowed = mutableListOf<String>()

    companion object {
        /** The apps left out of the last established interface. */
        @JvmStatic var establishedDisallowed: List<String> = emptyList()
    }

    @Implementation
    protected fun addDisallowedApplication(packageName: String): VpnService.Builder {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
        disallowed += packageName
        return builder
    }

    @Implementation
    protected fun establish(): ParcelFileDescriptor? {
        val addresses = ReflectionHelpers.getField<List<*>>(builder, "mAddresses")
        if (addresses.isEmpty()) return null
        establishedDisallowed = disallowed.toList()
        val (tun, peer) = ParcelFileDescriptor.createPipe()
        peer.close()
        return tun
    }
}
