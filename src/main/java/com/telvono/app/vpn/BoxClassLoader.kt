package com.telvono.app.vpn

import dalvik.system.PathClassLoader

/**
 * Loads the sing-box bindings over the app's APK paths with the native library paths of the
 * process's ABI. Delegates to [parent] first, so the loaded classes share the app's types.
 */
internal class BoxClassLoader(
    dexPath: String,
    librarySearchPath: String?,
    parent: ClassLoader?,
) : PathClassLoader(dexPath, librarySearchPath, parent)
