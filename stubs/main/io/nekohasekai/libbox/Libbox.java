// Stand-in for io.nekohasekai.libbox.Libbox, the gomobile binding of sing-box: setup makes the
// engine's directories; the versions name this stand-in.
package io.nekohasekai.libbox;

import java.io.File;
import java.io.IOException;

public final class Libbox {
    private Libbox() {}

    public static void setup(SetupOptions options) throws Exception {
        for (String path : new String[] {options.getBasePath(), options.getWorkingPath(), options.getTempPath()}) {
            File dir = new File(path);
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("mkdir " + path);
        }
    }

    public static String version() {
        return "1.12.0-stand-in";
    }

    public static String goVersion() {
        return "go1.24 (stand-in)";
    }
}
