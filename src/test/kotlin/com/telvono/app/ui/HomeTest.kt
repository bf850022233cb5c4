/*
 * Clicks through the Home screen of MainActivity under Robolectric, and each test starts from a
 * library seeded from its @Library annotation. The library rule writes a ServerStore file before
 * the compose rule launches the activity, and tests wait for the MainViewModel to report the load
 * done or failed before acting. The tests play the VPN service themselves: they read the START and
 * STOP intents the screen sends from Robolectric's shadows, acknowledge them, and drive status
 * through VpnStateRepository. Snackbar text is caught by pausing the main clock so that the
 * message cannot time out unseen.
 */
package com.telvono.app.ui

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.SystemClock
import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.telvono.app.MainActivity
import com.telvono.app.MainViewModel
import com.telvono.app.R
import com.telvono.app.StoredLibrary
import com.telvono.app.core.storage.AndroidProfileCipher
import com.telvono.app.core.storage.LibraryRepository
import com.telvono.app.core.storage.ServerStore
import com.telvono.app.vpn.RoutePlan
import com.telvono.app.vpn.VpnCommand
import com.telvono.app.vpn.VpnStateRepository
import com.telvono.app.vpn.VpnStatus
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** The library a test starts from, stored before MainActivity starts. */
@Retention(AnnotationRetention.RUNTIME)
annotation class Library(vararg val manual: String, val subscription: String = "", val corrupt: Boolean = false)

/** Each Home job from MainActivity, clicked through the semantics tree on a library stored beforehand. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * A getter, so it reads the application of the test that is running.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val rule = createAndroidComposeRule<MainActivity>()
    private val library = StoredLibrary { file, description ->
        val seed = description.getAnnotation(Library::class.java)
        val store = ServerStore(file, AndroidProfileCipher())
        // Manual links are merged with no subscription URL and an empty name.
        if (seed?.manual?.isNotEmpty() == true) store.merge(seed.manual.toList(), null, "", 1L)
        // A non-empty subscription URL stores GAMMA as that subscription's only server, under the
        // name "Example".
        if (seed?.subscription?.isNotEmpty() == true) store.merge(listOf(GAMMA), seed.subscription, "Example", 1L)
        // Runs after any merges and overwrites the file with text that isn't JSON, so the
        // activity's load fails.
        if (seed?.corrupt == true) file.writeText("{ not json")
    }
    /**
     * The library rule is outermost, so seeding finishes before MainActivity launches.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(library).around(rule)
    private val activity get() = rule.activity
    private val model get() = ViewModelProvider(activity)[MainViewModel::class.java]

    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)
    /**
     * Unlike the other test classes, it doesn't wait for the text first, so the node must already
     * exist when this is called.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performClick().also { rule.waitForIdle() }
    private fun clickLabel(label: String) = rule.onNodeWithContentDescription(label).performClick().also { rule.waitForIdle() }
    /**
     * Takes the first of all matches because the same text can sit in several nodes; indexing
     * fails if there are none.
     */
    private fun shows(text: String, substring: Boolean = false) = rule.onAllNodesWithText(text, substring)[0].assertExists()
    /** A snackbar message, read before the clock runs it out. */
    private fun message(text: String, substring: Boolean = false, action: () -> Unit) {
        rule.waitForIdle()
        // With the clock paused, the snackbar's display time can't elapse while the action and
        // idling run.
        rule.mainClock.autoAdvance = false
        action()
        rule.waitForIdle()
        // One second of frames lets the message appear, and the clock advances no further before
        // the check.
        rule.mainClock.advanceTimeBy(1_000)
        shows(text, substring)
        // Restored so later waits advance the clock again.
        rule.mainClock.autoAdvance = true
    }
    /**
     * Pops the oldest service intent Robolectric recorded, so successive calls see successive
     * starts.
     */
    private fun nextService() = shadowOf(app).nextStartedService
    /**
     * Waits up to TIMEOUT for either outcome, so it also serves the tests whose library is
     * corrupt.
     */
    private fun launch() = waitFor { model.uiState.libraryLoaded || model.uiState.libraryLoadFailed }

    private fun waitFor(done: () -> Boolean) = rule.waitUntil(TIMEOUT, done)

    private fun vpn(status: VpnStatus, failClosed: Boolean = false) {
        // Moves the shared VPN state as the service would, and the screen redraws from it on idle.
        VpnStateRepository.transitionTo(status, failClosed = failClosed)
        rule.waitForIdle()
    }

    /** The click sends STOP, which the service (this test) acknowledges. */
    private fun stopped(action: () -> Unit = { click(s(R.string.cancel_connection)) }) {
        action()
        // The click must have produced STOP_VPN as the next recorded service start.
        val stop = nextService()
        assertEquals("com.telvono.app.action.STOP_VPN", stop.action)
        // Echoes the command id from the intent back with STOP, standing in for the service's
        // reply; 0 is used if the extra is missing.
        VpnStateRepository.acknowledge(stop.getLongExtra("com.telvono.app.extra.COMMAND_ID", 0), VpnCommand.STOP)
        rule.waitForIdle()
    }

    @Test
    @Library(ALPHA, BETA)
    fun primaryButtonConnectsThroughConsentShowsTheSessionAndDisconnects() {
        launch()
        // A non-null prepare result means consent is still needed, so Connect shows
        // status_permission and starts the consent activity.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        click(s(R.string.connect))
        shows(s(R.string.status_permission))
        val consent = shadowOf(activity).nextStartedActivityForResult
        // RESULT_OK with no data grants consent, after which START_VPN is sent.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        rule.waitForIdle()
        val start = nextService()
        assertEquals("com.telvono.app.action.START_VPN", start.action)
        shows(s(R.string.status_connecting))
        VpnStateRepository.acknowledge(start.getLongExtra("com.telvono.app.extra.COMMAND_ID", 0), VpnCommand.START)
        // Connected 65 000 ms earlier, so the session timer reads 65 s = 1 min 5 s, shown as
        // 01:05.
        VpnStateRepository.update {
            it.copy(status = VpnStatus.CONNECTED, serverRemark = "Alpha", serverProfileId = RoutePlan.profileId(ALPHA),
                connectedAtElapsedMs = SystemClock.elapsedRealtime() - 65_000)
        }
        rule.waitForIdle()
        shows(s(R.string.lavender_home_vpn_on))
        shows("Alpha")
        rule.onNodeWithContentDescription("01:05", substring = true).assertExists()
        stopped { click(s(R.string.disconnect)) }
    }

    @Test
    @Library(ALPHA)
    fun cancelWhileConnectingConfirmsWhenFailClosedAndBlockedOffersVpnSettings() {
        launch()
        // Cancelling a plain connecting state sends STOP at once.
        vpn(VpnStatus.CONNECTING)
        stopped()
        vpn(VpnStatus.CONNECTING, failClosed = true)
        // With fail-closed, cancelling asks for confirmation first, so no service start is
        // recorded yet.
        click(s(R.string.cancel_connection))
        assertNull(shadowOf(app).peekNextStartedService())
        // Confirming with release_block is what sends STOP.
        stopped { click(s(R.string.release_block)) }
        // An error under fail-closed shows the blocked state, and its button opens the system VPN
        // settings.
        vpn(VpnStatus.ERROR, failClosed = true)
        shows(s(R.string.reference_home_blocked_subtitle))
        click(s(R.string.settings_open_vpn_settings))
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    @Library(ALPHA, BETA, subscription = SUB)
    fun pickersSelectServerAutomaticAndSubscriptionAndLeadToTheLibrary() {
        launch()
        click(s(R.string.lavender_home_server))
        // Picking a server records its link as selectedServerUri, and Automatic clears it to null.
        click("Beta")
        assertEquals(BETA, model.uiState.selectedServerUri)
        click(s(R.string.lavender_home_server))
        click(s(R.string.automatic))
        assertNull(model.uiState.selectedServerUri)
        click(s(R.string.lavender_home_subscription))
        // "Example" is the name the library rule stored with SUB.
        click("Example")
        assertEquals(SUB, model.uiState.selectedSubscriptionUrl)
        click(s(R.string.lavender_home_subscription))
        // The link button of a subscription hands that subscription to the SubscriptionLinkEditor
        // view model.
        clickLabel(s(R.string.subscription_link_for, "Example"))
        assertEquals(SUB, ViewModelProvider(activity)[SubscriptionLinkEditor::class.java].original?.url)
        click(s(R.string.lavender_home_server))
        click(s(R.string.manage_profiles))
        shows(s(R.string.routes_title))
    }

    @Test
    @Library(ALPHA)
    fun pickerWithNothingToPickLeadsToAdd() {
        launch()
        // With only a manual server, the subscription picker has nothing to pick and offers Add
        // instead.
        click(s(R.string.lavender_home_subscription))
        click(s(R.string.add_title))
        rule.onNode(hasSetTextAction()).assertExists()
    }

    @Test
    @Library(corrupt = true)
    fun failedLibraryRecoversAfterConfirmation() {
        launch()
        click(s(R.string.library_recover))
        shows(s(R.string.library_recover_title))
        // Formats the reset message with an empty argument, keeps the text before its first period
        // and matches it as a substring, so only that leading part has to agree with what the app
        // shows.
        message(s(R.string.library_reset_backup, "").substringBefore("."), substring = true) {
            rule.onNodeWithText(s(R.string.library_recover_confirm)).performClick()
            waitFor { !model.uiState.libraryLoadFailed }
        }
        // After the reset the library is empty, so Home shows the first-profile prompt.
        shows(s(R.string.first_profile_title))
    }

    @Test
    @Library(corrupt = true)
    fun failedLibraryRetriesOnceTheStoreReadsAgain() {
        launch()
        // The start's load and its subscription check each read the store, and fail.
        waitFor { LibraryRepository.get(app).snapshot.value.revision == 2L }
        // Deletes the corrupt file first so the merge doesn't start from the unreadable text, then
        // stores ALPHA in its place.
        File(app.filesDir, "telvono-store.json").run {
            delete()
            ServerStore(this, AndroidProfileCipher()).merge(listOf(ALPHA), null, "", 1L)
        }
        // The failed subscription check's message gives way before the panel is tapped.
        waitFor { model.uiState.lastMessage == null }
        // Retry is offered in more than one node; the last match is scrolled into view and
        // clicked.
        rule.onAllNodesWithText(s(R.string.library_retry)).onLast().performScrollTo().performClick()
        // Success means the load no longer fails and the one server written above is listed.
        waitFor { !model.uiState.libraryLoadFailed && model.uiState.servers.size == 1 }
        shows(s(R.string.connect))
    }

    @Test
    fun emptyLibraryPillsOpenAddWithClipboardOrQr() {
        launch()
        // With no @Library the library is empty, and Add picks up this link from the clipboard.
        app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("link", ALPHA))
        click(s(R.string.home_add_subscription))
        shows(ALPHA)
        activity.onBackPressedDispatcher.onBackPressed()
        rule.waitForIdle()
        click(s(R.string.lavender_home_qr))
        // The QR pill opens a screen with a back button, whatever the camera permission.
        rule.onNodeWithContentDescription(s(R.string.back)).assertExists()
    }

    @Test
    @Library(ALPHA)
    fun shortcutTrayAndTelegramBotOpenTheirAppsOrSayWhyNot() {
        launch()
        rule.onNodeWithContentDescription("Telegram").performScrollTo()
        // No Telegram app is registered yet, so its shortcut reports that it is unavailable.
        message(s(R.string.lavender_shortcut_unavailable)) { rule.onNodeWithContentDescription("Telegram").performClick() }
        val telegram = ComponentName("org.telegram.messenger.web", "org.telegram.messenger.web.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(telegram)
        // Registers a launcher activity for the package so resolving its launch intent finds it.
        shadowOf(app.packageManager).addIntentFilterForActivity(telegram, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        // The message covers the tray until it gives way.
        waitFor { model.uiState.lastMessage == null }
        clickLabel("Telegram")
        assertEquals(telegram, shadowOf(app).nextStartedActivity.component)
        rule.onNodeWithText(s(R.string.home_telegram_bot)).performScrollTo()
        click(s(R.string.home_telegram_bot))
        // With activity checks off, Robolectric records the bot's tg: link without needing an app
        // for it.
        assertEquals("tg", shadowOf(app).nextStartedActivity.data?.scheme)
        // With no app for either link, the bot cannot be opened.
        shadowOf(app).checkActivities(true)
        message(s(R.string.home_telegram_bot_unavailable)) { rule.onNodeWithText(s(R.string.home_telegram_bot)).performClick() }
    }

    @Test
    @Library(ALPHA)
    fun headerSettingsOpensSettingsAndBackReturnsHome() {
        launch()
        // The header's settings button and the back navigation are checked by their content
        // descriptions.
        clickLabel(s(R.string.settings_title))
        shows(s(R.string.settings_title))
        // System back and the screen's own back button must each return to Home.
        activity.onBackPressedDispatcher.onBackPressed()
        rule.waitForIdle()
        shows(s(R.string.connect))
        clickLabel(s(R.string.settings_title))
        clickLabel(s(R.string.back))
        shows(s(R.string.connect))
    }

    private companion object {
        /**
         * Twenty seconds for waitFor.
         */
        const val TIMEOUT = 20_000L
        const val ALPHA = "vless://11111111-2222-3333-4444-555555555555@127.0.0.1:8443?encryption=none&type=tcp#Alpha"
        const val BETA = "trojan://secret@127.0.0.1:9443?type=tcp#Beta"
        const val SUB = "https://sub.example/list"
        /**
         * Stored only as the server of a seeded subscription.
         */
        const val GAMMA = "trojan://other@127.0.0.1:9444?type=tcp#Gamma"
    }
}
