/*
 * Keeps the photos of the shipment being recorded and saves a shipment as a JSON file, optionally
 * uploading each photo through ApiClient afterwards. Every change to the list goes through update,
 * which sets photos again so observers run. A LiveData value may only be set on the main thread,
 * which is why the upload thread posts its results through mainHandler. The record file is written
 * before any upload starts, so a failed upload still leaves it on the phone.
 */
package com.example.scanpack

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.example.scanpack.network.ApiClient
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class ShipmentViewModel(application: Application) : AndroidViewModel(application) {

    private val photoList = mutableListOf<GalleryItem>()

    // The gallery adapter is handed this one list, so it is changed in place and set again to
    // tell the observers.
    val photos = MutableLiveData(photoList)

    private val mainHandler = Handler(Looper.getMainLooper())

    fun addPhoto(path: String, timestamp: Long) = update { photoList.add(GalleryItem(path, timestamp)) }

    fun removePhoto(position: Int) = update { photoList.removeAt(position) }

    /**
     * Moving from 0 to 1 in [A, B]: removeAt(0) returns A and leaves [B], then add(1, A) gives [B,
     * A]. A position outside the list throws IndexOutOfBoundsException.
     */
    fun movePhoto(from: Int, to: Int) = update { photoList.add(to, photoList.removeAt(from)) }

    private fun update(change: () -> Unit) {
        change()
        photos.value = photoList
    }

    /** Stores the record as a JSON file under files/records, then clears the photo list. */
    fun saveShipment(
        waybill: String, product: String, note: String, items: List<GalleryItem>,
        onComplete: (Boolean, String) -> Unit
    ) {
        if (writeRecord(waybill, product, note, items, onComplete)) {
            update { photoList.clear() }
            onComplete(true, "已保存到本机")
        }
    }

    /**
     * Stores the record as [saveShipment] does, then sends each photo with its fields to the server
     * on a worker thread. The callbacks run on the main thread; the photos stay if an upload fails.
     */
    fun saveAndUploadShipment(
        waybill: String, product: String, note: String, items: List<GalleryItem>,
        onProgress: (Int, Int) -> Unit, onComplete: (Boolean, String) -> Unit
    ) {
        if (!writeRecord(waybill, product, note, items, onComplete)) return
        Thread {
            try {
                // Photos go one at a time in list order, and the first failing upload throws out
                // of the loop, so later photos are not sent. For three photos, progress runs (1,
                // 3), (2, 3), (3, 3).
                items.forEachIndexed { index, photo ->
                    ApiClient.uploadPhoto(waybill, product, note, File(photo.path))
                    mainHandler.post { onProgress(index + 1, items.size) }
                }
                mainHandler.post {
                    update { photoList.clear() }
                    onComplete(true, getApplication<Application>().getString(R.string.upload_complete))
                }
            } catch (e: Exception) {
                mainHandler.post { onComplete(false, "上传失败：${e.message}") }
            }
        }.start()
    }

    private fun writeRecord(
        waybill: String, product: String, note: String, items: List<GalleryItem>,
        onComplete: (Boolean, String) -> Unit
    ) = try {
        val time = System.currentTimeMillis()
        val record = JSONObject().put("waybill", waybill).put("product", product).put("note", note)
            .put("photos", JSONArray(items.map { it.path })).put("time", time)
        // mkdirs makes the records folder on the first save. If it cannot, writeText throws and
        // the failure reaches onComplete.
        val dir = File(getApplication<Application>().filesDir, "records").apply { mkdirs() }
        File(dir, "$time.json").writeText(record.toString())
        true
    } catch (e: Exception) {
        onComplete(false, "保存失败：${e.message}")
        false
    }
}
