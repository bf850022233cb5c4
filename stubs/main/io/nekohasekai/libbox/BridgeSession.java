// Stand-in for libbox BridgeSession (gomobile binding of sing-box): a type the app names only.
package io.nekohasekai.libbox;

public interface BridgeSession {}
