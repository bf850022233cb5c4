/*
 * Exercises the Routes screen and the subscription link dialog of MainActivity under Robolectric.
 * The library holds one manual server and a two-server subscription. Each server points at a
 * loopback port set up when the test instance is built: one listens, one has a filled backlog so
 * that a probe of it hangs, and one has nothing listening, so probes show a latency, a
 * cancellation and failures. The sockets are closed after each test in close. saveLink handles the
 * dialog's window, which never idles, by reading that window's semantics tree through
 * WindowManagerGlobal and pumping frames and the main looper by hand.
 */
package com.telvono.app.ui

import android.app.Application
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.AnnotatedString
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.telvono.app.MainActivity
import com.telvono.app.MainViewModel
import com.telvono.app.R
import com.telvono.app.StoredLibrary
import com.telvono.app.core.storage.AndroidProfileCipher
import com.telvono.app.core.storage.ServerStore
import com.telvono.app.vpn.VpnStateRepository
import com.telvono.app.vpn.VpnStatus
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Routes and the subscription link dialog from MainActivity, on a subscription and a manual server stored beforehand. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class RoutesTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Every socket here binds to loopback, so probes stay on this machine.
     */
    private val loopback = InetAddress.getLoopbackAddress()
    /** Takes connections into its backlog without accepting them: a probe reaches it. */
    private val listening = ServerSocket(0, 50, loopback)
    /** Its one-connection backlog is full, so a further connect waits: a probe of it runs until cancelled. */
    private val busy = ServerSocket(0, 1, loopback)
    /**
     * Connects two clients to busy at construction, each with a 1 s timeout, so its backlog is
     * taken before any probe runs; they stay open until close.
     */
    private val waiting = generateSequence { Socket() }.take(2).onEach { it.connect(busy.localSocketAddress, 1_000) }.toList()
    /**
     * Binds a free port, closes it and keeps only its number, so nothing listens there.
     */
    private val closedPort = ServerSocket(0, 1, loopback).run { close(); localPort }
    /**
     * Amsterdam reaches listening, Berlin reaches busy and Paris reaches the closed port.
     */
    private val amsterdam = "vless://$ID@127.0.0.1:${listening.localPort}?security=tls&type=tcp#Amsterdam"
    private val berlin = "trojan://secret@127.0.0.1:${busy.localPort}?security=tls#Berlin"
    private val paris = "vless://$ID@127.0.0.1:$closedPort?security=tls&type=tcp#Paris"
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(StoredLibrary { file, _ ->
        ServerStore(file, AndroidProfileCipher()).run {
            // Paris is merged as a manual server with no subscription URL.
            merge(listOf(paris), null, "", 1L)
            // Amsterdam and Berlin belong to the subscription named Alpha, stamped with the
            // current time.
            merge(listOf(amsterdam, berlin), SUBSCRIPTION, "Alpha", System.currentTimeMillis())
        }
    }).around(rule)
    private val model get() = ViewModelProvider(rule.activity)[MainViewModel::class.java]

    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)
    private fun waitFor(done: () -> Boolean) = rule.waitUntil(20_000, done)
    private fun shows(text: String) = waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun click(text: String) = shows(text).let { rule.onNodeWithText(text).performClick() }.also { rule.waitForIdle() }
    private fun clickLabel(label: String) = rule.onNodeWithContentDescription(label).performClick().also { rule.waitForIdle() }
    private fun openRoutes() {
        // Waits until all three seeded servers are loaded before opening the server picker.
        waitFor { model.uiState.servers.size == 3 }
        click(s(R.string.lavender_home_server))
        click(s(R.string.manage_profiles))
        shows(s(R.string.probe))
    }

    /**
     * Types [url] into the link dialog, saves it and returns the texts the dialog shows then, if it
     * still shows. Under Robolectric the dialog's text field keeps its window's layout pending, so
     * the compose rule never idles while the field shows: the dialog's semantics tree is acted on
     * here, and frames and the main looper run by hand until the save has answered.
     */
    private fun saveLink(url: String): List<String> {
        val link = ViewModelProvider(rule.activity)[SubscriptionLinkEditor::class.java]
        // Opens the editor only if it isn't already editing, so a second call can follow a save
        // that left the dialog open.
        if (!link.editing) rule.onNodeWithText(s(R.string.subscription_link_edit)).performClick()
        // From here the clock moves only through settle.
        rule.mainClock.autoAdvance = false
        // Three rounds, each of one frame and 100 ms of main looper time, so recompositions and
        // posted work both run.
        fun settle() = repeat(3) { rule.mainClock.advanceTimeByFrame(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        fun dialog(): List<SemanticsNode> {
            // Reads the private mViews list, which holds the root view of every window, through
            // reflection.
            @Suppress("UNCHECKED_CAST") val windows = WindowManagerGlobal::class.java.getDeclaredField("mViews")
                .apply { isAccessible = true }.get(WindowManagerGlobal.getInstance()) as List<View>
            // Descends the view hierarchy until it reaches views that own Compose semantics.
            fun roots(view: View): List<ViewRootForTest> = if (view is ViewRootForTest) listOf(view) else (view as? ViewGroup)?.children?.flatMap(::roots)?.toList().orEmpty()
            fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::nodes)
            // The activity's window comes first; the dialog's follows it.
            return windows.drop(1).flatMap(::roots).flatMap { nodes(it.semanticsOwner.rootSemanticsNode) }
        }
        settle()
        // The dialog's first node that accepts text has its set-text action invoked directly with
        // the link.
        dialog().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(url))
        settle()
        // Invokes the save button's click action, found by its label text.
        dialog().first { s(R.string.subscription_link_save) in texts(it) }.config[SemanticsActions.OnClick].action!!()
        val deadline = System.currentTimeMillis() + 20_000
        // Pumps until the editor stops saving or 20 s of wall time pass, so it can return while a
        // save is still running.
        while (link.saving && System.currentTimeMillis() < deadline) settle()
        settle()
        // An empty list means the dialog has closed; autoAdvance is restored before returning.
        return dialog().flatMap(::texts).also { rule.mainClock.autoAdvance = true }
    }

    /**
     * Nodes without text give an empty list.
     */
    private fun texts(node: SemanticsNode) = node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map(AnnotatedString::text)

    @After
    fun close() {
        // Clients first, then the servers; busy may already be closed, and closing a ServerSocket
        // twice has no effect.
        waiting.forEach(Socket::close)
        listOf(listening, busy).forEach(ServerSocket::close)
    }

    @Test
    fun serversProbeSelectAndSearch() {
        openRoutes()
        click(s(R.string.probe))
        // Berlin's probe hangs on the full backlog, so probing is still in progress when checked.
        assertTrue(model.uiState.probing)
        click(s(R.string.cancel_probe))
        // Cancelling ends probing and keeps no latencies, not even Amsterdam's.
        assertTrue(!model.uiState.probing && model.uiState.serverLatencies.isEmpty())
        // With busy closed as well, Berlin's probe fails instead of hanging, and the run can
        // finish.
        busy.close()
        click(s(R.string.probe))
        waitFor { !model.uiState.probing }
        // Amsterdam's measured latency, shown with the millisecond unit.
        shows("${model.uiState.serverLatencies.getValue(amsterdam)} ${s(R.string.unit_ms)}")
        // Paris (VLESS) and Berlin (TROJAN) both fail to connect.
        shows(s(R.string.route_tcp_unavailable, "VLESS"))
        shows(s(R.string.route_tcp_unavailable, "TROJAN"))

        click("Berlin")
        assertEquals(berlin, model.uiState.selectedServerUri)
        click(s(R.string.automatic))
        assertNull(model.uiState.selectedServerUri)

        clickLabel(s(R.string.reference_search_servers))
        rule.onNode(hasSetTextAction()).performTextInput("zzz")
        shows(s(R.string.no_results))
        // Replacing the query with "ams" hides Paris while Amsterdam stays listed.
        rule.onNode(hasSetTextAction()).performTextReplacement("ams")
        rule.onNodeWithText("Paris").assertDoesNotExist()
        click("Amsterdam")
        assertEquals(amsterdam, model.uiState.selectedServerUri)
        // Picking from the results selects the server and closes the search field.
        rule.onNode(hasSetTextAction()).assertDoesNotExist()
        clickLabel(s(R.string.reference_search_servers))
        clickLabel(s(R.string.clear_search))
        rule.onNode(hasSetTextAction()).assertDoesNotExist()
    }

    @Test
    fun subscriptionsRefreshAndRemovalAsksAndWaitsForTheConnection() {
        openRoutes()
        clickLabel("${s(R.string.refresh)} Alpha")
        // A finished refresh can be started again.
        waitFor { model.uiState.refreshOperations[SUBSCRIPTION]?.status == MainViewModel.ImportStatus.FAILED }
        rule.onNodeWithContentDescription("${s(R.string.refresh)} Alpha").assertIsEnabled()
        clickLabel(s(R.string.subscription_link_for, "Alpha"))
        assertEquals(SUBSCRIPTION, ViewModelProvider(rule.activity)[SubscriptionLinkEditor::class.java].original?.url)
        click(s(R.string.close_picker))

        click("Paris")
        // Paris is selected and the VPN reports connected, so removing it is refused with
        // profile_in_use.
        VpnStateRepository.transitionTo(VpnStatus.CONNECTED)
        clickLabel(s(R.string.server_actions, "Paris"))
        click(s(R.string.remove_server))
        click(s(R.string.remove))
        shows(s(R.string.profile_in_use))
        VpnStateRepository.transitionTo(VpnStatus.DISCONNECTED)
        clickLabel(s(R.string.server_actions, "Paris"))
        click(s(R.string.remove_server))
        // Cancelling the confirmation leaves all three servers.
        click(s(R.string.cancel))
        assertEquals(3, model.uiState.servers.size)
        clickLabel("${s(R.string.remove_subscription)} Alpha")
        click(s(R.string.remove))
        // Removing the subscription removes its two servers, leaving only the manual Paris.
        waitFor { model.uiState.subscriptions.isEmpty() && model.uiState.servers.map { it.remark } == listOf("Paris") }
    }

    @Test
    fun linkDialogCopiesSharesAndSavesAnEditedLink() {
        openRoutes()
        clickLabel(s(R.string.subscription_link_for, "Alpha"))
        shows(SUBSCRIPTION)
        click(s(R.string.subscription_link_copy))
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(SUBSCRIPTION, clip.getItemAt(0).text)
        // The copied clip is marked sensitive in its description extras.
        assertTrue(clip.description.extras!!.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE))
        shows(s(R.string.subscription_link_copied))
        click(s(R.string.subscription_link_share))
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Share goes through a chooser whose wrapped intent carries the link as EXTRA_TEXT.
        assertEquals(SUBSCRIPTION, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))

        // A plain http link is refused with import_insecure_url, and the dialog stays open.
        assertTrue(s(R.string.import_insecure_url) in saveLink("http://127.0.0.1:9/plain"))
        // An https link saves and closes the dialog, so no texts remain.
        assertTrue(saveLink(MOVED).isEmpty())
        // The subscription keeps its place and takes the new URL.
        assertEquals(listOf(MOVED), model.uiState.subscriptions.map { it.url })
        assertEquals(s(R.string.subscription_link_saved), ShadowToast.getTextOfLatestToast())
    }

    private companion object {
        const val ID = "0f1e2d3c-4b5a-4697-8877-665544332211"
        const val SUBSCRIPTION = "https://127.0.0.1:9/alpha"
        /**
         * Differs from SUBSCRIPTION only in its path.
         */
        const val MOVED = "https://127.0.0.1:9/beta"
    }
}
