package com.telvono.app

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.telvono.app.core.storage.LibraryRepository
import com.telvono.app.vpn.VpnStateRepository
import com.telvono.app.vpn.VpnStateSnapshot
import java.io.File
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement

/**
 * Writes the library a test starts from into the app's store file before the app starts. The
 * repository, the view-model factory and the VPN state are one per process, but each test hosts a
 * new Application: all three start afresh, and none is left to the next test.
 */
class StoredLibrary(private val seed: (File, Description) -> Unit) : TestRule {
    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            reset()
            val app = ApplicationProvider.getApplicationContext<Application>()
            seed(File(app.filesDir, "telvono-store.json").apply { delete() }, description)
            try {
                base.evaluate()
            } finally {
                reset()
            }
        }
    }

    private fun reset() {
        LibraryRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        VpnStateRepository.update { VpnStateSnapshot() }
    }
}
