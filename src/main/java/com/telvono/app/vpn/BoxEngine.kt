package com.telvono.app.vpn

import android.content.Context
import android.os.Build
import android.os.Process
import java.io.File

/** Engine contract; the implementation is loaded through its own [BoxClassLoader]. */
internal interface BoxEngine {
    fun start(configJson: String)
    fun stop()

    companion object {
        // Cached for the process and touched only inside the @Synchronized create, so SingBoxCore
        // is loaded once and every later session reuses it.
        private var bindings: Class<out BoxEngine>? = null

        /**
         * Loads `SingBoxCore` once through a [BoxClassLoader] over the app's APK paths and native
         * library paths, then creates a new instance for this session.
         */
        @Synchronized
        fun create(
            context: Context,
            session: Int,
            platform: ISingBoxPlatform,
            events: ISingBoxWorkerEvents,
            socketProtector: SocketProtector,
            excludedPackages: Array<String>,
        ): BoxEngine {
            val engine = bindings ?: loadBindings(context).also { bindings = it }
            // These parameter types must match SingBoxCore's constructor exactly, including
            // primitive int for session, or getConstructor throws.
            return engine
                .getConstructor(
                    Context::class.java,
                    Int::class.javaPrimitiveType,
                    ISingBoxPlatform::class.java,
                    ISingBoxWorkerEvents::class.java,
                    SocketProtector::class.java,
                    Array<String>::class.java,
                ).newInstance(context, session, platform, events, socketProtector, excludedPackages)
        }

        private fun loadBindings(context: Context): Class<out BoxEngine> {
            val app = context.applicationInfo
            val apkPaths = listOf(app.sourceDir) + (app.splitSourceDirs ?: emptyArray())
            // A process can load native libraries only for its own bitness, so only the matching
            // ABI list is searched.
            val abis = if (Process.is64Bit()) Build.SUPPORTED_64_BIT_ABIS else Build.SUPPORTED_32_BIT_ABIS
            // Split APKs carry their own (ABI-split) native libs.
            val libPaths = listOf(app.nativeLibraryDir) + apkPaths.flatMap { apk -> abis.map { abi -> "$apk!/lib/$abi" } }

            // asSubclass throws unless SingBoxCore implements this same BoxEngine class.
            return BoxClassLoader(
                apkPaths.joinToString(File.pathSeparator),
                libPaths.joinToString(File.pathSeparator),
                BoxEngine::class.java.classLoader,
            ).loadClass("com.telvono.app.vpn.singbox.SingBoxCore").asSubclass(BoxEngine::class.java)
        }
    }
}
