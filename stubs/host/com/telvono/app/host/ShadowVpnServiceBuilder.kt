// Stand-in for the device's TUN. Under Robolectric VpnService.Builder.establish() cannot open a
// VPN interface, so this shadow hands back one end of a local pipe as the interface's descriptor
// (null without an address, as the platform refuses such a VPN). The test host registers it in
// src/test/resources/robolectric.properties; the app does not.
package com.telvono.app.host

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject private lateinit var builder: VpnService.Builder

    @Implementation
    protected fun establish(): ParcelFileDescriptor? {
        val addresses = ReflectionHelpers.getField<List<*>>(builder, "mAddresses")
        if (addresses.isEmpty()) return null
        val (tun, peer) = ParcelFileDescriptor.createPipe()
        peer.close()
        return tun
    }
}
