package com.telvono.app.ui

import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.telvono.app.MainActivity
import com.telvono.app.MainViewModel
import com.telvono.app.R
import com.telvono.app.SettingsStore
import com.telvono.app.core.storage.AndroidProfileCipher
import com.telvono.app.core.storage.LibraryRepository
import com.telvono.app.core.storage.ServerStore
import com.telvono.app.vpn.VpnStateRepository
import com.telvono.app.vpn.VpnStateSnapshot
import java.io.File
import java.net.ServerSocket
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** App exclusions from MainActivity, with launcher apps from the package manager. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class AppExclusionsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var app: Application
    private val listening = ServerSocket(0)
    private val closed = ServerSocket(0).run { close(); localPort }
    private val amsterdam = "vless://$ID@127.0.0.1:${listening.localPort}?security=tls&type=tcp#Amsterdam"
    private val berlin = "trojan://secret@127.0.0.1:$closed?security=tls#Berlin"
    private val manual = "vless://$ID@127.0.0.1:$closed?security=tls&type=tcp#Paris"
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var model: MainViewModel

    @Before
    fun launch() {
        app = ApplicationProvider.getApplicationContext()
        LibraryRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        ServerStore(File(app.filesDir, "telvono-store.json"), AndroidProfileCipher()).run {
            merge(listOf(manual), null, "", System.currentTimeMillis())
            merge(listOf(amsterdam, berlin), SUBSCRIPTION, "Alpha", System.currentTimeMillis())
        }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { model = ViewModelProvider(it)[MainViewModel::class.java] }
        settle { model.uiState.servers.size == 3 }
    }

    /** The model's work lands on the main looper, which is run here until [done]. */
    private fun settle(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        rule.waitForIdle()
    }

    @After
    fun close() {
        scenario.close()
        listening.close()
        LibraryRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        VpnStateRepository.update { VpnStateSnapshot() }
    }

    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)
    private fun click(label: String) = rule.onNodeWithText(label).performClick()
    private fun clickIcon(label: String) = rule.onNodeWithContentDescription(label).performClick()
    private fun openSettings() = clickIcon(text(R.string.settings_title))

    @Test
    fun appExclusionsListSearchToggleAndClear() {
        listOf("com.example.maps" to "Maps", "com.example.mail" to "Mail").forEach { (pkg, label) ->
            shadowOf(app.packageManager).addResolveInfoForIntent(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                ResolveInfo().apply {
                    activityInfo = ActivityInfo().apply {
                        packageName = pkg
                        name = "$pkg.Main"
                        nonLocalizedLabel = label
                        applicationInfo = ApplicationInfo().apply { packageName = pkg }
                    }
                },
            )
        }
        openSettings()
        click(text(R.string.split_title))
        settle { rule.onAllNodesWithText("Mail").fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasSetTextAction()).performTextInput("map")
        rule.onNodeWithText("Mail").assertDoesNotExist()
        click("Maps")
        settle { SettingsStore(app).vpnExcludedApps == setOf("com.example.maps") }
        click(text(R.string.split_clear))
        settle { model.uiState.excludedApps.isEmpty() && SettingsStore(app).vpnExcludedApps.isEmpty() }
    }

    private companion object {
        const val ID = "0f1e2d3c-4b5a-4697-8877-665544332211"
        const val SUBSCRIPTION = "https://127.0.0.1:9/alpha"
    }
}
