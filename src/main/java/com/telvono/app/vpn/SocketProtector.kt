package com.telvono.app.vpn

/** Protects the native engine's transport sockets from re-entering the TUN. */
fun interface SocketProtector {
    /**
     * Returns false when the socket could not be kept out of the tunnel.
     */
    fun protect(fd: Int): Boolean
}
