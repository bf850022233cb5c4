// Stand-in for libbox RoutePrefixIterator (gomobile binding of sing-box).
package io.nekohasekai.libbox;

public interface RoutePrefixIterator {
    boolean hasNext();

    RoutePrefix next();
}
