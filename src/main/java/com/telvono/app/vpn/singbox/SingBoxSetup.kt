package com.telvono.app.vpn.singbox

import android.content.Context
import android.util.Log
import com.telvono.app.vpn.NativeLogSanitizer
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.SetupOptions

object SingBoxSetup {
    @Volatile private var done = false

    /**
     * Synchronized so concurrent callers cannot run Libbox.setup twice before done is set.
     */
    @Synchronized
    fun ensure(context: Context) {
        // Always scrub legacy configuration.json snapshots, including after setup already ran
        // in this process.  The process-local guard below only covers the native setup and log.
        SingBoxConfigHygiene.scrub(context.filesDir, context.cacheDir)

        if (done) return
        Libbox.setup(
            SetupOptions().apply {
                basePath = context.filesDir.absolutePath + "/"
                workingPath = context.cacheDir.absolutePath + "/"
                // Lies under the cache dir, so the working-dir scrub also walks temporary files.
                tempPath = context.cacheDir.absolutePath + "/tmp/"
                logMaxLines = 500
                appVersion = context.packageManager
                    .getPackageInfo(context.packageName, 0).versionName.orEmpty()
            },
        )
        // Версию логируем редактированной — без сетевых/внутренних идентификаторов
        // из строки ядра в logcat.
        Log.i(
            "TELVONO_Core",
            "sing-box=${NativeLogSanitizer.sanitize(Libbox.version(), 80)}; " +
                NativeLogSanitizer.sanitize(Libbox.goVersion(), 80),
        )
        // Set only after setup and logging succeed; if either throws, the next call retries setup.
        done = true
    }
}
