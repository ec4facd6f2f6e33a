/*
 * Sends photos to a server and pings it through one shared OkHttpClient. Both calls block and must
 * run off the main thread. Uploads use the base URL set by updateBaseUrl, which starts empty.
 * Until it is set, the upload URL is only "/upload", which Request.Builder rejects with
 * IllegalArgumentException.
 */
package com.example.scanpack.network

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File
import java.io.IOException

/** The company's upload server: POST <base>/upload for each photo, GET <base>/ping to test. */
object ApiClient {

    private val client = OkHttpClient()

    @Volatile
    private var baseUrl = ""

    fun updateBaseUrl(url: String) {
        baseUrl = url.trimEnd('/')
    }

    /** Sends one photo with the record's fields as a multipart form; throws when it fails. */
    fun uploadPhoto(waybill: String, product: String, note: String, photo: File) {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("waybill", waybill)
            .addFormDataPart("product", product)
            .addFormDataPart("note", note)
            .addFormDataPart("photo", photo.name, photo.asRequestBody("image/jpeg".toMediaType()))
            .build()
        client.newCall(Request.Builder().url("$baseUrl/upload").post(body).build()).execute().use {
            if (!it.isSuccessful) throw IOException("服务器返回 ${it.code}")
        }
    }

    /** Whether the server at [url] answers; any error counts as unreachable. */
    fun testConnection(url: String): Boolean = try {
        // Any 2xx answer counts as reachable. A URL OkHttp cannot parse throws from url() and is
        // caught like a network error.
        client.newCall(Request.Builder().url("${url.trimEnd('/')}/ping").build()).execute().use { it.isSuccessful }
    } catch (e: Exception) {
        false
    }
}
