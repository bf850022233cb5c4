// Stand-in for libbox ShellSession (gomobile binding of sing-box): a type the app names only.
package io.nekohasekai.libbox;

public interface ShellSession {}
