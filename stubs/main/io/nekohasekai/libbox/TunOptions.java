// Stand-in for libbox TunOptions (gomobile binding of sing-box): the TUN the engine asks the platform
// to open, as CommandServer reads it from the config's tun inbound.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Unlike libbox's TunOptions, which also reports strict route and an HTTP proxy, this one has no
 * such getters, so code that reads them cannot compile against it.
 */
public final class TunOptions {
    int mtu;
    boolean autoRoute;
    final List<RoutePrefix> inet4Address = new ArrayList<>(), inet6Address = new ArrayList<>();
    final List<RoutePrefix> inet4RouteAddress = new ArrayList<>(), inet6RouteAddress = new ArrayList<>();
    final List<RoutePrefix> inet4RouteRange = new ArrayList<>(), inet6RouteRange = new ArrayList<>();
    final List<RoutePrefix> inet4RouteExcludeAddress = new ArrayList<>(), inet6RouteExcludeAddress = new ArrayList<>();
    final List<String> dnsServerAddress = new ArrayList<>(), includePackage = new ArrayList<>(), excludePackage = new ArrayList<>();

    public int getMtu() { return mtu; }

    public boolean getAutoRoute() { return autoRoute; }

    public RoutePrefixIterator getInet4Address() { return prefixes(inet4Address); }

    public RoutePrefixIterator getInet6Address() { return prefixes(inet6Address); }

    public StringIterator getDnsServerAddress() { return strings(dnsServerAddress); }

    public RoutePrefixIterator getInet4RouteAddress() { return prefixes(inet4RouteAddress); }

    public RoutePrefixIterator getInet6RouteAddress() { return prefixes(inet6RouteAddress); }

    public RoutePrefixIterator getInet4RouteRange() { return prefixes(inet4RouteRange); }

    public RoutePrefixIterator getInet6RouteRange() { return prefixes(inet6RouteRange); }

    public RoutePrefixIterator getInet4RouteExcludeAddress() { return prefixes(inet4RouteExcludeAddress); }

    public RoutePrefixIterator getInet6RouteExcludeAddress() { return prefixes(inet6RouteExcludeAddress); }

    public StringIterator getIncludePackage() { return strings(includePackage); }

    public StringIterator getExcludePackage() { return strings(excludePackage); }

    private static RoutePrefixIterator prefixes(List<RoutePrefix> list) {
        Iterator<RoutePrefix> it = list.iterator();
        return new RoutePrefixIterator() {
            public boolean hasNext() { return it.hasNext(); }

            public RoutePrefix next() { return it.next(); }
        };
    }

    private static StringIterator strings(List<String> list) {
        Iterator<String> it = list.iterator();
        return new StringIterator() {
            public boolean hasNext() { return it.hasNext(); }

            public String next() { return it.next(); }
        };
    }
}
