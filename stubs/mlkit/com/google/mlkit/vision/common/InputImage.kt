// Stand-in for ML Kit's InputImage (see BarcodeScanning.kt): holds the bitmap that is scanned.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmap: Bitmap) {
    companion object {
        // ScanPack turns the pixels itself and passes 0, so the stand-in does not rotate them.
        @Suppress("UNUSED_PARAMETER")
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap)
    }
}
