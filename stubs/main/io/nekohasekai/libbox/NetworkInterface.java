// Stand-in for libbox NetworkInterface (gomobile binding of sing-box): one interface the platform reports.
package io.nekohasekai.libbox;

public final class NetworkInterface {
    private String name;
    private int index;
    private int mtu;
    private int flags;
    private int type;
    private boolean metered;
    private StringIterator addresses;
    private StringIterator dnsServer;
    private StringIterator gateway;

    public String getName() { return name; }

    public void setName(String value) { name = value; }

    public int getIndex() { return index; }

    public void setIndex(int value) { index = value; }

    public int getMtu() { return mtu; }

    public void setMtu(int value) { mtu = value; }

    public int getFlags() { return flags; }

    public void setFlags(int value) { flags = value; }

    public int getType() { return type; }

    public void setType(int value) { type = value; }

    public boolean getMetered() { return metered; }

    public void setMetered(boolean value) { metered = value; }

    public StringIterator getAddresses() { return addresses; }

    public void setAddresses(StringIterator value) { addresses = value; }

    public StringIterator getDnsServer() { return dnsServer; }

    public void setDnsServer(StringIterator value) { dnsServer = value; }

    public StringIterator getGateway() { return gateway; }

    public void setGateway(StringIterator value) { gateway = value; }
}
