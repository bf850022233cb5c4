// Stand-in for libbox PlatformUser (gomobile binding of sing-box): a type the app names only.
package io.nekohasekai.libbox;

public class PlatformUser {}
