package com.telvono.app.ui

import android.app.Application
import android.app.LocaleManager
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
import java.io.File
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Settings from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class RoutesSettingsTest {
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
        rule.waitUntil(30_000) { model.uiState.servers.size == 3 }
    }

    @After
    fun close() {
        scenario.close()
        listening.close()
        LibraryRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)
    private fun click(label: String) = rule.onNodeWithText(label).performClick()
    private fun clickIcon(label: String) = rule.onNodeWithContentDescription(label).performClick()
    private fun openSettings() = clickIcon(text(R.string.settings_title))

    @Test
    fun settingsPersistOpenTheirPickersAndSystemScreens() {
        openSettings()
        click(text(R.string.settings_autoconnect))
        click(text(R.string.settings_autoupdate))
        click(text(R.string.settings_bypass_ru))
        SettingsStore(app).run { assertEquals(listOf(true, false, false), listOf(autoConnect, autoUpdateSubscriptions, bypassRussianServices)) }
        click(text(R.string.settings_diagnostics))
        click(text(R.string.diagnostics_allow))
        assertTrue(SettingsStore(app).networkDiagnosticsConsent)

        click(text(R.string.settings_notifications))
        val notifications = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.action)
        assertEquals(app.packageName, notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        click(text(R.string.settings_alwayson))
        rule.onNodeWithText(text(R.string.system_vpn_detail), substring = true).assertExists()
        click(text(R.string.settings_open_vpn_settings))
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(app).nextStartedActivity.action)

        click(text(R.string.settings_language))
        click(text(R.string.language_russian))
        assertEquals("ru", app.getSystemService(LocaleManager::class.java)!!.applicationLocales.toLanguageTags())
        // The system answers a new app locale by recreating the activity in it.
        RuntimeEnvironment.setQualifiers("+ru")
        scenario.recreate()
        rule.onNodeWithText("Язык").assertExists()
    }

    private companion object {
        const val ID = "0f1e2d3c-4b5a-4697-8877-665544332211"
        const val SUBSCRIPTION = "https://127.0.0.1:9/alpha"
    }
}
