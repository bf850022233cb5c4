// Stand-in for libbox SystemProxyStatus (gomobile binding of sing-box): a type the app names only.
package io.nekohasekai.libbox;

public class SystemProxyStatus {}
