// Stand-in for libbox StringIterator (gomobile binding of sing-box).
package io.nekohasekai.libbox;

public interface StringIterator {
    boolean hasNext();

    String next();
}
