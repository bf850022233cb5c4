// Stand-in for libbox NetworkInterfaceIterator (gomobile binding of sing-box).
package io.nekohasekai.libbox;

public interface NetworkInterfaceIterator {
    boolean hasNext();

    NetworkInterface next();
}
