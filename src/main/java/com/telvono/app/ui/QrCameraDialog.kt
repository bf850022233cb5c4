/*
 * Shows a dialog that scans a QR code from the live camera and also offers to open an image
 * instead. QrCameraDialog holds the dialog state: the camera status, an unsupported-code flag and
 * a pause flag shared with the analyzer. It rebuilds all of that, including the camera preview,
 * whenever the attempt counter rises. QrCameraPreview binds a CameraX preview and a luma-frame
 * analyzer to the lifecycle and reports camera status on the main thread. It hands each decoded
 * text up once and sets the pause flag, so no further decodes run until the dialog clears it. The
 * dialog window is secure, so the camera feed is kept out of screenshots and screen capture.
 */
package com.telvono.app.ui

import android.os.SystemClock
import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.telvono.app.R
import com.telvono.app.core.QrTextReader
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay

/**
 * onResult returns whether the text was accepted. False shows an unsupported-code message with a
 * retry that resumes scanning, while true leaves scanning paused.
 */
@Composable
fun QrCameraDialog(
    onDismiss: () -> Unit,
    onOpenImage: () -> Unit,
    onResult: (String) -> Boolean
) {
    // Raising attempt resets every state keyed on it below and, through key(attempt), tears down
    // and rebuilds the camera preview.
    var attempt by remember { mutableIntStateOf(0) }
    var status by remember(attempt) { mutableStateOf(QrCameraStatus.Opening) }
    var unsupportedCode by remember(attempt) { mutableStateOf(false) }
    // Shared with the analyzer thread, which sets it when a code is decoded, while the retry
    // button clears it on the main thread, so an atomic is needed.
    val paused = remember(attempt) { AtomicBoolean(false) }
    // Caps the preview height at 42% of the screen; an 800dp-tall screen gives a 336dp cap.
    val cameraHeight = (LocalConfiguration.current.screenHeightDp * 0.42f).dp
    val lifecycleOwner = LocalLifecycleOwner.current

    // Keyed on status, so any status change cancels the pending timeout, and a return to Opening
    // starts a fresh one.
    LaunchedEffect(lifecycleOwner, attempt, status) {
        if (status == QrCameraStatus.Opening) {
            // repeatOnLifecycle cancels the wait when the screen leaves RESUMED and restarts the
            // full ten seconds on resume, so time in the background does not count.
            lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // Give up if the camera is still opening after ten seconds.
                delay(10_000)
                if (status == QrCameraStatus.Opening) status = QrCameraStatus.Unavailable
            }
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (status == QrCameraStatus.Unavailable || unsupportedCode) {
                // Retry appears only for a failed camera or a rejected code.
                TextButton(
                    onClick = {
                        if (status == QrCameraStatus.Unavailable) {
                            // Unavailable needs a full restart: fresh state, a new pause flag and
                            // a newly bound camera.
                            attempt++
                        } else {
                            // For a rejected code the camera is still bound, so clearing the flag
                            // and unpausing the analyzer is enough to resume decoding.
                            unsupportedCode = false
                            paused.set(false)
                        }
                    },
                    content = { Text(stringResource(R.string.qr_retry)) }
                )
            }
        },
        dismissButton = { TextButton(onDismiss, content = { Text(stringResource(R.string.cancel)) }) },
        title = { Text(stringResource(R.string.qr_scan)) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Once Unavailable, the preview leaves composition, which disposes its effect and
                // unbinds the camera.
                if (status != QrCameraStatus.Unavailable) {
                    Box(
                        modifier = Modifier.fillMaxWidth()
                            .heightIn(max = cameraHeight)
                            .aspectRatio(3f / 4f)
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color.Black),
                        contentAlignment = Alignment.Center
                    ) {
                        // key(attempt) forces a new QrCameraPreview instance, with a new
                        // PreviewView and camera binding, on each retry.
                        key(attempt) {
                            // Status updates are dropped once the dialog is Unavailable, so a late
                            // Ready or Opening cannot revive a timed-out attempt until the user
                            // retries.
                            QrCameraPreview(
                                modifier = Modifier.matchParentSize(),
                                paused = paused,
                                onStatus = { nextStatus ->
                                    if (status != QrCameraStatus.Unavailable) status = nextStatus
                                },
                                onResult = { result ->
                                    if (status != QrCameraStatus.Unavailable && !onResult(result)) {
                                        // The pause flag stays set here, so the analyzer stays
                                        // idle until the retry button clears both.
                                        unsupportedCode = true
                                    }
                                }
                            )
                        }
                        if (status == QrCameraStatus.Opening) {
                            CircularProgressIndicator(color = Color.White, modifier = Modifier.size(32.dp))
                        }
                    }
                }
                // The message follows a fixed priority: unavailable, then rejected code, then
                // opening, then the scanning hint. The polite live region makes screen readers
                // announce each change.
                Text(
                    text = stringResource(
                        when {
                            status == QrCameraStatus.Unavailable -> R.string.qr_camera_unavailable
                            unsupportedCode -> R.string.qr_unsupported
                            status == QrCameraStatus.Opening -> R.string.qr_camera_opening
                            else -> R.string.qr_camera_hint
                        }
                    ),
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    color = if (status == QrCameraStatus.Unavailable || unsupportedCode) {
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    style = MaterialTheme.typography.bodyMedium
                )
                // Opening an image is offered in every state, including when the camera is
                // unavailable.
                TextButton(onOpenImage, modifier = Modifier.fillMaxWidth(), content = {
                    Text(stringResource(R.string.qr_open_image))
                })
            }
        },
        properties = DialogProperties(securePolicy = SecureFlagPolicy.SecureOn)
    )
}

/**
 * Binds the camera for as long as this composable stays in composition and calls both callbacks
 * only on the main thread.
 */
@Composable
private fun QrCameraPreview(
    modifier: Modifier,
    paused: AtomicBoolean,
    onStatus: (QrCameraStatus) -> Unit,
    onResult: (String) -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // rememberUpdatedState lets the long-lived effect and camera callbacks call the latest lambdas
    // without restarting the binding.
    val currentOnStatus by rememberUpdatedState(onStatus)
    val currentOnResult by rememberUpdatedState(onResult)
    // One PreviewView per context; the effect and AndroidView below must share this instance so
    // the surface provider feeds the view that is shown.
    val previewView = remember(context) {
        PreviewView(context).apply {
            // COMPATIBLE renders into a TextureView, which follows the Compose clip and rounded
            // corners; FIT_CENTER shows the whole frame, letterboxed.
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            scaleType = PreviewView.ScaleType.FIT_CENTER
        }
    }
    DisposableEffect(previewView, lifecycleOwner) {
        val mainExecutor = ContextCompat.getMainExecutor(context)
        // Decoding runs off the main thread on a single worker, so frames are analysed one at a
        // time and lastScanAt needs no locking.
        val analysisExecutor = Executors.newSingleThreadExecutor()
        // disposed is written only in onDispose and read only in tasks run on the main executor,
        // so all access stays on one thread.
        var disposed = false
        // Ready is posted once per camera open; the state observer clears this flag when the
        // camera stops being open.
        var readyNotified = AtomicBoolean()
        var lastScanAt = 0L

        val providerFuture = ProcessCameraProvider.getInstance(context.applicationContext)
        // Asks for 640x480 and falls back to the closest larger size, then a smaller one, if the
        // device lacks it.
        val preview = Preview.Builder()
            .setResolutionSelector(
                ResolutionSelector.Builder()
                    .setResolutionStrategy(
                        ResolutionStrategy(
                            Size(640, 480),
                            ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER
                        )
                    )
                    .build()
            )
            .build()
        // KEEP_ONLY_LATEST drops frames that arrive while a decode is running instead of queueing
        // them.
        val analysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        var provider: ProcessCameraProvider? = null
        var cameraState: LiveData<CameraState>? = null
        // Any state other than OPEN sends the dialog back to Opening, which restarts its
        // ten-second timeout; a critical error reports Unavailable instead.
        val observer = Observer<CameraState> { state ->
            if (state.error?.type == CameraState.ErrorType.CRITICAL) {
                currentOnStatus(QrCameraStatus.Unavailable)
            } else if (state.type != CameraState.Type.OPEN) {
                readyNotified.set(false)
                currentOnStatus(QrCameraStatus.Opening)
            }
        }

        analysis.setAnalyzer(analysisExecutor) { image ->
            try {
                // In the analyzer's default YUV format, plane 0 holds the luma bytes. Frames with
                // interleaved luma (pixelStride not 1) or an empty buffer are skipped.
                val plane = image.planes.firstOrNull() ?: return@setAnalyzer
                if (plane.pixelStride != 1 || !plane.buffer.hasRemaining()) return@setAnalyzer
                // The first usable frame shows the camera is delivering images. Ready is posted to
                // the main thread and ignored if the composable was disposed by then.
                if (readyNotified.compareAndSet(false, true)) {
                    mainExecutor.execute { if (!disposed) currentOnStatus(QrCameraStatus.Ready) }
                }
                // Decode at most once every 100 ms and not while a result is being handled.
                val now = SystemClock.elapsedRealtime()
                // lastScanAt holds the earliest next decode time: a decode at 1000 ms sets 1100,
                // so a frame at 1050 is skipped and one at 1100 is decoded. Ready is still
                // signalled while paused.
                if (paused.get() || now < lastScanAt) return@setAnalyzer
                lastScanAt = now + 100L
                // duplicate() reads through its own position, leaving the image's buffer
                // untouched. The copy includes any row padding, which is why rowStride and the
                // crop rectangle are passed along with the frame size.
                val buffer = plane.buffer.duplicate()
                val data = ByteArray(buffer.remaining())
                buffer.get(data)
                val crop = image.cropRect
                val result = QrTextReader.decodeLuma(
                    image.width, image.height, plane.rowStride, data,
                    crop.left, crop.top, crop.width(), crop.height()
                )
                // compareAndSet lets one result through and pauses decoding in the same step, so a
                // code seen in several frames is delivered only once.
                if (result != null && paused.compareAndSet(false, true)) {
                    mainExecutor.execute { if (!disposed) currentOnResult(result) }
                }
            } finally {
                // Closing every frame, also on early return, lets CameraX deliver the next one; an
                // unclosed frame would stall analysis.
                image.close()
            }
        }

        // Runs on the main thread once the provider is ready; if the composable was disposed
        // first, nothing is bound.
        providerFuture.addListener({
            if (disposed) return@addListener
            try {
                val cameraProvider = providerFuture.get()
                provider = cameraProvider
                // Prefers the back camera, then the front, and otherwise accepts any camera. If no
                // camera matches, binding throws and the catch below handles it.
                val selector = when {
                    cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) -> CameraSelector.DEFAULT_BACK_CAMERA
                    cameraProvider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) -> CameraSelector.DEFAULT_FRONT_CAMERA
                    else -> CameraSelector.Builder().build()
                }
                preview.setSurfaceProvider(previewView.surfaceProvider)
                // Binding to the lifecycle owner lets CameraX open and close the camera with it.
                // Its state is then observed to track reopening and errors.
                cameraState = cameraProvider.bindToLifecycle(lifecycleOwner, selector, preview, analysis)
                    .cameraInfo.cameraState
                cameraState?.observe(lifecycleOwner, observer)
            } catch (_: Exception) {
                // Provider failures and binding errors both end in Unavailable.
                currentOnStatus(QrCameraStatus.Unavailable)
            }
        }, mainExecutor)

        onDispose {
            // Set first so that any Ready or result already posted to the main thread is ignored.
            disposed = true
            cameraState?.removeObserver(observer)
            analysis.clearAnalyzer()
            // Unbinds only this preview and analysis, leaving other use cases on the shared
            // provider bound. The worker is shut down even if unbind throws, and provider is still
            // null if disposal came before the listener ran.
            try { provider?.unbind(preview, analysis) } finally { analysisExecutor.shutdown() }
        }
    }
    // The factory returns the remembered view rather than building one, so it stays the view the
    // surface provider draws into.
    AndroidView(factory = { previewView }, modifier = modifier)
}
