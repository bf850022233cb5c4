// Stand-in for libbox CommandServerHandler (gomobile binding of sing-box): the app's side of the command server.
package io.nekohasekai.libbox;

public interface CommandServerHandler {
    void serviceStop();

    void serviceReload();

    SystemProxyStatus getSystemProxyStatus();

    void setSystemProxyEnabled(boolean isEnabled);

    void writeDebugMessage(String message);

    int connectSSHAgent();

    void triggerNativeCrash();
}
