// Stand-in for libbox ConnectionOwner (gomobile binding of sing-box): who owns a connection.
package io.nekohasekai.libbox;

public final class ConnectionOwner {
    private int userId = -1;
    private String userName = "";
    private StringIterator androidPackageNames;

    public int getUserId() { return userId; }

    public void setUserId(int value) { userId = value; }

    public String getUserName() { return userName; }

    public void setUserName(String value) { userName = value; }

    public StringIterator getAndroidPackageNames() { return androidPackageNames; }

    public void setAndroidPackageNames(StringIterator value) { androidPackageNames = value; }
}
