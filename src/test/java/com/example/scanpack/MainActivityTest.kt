/*
 * Robolectric tests that use the app as a person would: typing in fields, pressing buttons,
 * answering each camera request with a bitmap and dragging in the photo strip. They then check the
 * toasts, the view model's photos and the files under filesDir. The settings test talks to an
 * OkHttp MockWebServer with queued answers. Uploads and the connection test finish on worker
 * threads, so waitFor sleeps and idles the main looper until their posted callbacks have run.
 */
package com.example.scanpack

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.*
import android.os.Looper
import android.os.SystemClock
import android.view.*
import android.widget.*
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Each test gets a fresh Application, so preferences and filesDir start empty. The checks for
     * an empty server URL and a missing records folder rely on this.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val waybill = "SF1234567890123"

    // AndroidViewModelFactory keeps the first Application in a static, which outlives a test here.
    @Before
    fun forgetEarlierApplication() = ViewModelProvider.AndroidViewModelFactory::class.java
        .getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)

    private fun launch(): MainActivity {
        // Granting before setup keeps MainActivity from asking. The first test leaves the grant
        // out so it can answer the request itself.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(condition: () -> Boolean) {
        // Polls every 20 ms for up to 10 s, idling between polls. It asserts once more at the end,
        // so a timeout fails the test.
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(20).also { idle() }
        assertTrue(condition())
    }

    private fun Activity.text(id: Int) = requireViewById<TextView>(id).text.toString()
    private fun Activity.type(id: Int, text: String) = requireViewById<EditText>(id).setText(text)
    private fun Activity.click(id: Int) = requireViewById<View>(id).performClick().also { idle() }

    /** The newest TopToast: the last view laid over the screen's content. */
    private fun Activity.toast() = requireViewById<ViewGroup>(android.R.id.content)
        .let { it.getChildAt(it.childCount - 1) as TextView }.text.toString()

    /** Presses [button] and answers the camera it starts with [bitmap]; null: the user cancelled. */
    private fun MainActivity.camera(button: Int, bitmap: Bitmap?) {
        click(button)
        val shadow = shadowOf(this)
        val result = if (bitmap == null) Activity.RESULT_CANCELED else Activity.RESULT_OK
        // nextStartedActivityForResult takes the intent the click started off the queue, so each
        // call answers its own request. A cancel still carries a null data extra.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, result, Intent().putExtra("data", bitmap))
        idle()
    }

    /**
     * A blank 64 x 48 bitmap is enough to act as a photo. The scan test paints one white to get an
     * image with no barcode.
     */
    private fun photo() = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)

    /**
     * The activity's own ViewModelProvider returns the view model kept for this activity, so this
     * reads the list the strip shows.
     */
    private fun MainActivity.photoNames() =
        ViewModelProvider(this)[ShipmentViewModel::class.java].photos.value!!.map { File(it.path).name }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun startShowsMainScreenAndChecksCamera() {
        // Built without the camera grant, so MainActivity asks for it. Answering DENIED must show
        // the warning toast.
        val denied = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val request = shadowOf(denied).lastRequestedPermission
        denied.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("需要相机权限才能拍照", denied.toast())

        val activity = launch()
        assertEquals(activity.getString(R.string.status_ready), activity.text(R.id.textStatus))
        assertEquals(activity.getString(R.string.photo_count, 0), activity.text(R.id.photoCounter))
        // The README's start command: the main screen as a person sees it.
        val screen = activity.window.decorView
        // NATIVE graphics mode makes this drawing produce real pixels. The PNG goes into the
        // target folder under the working directory, which must already exist or outputStream
        // throws.
        val shot = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(shot))
        File("target/main-screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun capturePhotosThenPreviewMoveAndDelete() {
        val activity = launch()
        // A cancelled capture adds no photo. The waybill typed before each capture begins that
        // photo's file name.
        activity.camera(R.id.buttonCapture, null)
        assertEquals("未获取到照片，请重试。", activity.toast())
        for (name in listOf("SF111", "SF222")) {
            activity.type(R.id.editWaybill, name)
            activity.camera(R.id.buttonCapture, photo())
        }
        val names = activity.photoNames()
        // The expected name is the waybill, an underscore, the date and time as digit groups, then
        // .jpg.
        assertTrue(names[0].matches(Regex("SF111_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.jpg")))
        assertTrue(names[1].startsWith("SF222_") && File(activity.filesDir, names[1]).exists())
        assertEquals(activity.getString(R.string.photo_count, 2), activity.text(R.id.photoCounter))

        val recycler = activity.requireViewById<RecyclerView>(R.id.photoRecycler)
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, and the cast
        // then throws NullPointerException.
        fun holder(position: Int) = recycler.findViewHolderForAdapterPosition(position) as ImageGalleryAdapter.ViewHolder
        holder(0).imageThumb.performClick()
        val preview = ShadowDialog.getLatestDialog()
        // Tapping the dialog's content closes the preview, so the check wants it both shown and no
        // longer showing.
        preview.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0).performClick()
        assertTrue(ShadowDialog.getShownDialogs().contains(preview) && !preview.isShowing)

        // Drag the first photo's handle past the second one.
        val handle = holder(0).buttonDrag
        val at = IntArray(2).also { handle.getLocationInWindow(it) }
        val origin = IntArray(2).also { recycler.getLocationInWindow(it) }
        // This is the handle's position relative to the recycler plus 5 px, so the touch lands
        // inside the handle. A handle at window (300, 200) in a recycler at (0, 150) gives (305,
        // 55).
        val (x, y) = (0..1).map { at[it] - origin[it] + 5f }
        val time = SystemClock.uptimeMillis()
        // DOWN reaches the adapter's touch listener, which starts the drag. The moves then add 10
        // px and 200 px to x, carrying the photo past its neighbour.
        for ((action, dx) in listOf(MotionEvent.ACTION_DOWN to 0, MotionEvent.ACTION_MOVE to 10, MotionEvent.ACTION_MOVE to 200)) {
            recycler.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x + dx, y, 0))
        }
        assertEquals(names.reversed(), activity.photoNames())

        holder(0).buttonDelete.performClick()
        assertEquals(activity.getString(R.string.photo_deleted), activity.toast())
        assertEquals(listOf(names[0]), activity.photoNames())
        assertEquals(activity.getString(R.string.photo_count, 1), activity.text(R.id.photoCounter))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun scanFindsTheWaybillAtAnotherAngle() {
        val activity = launch()
        val bits = MultiFormatWriter().encode(waybill, BarcodeFormat.CODE_128, 400, 120)
        // Index i is column i % width and row i / width. With a width of 400, i = 401 is (1, 1).
        val pixels = IntArray(bits.width * bits.height) { if (bits[it % bits.width, it / bits.width]) Color.BLACK else Color.WHITE }
        val barcode = Bitmap.createBitmap(pixels, bits.width, bits.height, Bitmap.Config.ARGB_8888)
        // Turned 90 degrees, the bars run down the image instead of across it, yet the scan is
        // expected to find the waybill.
        val turned = Bitmap.createBitmap(barcode, 0, 0, barcode.width, barcode.height, Matrix().apply { postRotate(90f) }, true)
        activity.camera(R.id.buttonScan, turned)
        assertEquals(waybill, activity.text(R.id.editWaybill))
        assertEquals(activity.getString(R.string.scan_success, waybill), activity.toast())

        activity.type(R.id.editWaybill, "")
        // An all-white image holds no barcode, so the scan must fail and leave the field empty.
        activity.camera(R.id.buttonScan, photo().apply { eraseColor(Color.WHITE) })
        assertEquals("", activity.text(R.id.editWaybill))
        assertEquals(activity.getString(R.string.scan_failed), activity.toast())
    }

    @Test
    fun saveOnThePhone() {
        val activity = launch()
        val records = File(activity.filesDir, "records")
        activity.type(R.id.editWaybill, waybill)
        activity.click(R.id.buttonSave)
        assertEquals("请先拍摄产品细节照片。", activity.toast())
        activity.camera(R.id.buttonCapture, photo())
        activity.type(R.id.editWaybill, " ")
        activity.click(R.id.buttonSave)
        assertEquals("请填写运单号或条码。", activity.toast())
        // Neither refused save got as far as writing, so no records folder exists yet.
        assertTrue(!records.exists())

        activity.type(R.id.editWaybill, waybill)
        activity.type(R.id.editProduct, "陶瓷杯")
        activity.type(R.id.editNote, "易碎")
        val photo = activity.photoNames().single()
        activity.click(R.id.buttonSave)
        val record = JSONObject(records.listFiles()!!.single().readText())
        assertEquals(listOf(waybill, "陶瓷杯", "易碎"), listOf("waybill", "product", "note").map { record.getString(it) })
        assertEquals(photo, File(record.getJSONArray("photos").getString(0)).name)
        assertEquals("已保存到本机", activity.toast())
        assertEquals("", activity.text(R.id.editWaybill) + activity.text(R.id.editProduct) + activity.text(R.id.editNote))
        assertEquals(activity.getString(R.string.photo_count, 0), activity.text(R.id.photoCounter))
    }

    @Test
    fun settingsPointSavesAtTheServer() {
        // Three 200 answers cover the ping and two uploads, then 500 answers the third upload.
        // MockWebServer hands them out in order.
        val server = MockWebServer().apply { repeat(3) { enqueue(MockResponse()) }; enqueue(MockResponse().setResponseCode(500)) }
        // This URL ends with a slash, which ApiClient trims before adding paths, as the /ping and
        // /upload paths checked below show.
        val url = server.url("/").toString()
        val main = launch()
        main.click(R.id.buttonSettings)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        settings.type(R.id.editServerUrl, "ftp://example.com")
        settings.click(R.id.buttonSaveSettings)
        assertTrue(settings.toast().startsWith("请输入有效的服务器地址"))
        assertEquals("", SettingsManager.getServerUrl(app))
        settings.type(R.id.editServerUrl, url)
        settings.click(R.id.buttonTestConnection)
        waitFor { settings.text(R.id.textConnectionStatus) == "连接成功" }
        settings.requireViewById<Switch>(R.id.switchCloudStorage).isChecked = true
        // With cloud storage saved as on, the main screen's Save is expected to upload rather than
        // only store.
        settings.click(R.id.buttonSaveSettings)
        settings.click(R.id.buttonBack)
        assertTrue(settings.isFinishing)

        main.type(R.id.editWaybill, waybill)
        repeat(2) { main.camera(R.id.buttonCapture, photo()) }
        main.click(R.id.buttonSave)
        waitFor { main.toast() == main.getString(R.string.upload_complete) }
        assertEquals("", main.text(R.id.editWaybill))
        assertEquals("/ping", server.takeRequest().path)
        // Each photo is a separate request whose multipart body carries the waybill field.
        repeat(2) { server.takeRequest().let { assertTrue(it.path == "/upload" && it.body.readUtf8().contains(waybill)) } }

        // The server answers the next upload with an error: the record stays on screen.
        main.type(R.id.editWaybill, waybill)
        main.camera(R.id.buttonCapture, photo())
        main.click(R.id.buttonSave)
        // This is ApiClient's error for the 500 answer, wrapped in ShipmentViewModel's failure
        // message.
        waitFor { main.toast() == "上传失败：服务器返回 500" }
        assertEquals(waybill, main.text(R.id.editWaybill))
        // A failed upload keeps the waybill and the photo for another try.
        assertEquals(1, main.photoNames().size)

        server.shutdown()
        val reopened = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals(url, reopened.text(R.id.editServerUrl))
        assertTrue(reopened.requireViewById<Switch>(R.id.switchCloudStorage).isChecked)
        reopened.click(R.id.buttonTestConnection)
        // With the server shut down the ping fails, and testConnection reports that as
        // unreachable.
        waitFor { reopened.text(R.id.textConnectionStatus) == "无法连接服务器" }
    }
}
