/*
 * Turns a user-picked content URI into a validated profile. The bytes are read under a size cap
 * chosen from the MIME type. They are then decoded either as a QR image or strictly as UTF-8 text.
 * The result is accepted only when LinkRecognizer classifies it as a subscription URL or a server
 * list, and every rejection is a ProfileFileProblem carrying a string resource id. The caller's
 * DownloadCancellation is checked between stages, and while the file is open it can close the
 * descriptor and stream to unblock a pending read.
 */
package com.telvono.app.core

import android.content.ContentResolver
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.CancellationSignal
import com.telvono.app.R
import com.telvono.app.core.model.Recognition
import com.telvono.app.core.net.DownloadCancellation
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import kotlin.text.Charsets

object ProfileDocumentReader {
    private const val MAX_TEXT_BYTES = 4 * 1024 * 1024
    private const val MAX_IMAGE_BYTES = 12 * 1024 * 1024
    private const val MAX_BITMAP_EDGE = 2200

    fun read(
        resolver: ContentResolver,
        uri: Uri,
        cancellation: DownloadCancellation = DownloadCancellation(),
    ): SelectedProfile {
        // Only content URIs are accepted; any other scheme is rejected before any I/O happens.
        if (uri.scheme != ContentResolver.SCHEME_CONTENT) throw ProfileFileProblem(R.string.file_unreadable)
        // A missing type counts as text, so the smaller 4 MiB cap applies.
        val image = resolver.getType(uri)?.startsWith("image/") == true
        val data = readBytes(resolver, uri, if (image) MAX_IMAGE_BYTES else MAX_TEXT_BYTES, cancellation)
        cancellation.checkActive()
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
        // The bounds-only decode allocates no pixels. A positive size means the bytes form an
        // image whatever MIME type was reported, so such files take the QR path.
        val imageDecoded = bounds.outWidth > 0 && bounds.outHeight > 0
        val text = if (imageDecoded) {
            decodeImage(data, bounds)
        } else {
            // An image MIME type whose bytes do not decode is never retried as text.
            if (image) throw ProfileFileProblem(R.string.file_no_qr)
            try {
                // A fresh decoder reports malformed input instead of substituting replacement
                // characters, so non-UTF-8 binary data is rejected.
                Charsets.UTF_8.newDecoder()
                    .decode(ByteBuffer.wrap(data))
                    .toString()
            } catch (_: CharacterCodingException) {
                throw ProfileFileProblem(R.string.file_unsupported)
            }
        }
        cancellation.checkActive()
        return validate(text, imageDecoded)
    }

    @Throws(ProfileFileProblem::class)
    fun validate(raw: String, fromQr: Boolean): SelectedProfile {
        return when (LinkRecognizer.recognize(raw)) {
            is Recognition.SubscriptionUrl, is Recognition.Servers -> SelectedProfile(raw, fromQr)
            else -> throw ProfileFileProblem(R.string.file_unsupported)
        }
    }

    private fun readBytes(
        resolver: ContentResolver,
        uri: Uri,
        max: Int,
        cancellation: DownloadCancellation,
    ): ByteArray {
        val signal = CancellationSignal()
        // Before the descriptor exists, cancelling can only cancel the pending open.
        cancellation.attach { signal.cancel() }
        val descriptor = try {
            resolver.openAssetFileDescriptor(uri, "r", signal)
                ?: throw ProfileFileProblem(R.string.file_unreadable)
        } catch (e: Throwable) {
            cancellation.detach()
            throw e
        }
        var input: FileInputStream? = null
        // Cancelling closes the open streams so a blocked read returns.
        cancellation.attach {
            signal.cancel()
            runCatching { input?.close() }
            runCatching { descriptor.close() }
        }
        return try {
            input = descriptor.createInputStream()
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(32 * 1024)
            while (true) {
                cancellation.checkActive()
                val read = try {
                    input.read(buffer)
                } catch (e: IOException) {
                    // If the cancel callback closed the stream and made the read fail,
                    // cancellation is checked before the IOException propagates.
                    cancellation.checkActive()
                    throw e
                }
                if (read == -1) break
                if (read <= 0) throw ProfileFileProblem(R.string.file_unreadable)
                // The check runs before writing, so the buffer never exceeds max; exactly max
                // bytes is allowed.
                if (output.size() + read > max) throw ProfileFileProblem(R.string.file_too_large)
                output.write(buffer, 0, read)
            }
            output.toByteArray()
        } finally {
            cancellation.detach()
            runCatching { input?.close() }
            runCatching { descriptor.close() }
        }
    }

    private fun decodeImage(data: ByteArray, bounds: BitmapFactory.Options): String {
        var sample = 1
        val largest = maxOf(bounds.outWidth, bounds.outHeight)
        // Doubles the sample size until the longest edge fits. For example, with 5000 px, 5000 and
        // 2500 exceed 2200, and 1250 stops the loop at sample 4.
        while (largest / sample > MAX_BITMAP_EDGE) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size, options)
            ?: throw ProfileFileProblem(R.string.file_no_qr)
        try {
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            return QrTextReader.decode(bitmap.width, bitmap.height, pixels)
                ?: throw ProfileFileProblem(R.string.file_no_qr)
        } finally {
            // Frees the bitmap's pixel memory on both success and failure; the pixel array already
            // holds the copy being decoded.
            bitmap.recycle()
        }
    }
}
