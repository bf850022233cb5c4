/*
 * Drives the Add screen of MainActivity through its Compose semantics tree under Robolectric, and
 * every test starts on an empty library. Tests reach Add from Home's pills and feed it typed text,
 * the clipboard, a camera frame or a picked document. They then check the messages shown and the
 * servers the MainViewModel holds. The nested Files provider serves picked documents from the
 * app's cache folder, so pick writes the file before the picker's result is delivered, and a test
 * that picks must first register Files under the test.files authority.
 */
package com.telvono.app.ui

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.telvono.app.MainActivity
import com.telvono.app.MainViewModel
import com.telvono.app.R
import com.telvono.app.StoredLibrary
import com.telvono.app.host.StandInCamera
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory

/**
 * Robolectric supplies the Android framework, so permission requests, started services and started
 * activities are recorded by its shadows rather than carried out.
 */
@RunWith(RobolectricTestRunner::class)
class AddScreenTest {
    /**
     * Not a rule of its own: the chain below wraps it inside the library rule, so the library is
     * stored before this rule launches MainActivity.
     */
    private val rule = createAndroidComposeRule<MainActivity>()

    /** Each test starts on an empty library. */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(StoredLibrary { _, _ -> }).around(rule)
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each read asks ViewModelProvider for the MainViewModel of the activity the rule
     * holds at that moment.
     */
    private val model get() = ViewModelProvider(rule.activity)[MainViewModel::class.java]
    /**
     * Both links point at loopback, and their fragments give the remarks Alpha and Beta.
     */
    private val alpha = "vless://11111111-2222-3333-4444-555555555555@127.0.0.1:8443?encryption=none&type=tcp#Alpha"
    private val beta = "trojan://secret@127.0.0.1:9443?type=tcp#Beta"

    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)
    /**
     * Waits for the text to appear, scrolls its node into view, clicks it and lets the UI settle,
     * so a click can follow a screen change that lands asynchronously.
     */
    private fun click(text: String) = shows(text).let { rule.onNodeWithText(text).performScrollTo().performClick() }.also { rule.waitForIdle() }
    /**
     * Polls for up to 10 seconds for at least one node carrying the text, and waitUntil throws if
     * none appears in time.
     */
    private fun shows(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }
    /**
     * Acts on the one node that accepts text, so the screen must show exactly one editable field;
     * the replacement overwrites whatever the field held.
     */
    private fun type(text: String) = rule.onNode(hasSetTextAction()).performTextReplacement(text)
    /**
     * Null clears the clipboard; any other text becomes a plain-text clip with an empty label.
     */
    private fun clip(text: String?) = app.getSystemService(ClipboardManager::class.java)!!.run {
        if (text == null) clearPrimaryClip() else setPrimaryClip(ClipData.newPlainText("", text))
    }
    /**
     * A set bit in the 240 by 240 matrix is a dark module of the code.
     */
    private fun qr(text: String): BitMatrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)

    /** Answers the document picker with [name] from the test's files provider. */
    private fun pick(name: String, bytes: ByteArray) {
        // Written before the picker is answered, because Files.openFile reads the cache file named
        // by the URI's last segment.
        File(app.cacheDir, name).writeBytes(bytes)
        click(s(R.string.add_file))
        // The click should start the document picker for a result, and Robolectric records that
        // start instead of showing a picker.
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://test.files/$name")))
        rule.waitForIdle()
    }

    /** As on a device, bytes that are no image decode to nothing. */
    @Before
    fun strictImages() = ShadowBitmapFactory.setAllowInvalidImageData(false)

    /**
     * StandInCamera.frame is a shared object property, so it is cleared to keep a frame set by one
     * test out of the next.
     */
    @After
    fun noFrame() { StandInCamera.frame = null }

    @Test
    fun typedLinksImportThenReturnHomeAndConnect() {
        // Opens Add from Home, where its text field takes the link.
        click(s(R.string.home_add_subscription))
        // Not a link the app recognises, so Connect reports import_unsupported and leaves the
        // field on screen.
        type("hello")
        click(s(R.string.add_connect))
        shows(s(R.string.import_unsupported))
        // Two links separated by a newline, replacing "hello", so both are imported.
        type("$alpha\n$beta")
        click(s(R.string.add_connect))
        shows(s(R.string.imported_servers, 2))
        assertEquals(2, model.uiState.servers.size)
        // A successful import leaves Add, so no editable field remains.
        rule.onNode(hasSetTextAction()).assertDoesNotExist()
        // Connecting starts the service, or first asks for VPN consent.
        rule.waitUntil(10_000) {
            shadowOf(app).peekNextStartedService()?.action == "com.telvono.app.action.START_VPN" ||
                shadowOf(rule.activity).peekNextStartedActivityForResult() != null
        }
    }

    @Test
    fun clipboardPillAndPasteRow() {
        // Cleared before Add opens, so the clipboard pill shows clip_empty.
        clip(null)
        click(s(R.string.home_add_subscription))
        shows(s(R.string.clip_empty))
        clip("$alpha\n$beta")
        click(s(R.string.add_paste))
        // Paste copies the clip into the field verbatim, newline included.
        shows("$alpha\n$beta")
    }

    @Test
    fun qrPillAsksForTheCameraAndScansAFrame() {
        // The QR pill asks for the camera permission, which the test then answers.
        click(s(R.string.lavender_home_qr))
        val request = shadowOf(rule.activity).lastRequestedPermission
        // Denying the request makes the screen explain the camera permission and offer the app's
        // permission settings.
        rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        shows(s(R.string.qr_camera_permission))
        shows(s(R.string.qr_app_permissions))
        val code = qr(alpha)
        // Row-major luminance: index i is x = i % width, y = i / width; a dark module gives 0 and
        // a light one -1 (0xFF). For example, at width 240, i = 481 reads the module at x = 1, y =
        // 2.
        StandInCamera.frame = StandInCamera.Frame(code.width, code.height, ByteArray(code.width * code.height) { i ->
            if (code[i % code.width, i / code.width]) 0 else -1
        })
        // Granted only after the frame is set, so the scan that follows decodes alpha and shows
        // qr_ready.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        click(s(R.string.qr_scan))
        shows(s(R.string.qr_ready))
    }

    @Test
    fun chosenFilesAreReadValidatedAndDiscarded() {
        // Registers Files under test.files so the URIs pick answers with resolve.
        Robolectric.setupContentProvider(Files::class.java, "test.files")
        click(s(R.string.home_add_subscription))
        // Files reports this name as text/plain because it doesn't end in .png, yet the bytes
        // still produce file_unsupported.
        pick("garbage.bin", byteArrayOf(0xff.toByte(), 0xfe.toByte(), 0))
        shows(s(R.string.file_unsupported))
        pick("links.txt", "$alpha\n$beta".toByteArray())
        shows(s(R.string.file_ready))
        // Returns to a text field after a file has been read.
        click(s(R.string.enter_another_link))
        rule.onNode(hasSetTextAction()).assertExists()
        val code = qr(beta)
        val image = BufferedImage(code.width, code.height, BufferedImage.TYPE_INT_RGB)
        // Black pixels for set bits and white (0xffffff) for the rest, indexed by x and y
        // directly.
        for (x in 0 until code.width) for (y in 0 until code.height) image.setRGB(x, y, if (code[x, y]) 0 else 0xffffff)
        // Files reports the .png as image/png, and the decoded code shows qr_ready.
        pick("code.png", java.io.ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray())
        shows(s(R.string.qr_ready))
        click(s(R.string.add_connect))
        // A count of 1 shows that the text file's two links were not carried into this import.
        shows(s(R.string.imported_servers, 1))
    }

    /** The files the document picker hands back, from the app's cache folder. */
    class Files : ContentProvider() {
        /**
         * Nothing needs setting up, so the provider reports that it started.
         */
        override fun onCreate() = true
        /**
         * Decides by extension alone: a path ending in .png is image/png, and any other path,
         * garbage.bin included, is text/plain.
         */
        override fun getType(uri: Uri) = if (uri.path!!.endsWith(".png")) "image/png" else "text/plain"
        /**
         * Opens the cache file named by the URI's last segment, read-only;
         * ParcelFileDescriptor.open throws FileNotFoundException if pick never wrote it.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(context!!.cacheDir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
        /**
         * Only the type and the file are served; the query, insert, update and delete methods
         * return null or 0.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    }
}
