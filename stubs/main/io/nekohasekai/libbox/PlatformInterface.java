// Stand-in for libbox PlatformInterface (gomobile binding of sing-box): what the engine asks of the platform.
package io.nekohasekai.libbox;

public interface PlatformInterface {
    void autoDetectInterfaceControl(int fd) throws Exception;

    int openTun(TunOptions options) throws Exception;

    ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort,
                                        String destinationAddress, int destinationPort) throws Exception;

    NetworkInterfaceIterator getInterfaces() throws Exception;

    boolean underNetworkExtension();

    boolean includeAllNetworks();

    void clearDNSCache();

    WIFIState readWIFIState();

    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    void startNeighborMonitor(NeighborUpdateListener listener) throws Exception;

    void closeNeighborMonitor(NeighborUpdateListener listener) throws Exception;

    void registerMyInterface(String name);

    boolean usePlatformAutoDetectInterfaceControl();

    void sendNotification(Notification notification) throws Exception;

    void cancelNotification(String identifier, int typeID) throws Exception;

    boolean usePlatformBridge();

    BridgeSession createBridge(BridgeOptions options) throws Exception;

    boolean usePlatformShell();

    void checkPlatformShell() throws Exception;

    ShellSession openShellSession(PlatformUser user, String command, StringIterator environ, String term,
                                  int rows, int cols) throws Exception;

    PlatformUser lookupUser(String username) throws Exception;

    String readSystemSSHHostKey() throws Exception;

    String lookupSFTPServer() throws Exception;

    String tailscaleHostname();

    LocalDNSTransport localDNSTransport();
}
