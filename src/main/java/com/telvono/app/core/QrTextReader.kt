package com.telvono.app.core

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/** Reads the text of a QR code from image pixels; null when no code is found. */
object QrTextReader {
    private val hints = mapOf(
        DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
        DecodeHintType.TRY_HARDER to true,
    )

    fun decode(width: Int, height: Int, argbPixels: IntArray): String? =
        read(RGBLuminanceSource(width, height, argbPixels))

    /** [data] is a luma plane of [rowStride] bytes per row; only the crop rectangle is read. */
    fun decodeLuma(
        width: Int,
        height: Int,
        rowStride: Int,
        data: ByteArray,
        left: Int,
        top: Int,
        cropW: Int,
        cropH: Int,
    ): String? {
        if (width > rowStride || left < 0 || top < 0 || left + cropW > width || top + cropH > height) return null
        return read(PlanarYUVLuminanceSource(data, rowStride, height, left, top, cropW, cropH, false))
    }

    private fun read(source: LuminanceSource): String? =
        try {
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), hints).text
        } catch (_: ReaderException) {
            null
        }
}
