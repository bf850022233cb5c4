package com.telvono.app.vpn.singbox

import java.io.File
import java.io.IOException

/**
 * Remove legacy sing-box snapshots named `configuration.json`.
 *
 * Both the application's base path and every file under the working directory are searched.
 * Failure is visible: any snapshot that exists but cannot be deleted raises an [IOException].
 */
object SingBoxConfigHygiene {
    private const val SNAPSHOT_NAME = "configuration.json"

    @Throws(IOException::class)
    fun scrub(baseDir: File, workingDir: File) {
        // A linked set keeps each path once, so a file found by both searches is deleted once, in
        // discovery order.
        val targets = linkedSetOf<File>()
        targets += File(baseDir, SNAPSHOT_NAME)

        // A missing or non-directory working dir is skipped; only the base-path snapshot is then
        // checked.
        if (workingDir.isDirectory) {
            workingDir.walkTopDown()
                .filter { it.isFile && it.name == SNAPSHOT_NAME }
                .forEach { targets += it }
        }

        // Files already absent are not failures; only existing files whose delete() returns false
        // remain.
        val remaining = targets.filter { it.exists() && !it.delete() }
        if (remaining.isNotEmpty()) {
            throw IOException("Не удалось удалить ${remaining.size} legacy sing-box snapshot")
        }
    }
}
