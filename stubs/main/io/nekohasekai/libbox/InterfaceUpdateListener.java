// Stand-in for libbox InterfaceUpdateListener (gomobile binding of sing-box).
package io.nekohasekai.libbox;

public interface InterfaceUpdateListener {
    void updateDefaultInterface(String interfaceName, int interfaceIndex, boolean isExpensive, boolean isConstrained);
}
