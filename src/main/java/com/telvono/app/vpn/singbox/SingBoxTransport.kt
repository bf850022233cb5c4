/*
 * Declares two host calls: protecting a socket descriptor and opening a TUN from options.
 */
package com.telvono.app.vpn.singbox

import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.os.RemoteException

interface SingBoxTransport {
    fun protect(fd: Int): Boolean

    @Throws(RemoteException::class)
    fun openTun(options: Bundle): ParcelFileDescriptor
}
