// Stand-in for libbox OverrideOptions (gomobile binding of sing-box): per-start overrides of the config.
package io.nekohasekai.libbox;

public final class OverrideOptions {
    private boolean autoRedirect;
    private StringIterator excludePackage;

    public boolean getAutoRedirect() { return autoRedirect; }

    public void setAutoRedirect(boolean value) { autoRedirect = value; }

    public StringIterator getExcludePackage() { return excludePackage; }

    public void setExcludePackage(StringIterator value) { excludePackage = value; }
}
