// Stand-in for libbox BridgeOptions (gomobile binding of sing-box): a type the app names only.
package io.nekohasekai.libbox;

public class BridgeOptions {}
