// Stand-in for libbox SetupOptions (gomobile binding of sing-box): the paths and limits Libbox.setup takes.
package io.nekohasekai.libbox;

/**
 * Unset strings read null here, unlike gomobile's class, whose Go string fields start empty.
 */
public final class SetupOptions {
    private String basePath;
    private String workingPath;
    private String tempPath;
    private String appVersion;
    private long logMaxLines;

    public String getBasePath() { return basePath; }

    public void setBasePath(String value) { basePath = value; }

    public String getWorkingPath() { return workingPath; }

    public void setWorkingPath(String value) { workingPath = value; }

    public String getTempPath() { return tempPath; }

    public void setTempPath(String value) { tempPath = value; }

    public String getAppVersion() { return appVersion; }

    public void setAppVersion(String value) { appVersion = value; }

    public long getLogMaxLines() { return logMaxLines; }

    public void setLogMaxLines(long value) { logMaxLines = value; }
}
