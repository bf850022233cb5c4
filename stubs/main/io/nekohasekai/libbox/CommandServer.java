// Stand-in for libbox CommandServer (gomobile binding of sing-box). startOrReloadService reads the
// sing-box config, refuses a malformed one, and opens the tunnel as the engine does: TunOptions from
// the tun inbound, the platform's openTun, then its outbound socket protected through
// autoDetectInterfaceControl. It moves no traffic.
package io.nekohasekai.libbox;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.channels.DatagramChannel;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public final class CommandServer {
    private final CommandServerHandler handler;
    private final PlatformInterface platform;
    private boolean started;
    private boolean serviceRunning;

    public CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.handler = handler;
        this.platform = platform;
    }

    public void start() throws Exception {
        if (started) throw new IllegalStateException("command server already started");
        started = true;
    }

    public void startOrReloadService(String configJson, OverrideOptions override) throws Exception {
        if (!started) throw new IllegalStateException("command server not started");
        JSONObject config;
        try {
            config = new JSONObject(configJson);
        } catch (Exception error) {
            throw new Exception("decode config: " + error.getMessage());
        }
        JSONArray inbounds = config.optJSONArray("inbounds");
        // This checks only that the text parses as JSON and has an outbounds or endpoints array.
        // The engine's own decoding also rejects unknown fields and unknown types in each entry,
        // which this one lets through.
        if (config.optJSONArray("outbounds") == null && config.optJSONArray("endpoints") == null) {
            throw new Exception("decode config: missing outbounds");
        }
        if (serviceRunning) closeService();
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            if (!"tun".equals(inbound.optString("type"))) continue;
            TunOptions tun = new TunOptions();
            tun.mtu = inbound.optInt("mtu", 9000);
            tun.autoRoute = inbound.optBoolean("auto_route");
            addPrefixes(inbound.optJSONArray("address"), tun.inet4Address, tun.inet6Address);
            addPrefixes(inbound.optJSONArray("route_address"), tun.inet4RouteAddress, tun.inet6RouteAddress);
            addPrefixes(inbound.optJSONArray("route_exclude_address"), tun.inet4RouteExcludeAddress, tun.inet6RouteExcludeAddress);
            if (tun.autoRoute) {
                tun.inet4RouteRange.addAll(tun.inet4RouteAddress);
                tun.inet6RouteRange.addAll(tun.inet6RouteAddress);
                if (tun.inet4RouteRange.isEmpty() && !tun.inet4Address.isEmpty()) tun.inet4RouteRange.add(new RoutePrefix("0.0.0.0", 0));
                if (tun.inet6RouteRange.isEmpty() && !tun.inet6Address.isEmpty()) tun.inet6RouteRange.add(new RoutePrefix("::", 0));
            }
            // DNS is served on the address after the TUN's own, where the engine hijacks it.
            if (!tun.inet4Address.isEmpty()) {
                byte[] next = InetAddress.getByName(tun.inet4Address.get(0).address()).getAddress();
                next[3]++;
                tun.dnsServerAddress.add(InetAddress.getByAddress(next).getHostAddress());
            }
            addStrings(inbound.optJSONArray("include_package"), tun.includePackage);
            addStrings(inbound.optJSONArray("exclude_package"), tun.excludePackage);
            for (StringIterator it = override.getExcludePackage(); it != null && it.hasNext(); ) tun.excludePackage.add(it.next());
            if (platform.openTun(tun) < 0) throw new Exception("open tun: invalid descriptor");
        }
        if (platform.usePlatformAutoDetectInterfaceControl()) {
            // The engine's outbound socket; the host's channel keeps its descriptor number in fdVal.
            try (DatagramChannel socket = DatagramChannel.open()) {
                // Unlike the engine, which goes on using each socket it hands to
                // autoDetectInterfaceControl, this descriptor belongs to a throwaway channel that
                // try-with-resources closes as soon as the call returns.
                Field fd = socket.getClass().getDeclaredField("fdVal");
                fd.setAccessible(true);
                platform.autoDetectInterfaceControl(fd.getInt(socket));
            }
        }
        serviceRunning = true;
    }

    public void closeService() throws Exception {
        if (!serviceRunning) return;
        serviceRunning = false;
        handler.serviceStop();
    }

    public void close() {
        started = false;
    }

    private static void addPrefixes(JSONArray values, List<RoutePrefix> inet4, List<RoutePrefix> inet6) throws Exception {
        for (int i = 0; values != null && i < values.length(); i++) {
            String value = values.getString(i);
            int slash = value.lastIndexOf('/');
            String address = slash < 0 ? value : value.substring(0, slash);
            boolean v6 = address.contains(":");
            int prefix = slash < 0 ? (v6 ? 128 : 32) : Integer.parseInt(value.substring(slash + 1));
            (v6 ? inet6 : inet4).add(new RoutePrefix(address, prefix));
        }
    }

    private static void addStrings(JSONArray values, List<String> out) throws Exception {
        for (int i = 0; values != null && i < values.length(); i++) out.add(values.getString(i));
    }
}
