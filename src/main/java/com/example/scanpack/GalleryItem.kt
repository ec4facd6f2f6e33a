package com.example.scanpack

/** One photo in the strip: its file and when it was taken (milliseconds). */
data class GalleryItem(val path: String, val timestamp: Long)
