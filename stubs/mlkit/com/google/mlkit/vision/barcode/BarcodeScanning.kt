// Stand-in for ML Kit barcode scanning, whose decoder is native Android code that can't load on the
// JVM: only the members ScanPack calls, decoding for real with ZXing core.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer

class Barcode(val rawValue: String?) {
    companion object {
        const val FORMAT_ALL_FORMATS = 0
        const val FORMAT_CODE_128 = 1
        const val FORMAT_CODE_39 = 2
        const val FORMAT_CODE_93 = 4
        const val FORMAT_EAN_13 = 8
        const val FORMAT_EAN_8 = 16
        const val FORMAT_QR_CODE = 32

        internal val zxingFormats = mapOf(
            FORMAT_CODE_128 to BarcodeFormat.CODE_128,
            FORMAT_CODE_39 to BarcodeFormat.CODE_39,
            FORMAT_CODE_93 to BarcodeFormat.CODE_93,
            FORMAT_EAN_13 to BarcodeFormat.EAN_13,
            FORMAT_EAN_8 to BarcodeFormat.EAN_8,
            FORMAT_QR_CODE to BarcodeFormat.QR_CODE
        )
    }
}

class BarcodeScannerOptions private constructor(val formats: Set<Int>) {
    class Builder {
        private var formats = setOf(Barcode.FORMAT_ALL_FORMATS)

        fun setBarcodeFormats(format: Int, vararg moreFormats: Int) = apply { formats = setOf(format) + moreFormats.toSet() }

        fun build() = BarcodeScannerOptions(formats)
    }
}

object BarcodeScanning {
    fun getClient(options: BarcodeScannerOptions) = BarcodeScanner(options)
}

class BarcodeScanner(options: BarcodeScannerOptions) : java.io.Closeable {

    // FORMAT_ALL_FORMATS among the formats lets ZXing try every format it knows.
    private val hints = if (Barcode.FORMAT_ALL_FORMATS in options.formats) emptyMap()
    else mapOf(DecodeHintType.POSSIBLE_FORMATS to options.formats.mapNotNull { Barcode.zxingFormats[it] })

    /** Finds the barcode in the image's pixels as they are; a picture with none fails the task. */
    fun process(image: InputImage): Task<List<Barcode>> = try {
        val bitmap = image.bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        // MultiFormatReader reads one barcode, so this list holds at most one, while ML Kit's
        // scanner lists every barcode it finds.
        val result = MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source)), hints)
        Tasks.forResult(listOf(Barcode(result.text)))
    } catch (e: Exception) {
        // When it finds no barcode, ML Kit completes the task with an empty list. This stub fails
        // it with ZXing's exception instead.
        Tasks.forException(e)
    }

    /** Nothing native is held here: each call makes its own ZXing reader. */
    override fun close() {}
}
