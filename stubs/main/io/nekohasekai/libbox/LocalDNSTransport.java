// Stand-in for libbox LocalDNSTransport (gomobile binding of sing-box): a type the app names only.
package io.nekohasekai.libbox;

public interface LocalDNSTransport {}
