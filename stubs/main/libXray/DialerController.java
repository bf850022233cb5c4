// Stand-in for libXray's DialerController (gomobile binding of the Xray core): the callback the core
// hands each socket it opens, so the app can keep it out of the tunnel.
package libXray;

public interface DialerController {
    boolean protectFd(long fd);
}
