// Host stand-in for the device's VpnService.protect(int) (NetworkUtilsInternal.protectFromVpn, native
// on a device). The host runs no VPN, so an open socket is already outside any tunnel: protection
// succeeds exactly for a descriptor this process has open.
package com.telvono.app.host;

import java.io.File;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.android.internal.net.NetworkUtilsInternal", isInAndroidSdk = false)
public class ShadowNetworkUtilsInternal {
    @Implementation
    protected static boolean protectFromVpn(int socketfd) {
        return socketfd >= 0 && new File("/proc/self/fd/" + socketfd).exists();
    }
}
