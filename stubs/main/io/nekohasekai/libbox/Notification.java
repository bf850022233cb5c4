// Stand-in for libbox Notification (gomobile binding of sing-box): a type the app names only.
package io.nekohasekai.libbox;

public class Notification {}
