/*
 * Drives MainActivity under Robolectric and Compose testing, with one VLESS server stored before
 * launch, and checks what the settings screen does. Each toggle is read back from a fresh
 * SettingsStore, and turning diagnostics off while CONNECTED sends a start intent to the VPN
 * service. System screens open through intents, choosing Russian sets the app locale, and the
 * exclusions list can be searched, toggled and cleared. The RuleChain writes the store before the
 * activity starts, and each step waits on MainViewModel's uiState or on the store rather than on
 * timing.
 */
package com.telvono.app.ui

import android.app.Application
import android.app.LocaleManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.telvono.app.MainActivity
import com.telvono.app.MainViewModel
import com.telvono.app.R
import com.telvono.app.SettingsStore
import com.telvono.app.StoredLibrary
import com.telvono.app.core.storage.AndroidProfileCipher
import com.telvono.app.core.storage.ServerStore
import com.telvono.app.vpn.VpnStateRepository
import com.telvono.app.vpn.VpnStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

/** Settings and App exclusions from MainActivity, on a server stored beforehand. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class SettingsTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Not annotated as a rule itself: it runs only inside chain, after the outer rule, so the
     * activity first starts with the server already stored.
     */
    private val rule = createAndroidComposeRule<MainActivity>()
    /**
     * The outer rule writes SERVER into the ServerStore file it is given; the lambda's second
     * argument is unused.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(StoredLibrary { file, _ ->
        ServerStore(file, AndroidProfileCipher()).merge(listOf(SERVER), null, "", 1L)
    }).around(rule)
    /**
     * Looked up on each access from the current activity's ViewModelProvider, so it returns the
     * MainViewModel the screen itself reads.
     */
    private val model get() = ViewModelProvider(rule.activity)[MainViewModel::class.java]

    private fun text(id: Int) = app.getString(id)
    /**
     * rule.waitUntil polls for up to 20 000 ms and throws a ComposeTimeoutException if the
     * condition never holds.
     */
    private fun waitFor(done: () -> Boolean) = rule.waitUntil(20_000, done)
    /**
     * Waiting for idle after each click lets recomposition and the click's handlers settle before
     * the next lookup or store read.
     */
    private fun click(label: String) = rule.onNodeWithText(label).performClick().also { rule.waitForIdle() }
    private fun openSettings() {
        // The settings icon is clicked only once the stored server is listed, which shows the
        // outer rule's store has been loaded.
        waitFor { model.uiState.servers.isNotEmpty() }
        rule.onNodeWithContentDescription(text(R.string.settings_title)).performClick()
    }

    @Test
    fun settingsPersistReconnectAndOpenTheirPickersAndSystemScreens() {
        openSettings()
        click(text(R.string.settings_autoconnect))
        click(text(R.string.settings_autoupdate))
        click(text(R.string.settings_bypass_ru))
        // A new SettingsStore reads back what the clicks saved: after one click each, autoConnect
        // is true while subscription updates and the bypass are false.
        SettingsStore(app).run { assertEquals(listOf(true, false, false), listOf(autoConnect, autoUpdateSubscriptions, bypassRussianServices)) }
        click(text(R.string.settings_diagnostics))
        // Turning diagnostics on goes through a confirmation, and consent is saved only after its
        // allow button.
        click(text(R.string.diagnostics_allow))
        assertTrue(SettingsStore(app).networkDiagnosticsConsent)
        // Turned off while connected, diagnostics apply at once and the tunnel, already allowed,
        // reconnects.
        ShadowVpnService.setPrepareResult(null)
        VpnStateRepository.transitionTo(VpnStatus.CONNECTED)
        click(text(R.string.settings_diagnostics))
        assertFalse(SettingsStore(app).networkDiagnosticsConsent)
        // nextStartedService takes the oldest service intent Robolectric recorded; its START_VPN
        // action shows the change went out as a start command to the tunnel service.
        assertEquals("com.telvono.app.action.START_VPN", shadowOf(app).nextStartedService.action)

        click(text(R.string.settings_notifications))
        val notifications = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.action)
        // The intent carries this package in EXTRA_APP_PACKAGE, which the system's app
        // notification screen reads to know which app to show.
        assertEquals(app.packageName, notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        click(text(R.string.settings_alwayson))
        // The always-on entry first shows an explanation, matched as a substring of the shown
        // text, and its button then opens the system VPN settings.
        rule.onNodeWithText(text(R.string.system_vpn_detail), substring = true).assertExists()
        click(text(R.string.settings_open_vpn_settings))
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(app).nextStartedActivity.action)

        click(text(R.string.settings_language))
        click(text(R.string.language_russian))
        // LocaleManager holds the per-app locale, so "ru" here shows the choice was applied
        // through it rather than only saved.
        assertEquals("ru", app.getSystemService(LocaleManager::class.java)!!.applicationLocales.toLanguageTags())
        // The system answers a new app locale by recreating the activity in it.
        RuntimeEnvironment.setQualifiers("+ru")
        rule.activityRule.scenario.recreate()
        // The literal Russian label appears only if the recreated activity loaded its strings
        // under the ru qualifier.
        rule.onNodeWithText("Язык").assertExists()
    }

    @Test
    fun appExclusionsListSearchToggleAndClear() {
        // Two launcher activities are registered with fixed labels through nonLocalizedLabel, so
        // the exclusions screen has Maps and Mail to list without any resources.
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
        // The list fills in after the click, so the test waits until Mail is shown before it
        // filters.
        waitFor { rule.onAllNodesWithText("Mail").fetchSemanticsNodes().isNotEmpty() }
        // The search box is found as the node with a set-text action. "map" differs in case from
        // the label Maps but is part of com.example.maps, so either a case-insensitive match or a
        // package match keeps Maps, while Mail must drop out.
        rule.onNode(hasSetTextAction()).performTextInput("map")
        rule.onNodeWithText("Mail").assertDoesNotExist()
        click("Maps")
        // The store is written after the click, so the test polls until the set holds only the
        // Maps package.
        waitFor { SettingsStore(app).vpnExcludedApps == setOf("com.example.maps") }
        click(text(R.string.split_clear))
        // Clear must empty both the screen's state and the stored set.
        waitFor { model.uiState.excludedApps.isEmpty() && SettingsStore(app).vpnExcludedApps.isEmpty() }
    }

    private companion object {
        /**
         * A VLESS link to loopback with TLS over TCP; the remark after # is Paris.
         */
        const val SERVER = "vless://0f1e2d3c-4b5a-4697-8877-665544332211@127.0.0.1:8443?security=tls&type=tcp#Paris"
    }
}
