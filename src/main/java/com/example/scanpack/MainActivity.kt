/*
 * Drives one screen for recording a shipment: the user takes product photos, scans or types a
 * waybill number, then saves the record locally or uploads it, depending on a stored setting.
 * Camera previews come back as in-memory bitmaps. They are written as JPEG files into app-private
 * storage, and their paths go to the view model, whose photo list the horizontal gallery mirrors
 * through an observer. Scanning sends the same kind of preview to ML Kit and tries four rotations
 * one after another through asynchronous callbacks until a value passes the waybill checks. The
 * stored server URL is pushed into the API client in onCreate, before any save can start an
 * upload.
 */
package com.example.scanpack

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.RingtoneManager
import android.os.Bundle
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.scanpack.databinding.ActivityMainBinding
import com.example.scanpack.network.ApiClient
import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.common.InputImage
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any listener or observer is installed; every other member reads
     * views through it, so none of them may run earlier.
     */
    private lateinit var binding: ActivityMainBinding
    /**
     * Scoped to this activity by viewModels(), so the photo list and saves in progress are held
     * there rather than in the activity's own fields.
     */
    private val viewModel: ShipmentViewModel by viewModels()
    /**
     * Built in setupGalleryRecyclerView from the view model's current list; updateGallery and the
     * drag callback notify it of changes.
     */
    private lateinit var galleryAdapter: ImageGalleryAdapter
    /**
     * Nullable because the adapter's drag-start lambda is built before the helper exists; the safe
     * call ignores a drag request made before attachment.
     */
    private var itemTouchHelper: ItemTouchHelper? = null

    // 条码扫描器配置
    private val barcodeScannerOptions = BarcodeScannerOptions.Builder()
        .setBarcodeFormats(
            Barcode.FORMAT_CODE_128,
            Barcode.FORMAT_CODE_39,
            Barcode.FORMAT_CODE_93,
            Barcode.FORMAT_EAN_13,
            Barcode.FORMAT_EAN_8,
            Barcode.FORMAT_QR_CODE,
            Barcode.FORMAT_ALL_FORMATS
        )
        .build()

    // 顺丰单号正则：SF + 12-13位数字（不区分大小写）
    private val sfBarcodeRegex = Regex("^SF\\d{12,13}$", RegexOption.IGNORE_CASE)
    // 其他快递公司：两位字母前缀 + 至少10位数字
    private val genericBarcodeRegex = Regex("^[A-Za-z]{2}\\d{10,}$")

    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the activity starts; the result only shows a message and does not retry anything.
     */
    private val cameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                TopToast.show(this, "摄像头权限已允许", TopToast.Type.SUCCESS)
            } else {
                TopToast.show(this, "需要相机权限才能拍照", TopToast.Type.ERROR)
            }
        }

    /**
     * TakePicturePreview returns a small in-memory Bitmap, not a full-resolution file; null means
     * the user cancelled or no picture came back.
     */
    private val captureLauncher =
        registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap: Bitmap? ->
            if (bitmap != null) {
                saveCapture(bitmap)
            } else {
                TopToast.show(this, "未获取到照片，请重试。", TopToast.Type.ERROR)
            }
        }

    /**
     * Uses the same preview contract as capture but sends the bitmap to barcode recognition, so
     * nothing from a scan is stored as a photo.
     */
    private val scanBarcodeLauncher =
        registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap: Bitmap? ->
            if (bitmap != null) {
                scanBarcodeWithRetry(bitmap)
            } else {
                TopToast.show(this, "扫码失败，请重试。", TopToast.Type.ERROR)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 初始化ApiClient，使用设置中保存的URL
        val savedUrl = SettingsManager.getServerUrl(this)
        // Runs before any button can trigger saveRecord, so an upload started from this screen
        // uses the URL stored in settings at creation time.
        ApiClient.updateBaseUrl(savedUrl)

        // Placed after setContentView because the granted branch writes to binding.textStatus.
        checkCameraPermission()
        // Must precede the observer below, because updateGallery uses galleryAdapter, which stays
        // uninitialised until this runs.
        setupGalleryRecyclerView()

        // 设置按钮点击
        binding.buttonSettings.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        binding.buttonCapture.setOnClickListener {
            animateButtonClick(binding.buttonCapture)
            // TakePicturePreview takes null as its input; the bitmap arrives later in
            // captureLauncher's callback.
            captureLauncher.launch(null)
        }

        binding.buttonScan.setOnClickListener {
            animateButtonClick(binding.buttonScan)
            scanBarcodeLauncher.launch(null)
        }

        binding.buttonSave.setOnClickListener {
            animateButtonClick(binding.buttonSave)
            saveRecord()
        }

        // 观察照片列表变化
        viewModel.photos.observe(this) { photos ->
            updateGallery(photos)
        }
    }

    private fun setupGalleryRecyclerView() {
        // The adapter gets the list object currently held by the LiveData, or a new empty list if
        // it has no value yet; callbacks pass positions, which the view model resolves against its
        // own list.
        galleryAdapter = ImageGalleryAdapter(
            items = viewModel.photos.value ?: mutableListOf(),
            onDelete = { position ->
                viewModel.removePhoto(position)
                TopToast.show(this, getString(R.string.photo_deleted), TopToast.Type.INFO)
            },
            onPreview = { position ->
                showPhotoPreview(position)
            },
            onDragStart = { viewHolder ->
                itemTouchHelper?.startDrag(viewHolder)
            }
        )

        binding.photoRecycler.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        binding.photoRecycler.adapter = galleryAdapter

        // 设置拖拽排序
        val itemTouchHelperCallback = object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.DOWN or ItemTouchHelper.UP or
                    ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT,
            0
        ) {
            // Called repeatedly while a dragged item crosses its neighbours. Each step moves the
            // item in the view model first and then tells the adapter, which keeps data and view
            // in the same order: dragging item 0 past item 1 calls movePhoto(0, 1) and then
            // notifyItemMoved(0, 1).
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                val fromPosition = viewHolder.bindingAdapterPosition
                val toPosition = target.bindingAdapterPosition
                viewModel.movePhoto(fromPosition, toPosition)
                galleryAdapter.notifyItemMoved(fromPosition, toPosition)
                return true
            }

            // The constructor passes 0 as the swipe directions, so this override is only required
            // by the abstract class.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // 不支持侧滑删除，只支持拖拽
            }

            // With long-press dragging off, a drag begins only when the adapter's onDragStart
            // callback calls startDrag.
            override fun isLongPressDragEnabled(): Boolean = false
        }

        itemTouchHelper = ItemTouchHelper(itemTouchHelperCallback).also {
            it.attachToRecyclerView(binding.photoRecycler)
        }
    }

    /**
     * Called by the LiveData observer with the latest list; the adapter is fully refreshed and the
     * counter rebuilt from the list size, so three photos format photo_count with 3.
     */
    private fun updateGallery(photos: List<GalleryItem>) {
        // 使用notifyDataSetChanged作为通用更新方法
        galleryAdapter.notifyDataSetChanged()
        binding.photoCounter.text = getString(R.string.photo_count, photos.size)

        // 照片列表非空时播放计数动画
        if (photos.isNotEmpty()) {
            // Scales the counter to 110% over 150 ms, then the end action returns it to 100% over
            // another 150 ms.
            binding.photoCounter.animate()
                .scaleX(1.1f)
                .scaleY(1.1f)
                .setDuration(150)
                .withEndAction {
                    binding.photoCounter.animate()
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .setDuration(150)
                        .start()
                }
                .start()
        }
    }

    /**
     * Returns without any message if the list is missing, the position is out of range, or the
     * file no longer exists on disk.
     */
    private fun showPhotoPreview(position: Int) {
        val items = viewModel.photos.value ?: return
        val item = items.getOrNull(position) ?: return
        val file = File(item.path)
        if (!file.exists()) return

        // 创建全屏预览Dialog
        val dialog = android.app.Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val imageView = android.widget.ImageView(this).apply {
            scaleType = android.widget.ImageView.ScaleType.FIT_CENTER
            // Decodes the stored file each time the preview opens; if decodeFile returns null, the
            // view stays empty.
            setImageBitmap(android.graphics.BitmapFactory.decodeFile(item.path))
            setOnClickListener {
                dialog.dismiss()
            }
        }
        dialog.setContentView(imageView)
        // Makes the window fill the screen so that FIT_CENTER scales the image against the whole
        // display.
        dialog.window?.apply {
            setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT)
            setGravity(android.view.Gravity.CENTER)
        }
        dialog.show()
    }

    /**
     * Only the granted case sets the ready status; both other cases launch the system request, and
     * the rationale case shows an explanation first.
     */
    private fun checkCameraPermission() {
        when {
            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED -> {
                binding.textStatus.text = getString(R.string.status_ready)
            }

            shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) -> {
                TopToast.show(this, "请允许相机权限以拍照上传产品细节。", TopToast.Type.WARNING)
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            }

            else -> {
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
        }
    }

    /**
     * Press feedback: shrinks to 95% over 100 ms and springs back over another 100 ms, running
     * alongside the click's action instead of delaying it.
     */
    private fun animateButtonClick(button: Button) {
        button.animate()
            .scaleX(0.95f)
            .scaleY(0.95f)
            .setDuration(100)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .withEndAction {
                button.animate()
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .setDuration(100)
                    .setInterpolator(AccelerateDecelerateInterpolator())
                    .start()
            }
            .start()
    }

    /**
     * Reads the waybill at capture time, so the file name records whatever was entered then; the
     * same timestamp names the file and goes to the view model.
     */
    private fun saveCapture(bitmap: Bitmap) {
        val waybill = binding.editWaybill.text.toString().trim()
        val timestamp = System.currentTimeMillis()
        val path = saveBitmapToInternalFile(bitmap, waybill, timestamp)
        if (path != null) {
            viewModel.addPhoto(path, timestamp)
            TopToast.show(this, "已保存拍摄照片", TopToast.Type.SUCCESS)
        } else {
            TopToast.show(this, "保存照片失败，请重试。", TopToast.Type.ERROR)
        }
    }

    /**
     * 带重试机制的扫码方法：
     * 1. 依次尝试多个旋转角度 (0°, 90°, 180°, 270°)
     * 2. 都失败则提示用户
     */
    private fun scanBarcodeWithRetry(bitmap: Bitmap) {
        // Zero comes first, so an upright code needs no rotated copy.
        val rotationAngles = intArrayOf(0, 90, 180, 270)
        tryRotations(bitmap, rotationAngles, 0)
    }

    /**
     * The recursion runs inside ML Kit callbacks, so each angle is tried only after the previous
     * attempt has finished; index points at the next angle, and running past the array ends the
     * chain with a warning.
     */
    private fun tryRotations(bitmap: Bitmap, rotations: IntArray, index: Int) {
        if (index >= rotations.size) {
            // 所有角度都尝试过了，仍然失败
            TopToast.show(this, getString(R.string.scan_failed), TopToast.Type.WARNING)
            return
        }

        val rotation = rotations[index]
        // The pixels are rotated here and InputImage is then told 0 degrees, so the scanner sees
        // the already turned bitmap.
        val rotatedBitmap = if (rotation > 0) {
            rotateBitmap(bitmap, rotation.toFloat())
        } else {
            bitmap
        }

        val image = InputImage.fromBitmap(rotatedBitmap, 0)
        // A scanner client is created for each attempt and closed in the complete listener once
        // that attempt has been handled.
        val scanner = BarcodeScanning.getClient(barcodeScannerOptions)
        scanner.process(image)
            .addOnSuccessListener { barcodes ->
                val barcode = barcodes.firstOrNull()?.rawValue
                if (!barcode.isNullOrBlank()) {
                    // 校验是否为有效的快递单号
                    val validBarcode = sfBarcodeRegex.find(barcode)?.value
                        ?: genericBarcodeRegex.find(barcode)?.value
                        ?: if (barcode.trim().length in 10..20) barcode.trim() else null

                    if (validBarcode != null) {
                        binding.editWaybill.setText(validBarcode)
                        // 播放扫码成功提示音
                        playSuccessSound()
                        TopToast.show(this, getString(R.string.scan_success, validBarcode), TopToast.Type.SUCCESS)
                        // Returning here ends the chain, so no later angles are tried after a
                        // match.
                        return@addOnSuccessListener
                    }
                }
                // 当前角度未识别成功，尝试下一个角度
                tryRotations(bitmap, rotations, index + 1)
            }
            .addOnFailureListener {
                // A scanner error counts the same as finding nothing and moves on to the next
                // angle.
                tryRotations(bitmap, rotations, index + 1)
            }
            .addOnCompleteListener { scanner.close() }
    }

    /**
     * Returns a new bitmap; at 90 or 270 degrees its width and height are swapped relative to the
     * input, and filter true smooths the resampling.
     */
    private fun rotateBitmap(bitmap: Bitmap, degrees: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degrees)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * Any exception from looking up or playing the default notification sound is swallowed, so
     * sound problems never block the scan result.
     */
    private fun playSuccessSound() {
        try {
            val notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            RingtoneManager.getRingtone(this, notification).play()
        } catch (e: Exception) {
            // 忽略声音播放错误
        }
    }

    /**
     * Returns the absolute path of the written JPEG, or null if formatting, creating or writing
     * the file throws.
     */
    private fun saveBitmapToInternalFile(
        bitmap: Bitmap,
        waybill: String = "",
        timestamp: Long = System.currentTimeMillis()
    ): String? {
        return try {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault())
            val formattedTime = dateFormat.format(Date(timestamp))
            // Every character other than ASCII letters, digits and CJK unified ideographs becomes
            // an underscore, so "SF 123/4" becomes SF_123_4; an empty waybill becomes unknown.
            val safeWaybill = if (waybill.isNotEmpty()) {
                waybill.replace(Regex("[^a-zA-Z0-9\\u4e00-\\u9fff]"), "_")
            } else {
                "unknown"
            }
            val fileName = "${safeWaybill}_${formattedTime}.jpg"
            val file = File(filesDir, fileName)
            // use closes the stream even if compress throws; 80 is the JPEG quality.
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
            }
            file.absolutePath
        } catch (exception: Exception) {
            null
        }
    }

    /**
     * An empty waybill or an empty photo list stops the save with a warning. toList copies the
     * photos, so later changes to the view model's list do not alter what this save receives.
     */
    private fun saveRecord() {
        val waybill = binding.editWaybill.text.toString().trim()
        val product = binding.editProduct.text.toString().trim()
        val note = binding.editNote.text.toString().trim()
        val photos = viewModel.photos.value?.toList() ?: emptyList()

        if (waybill.isEmpty()) {
            TopToast.show(this, "请填写运单号或条码。", TopToast.Type.WARNING)
            return
        }
        if (photos.isEmpty()) {
            TopToast.show(this, "请先拍摄产品细节照片。", TopToast.Type.WARNING)
            return
        }

        // The stored setting is read again each time save is pressed, so it picks the path for
        // this save only.
        val isCloudEnabled = SettingsManager.isCloudStorageEnabled(this)

        if (isCloudEnabled) {
            // 云存储模式：上传到服务器
            TopToast.show(this, getString(R.string.uploading_photo, 0, photos.size), TopToast.Type.INFO)
            // Progress reports the current and total photo counts; the message shown just before
            // starts at 0 of the total.
            viewModel.saveAndUploadShipment(waybill, product, note, photos,
                onProgress = { current, total ->
                    TopToast.show(this, getString(R.string.uploading_photo, current, total), TopToast.Type.INFO)
                },
                onComplete = { success, message ->
                    TopToast.show(this, message, if (success) TopToast.Type.SUCCESS else TopToast.Type.ERROR)
                    if (success) {
                        // Text fields are cleared only on success, so a failed save leaves them
                        // filled for a retry; the photo list is not touched here.
                        binding.editWaybill.text?.clear()
                        binding.editProduct.text?.clear()
                        binding.editNote.text?.clear()
                    }
                })
        } else {
            // 本地存储模式
            viewModel.saveShipment(waybill, product, note, photos) { success, message ->
                TopToast.show(this, message, if (success) TopToast.Type.SUCCESS else TopToast.Type.ERROR)
                // Follows the same clearing rule as the upload path.
                if (success) {
                    binding.editWaybill.text?.clear()
                    binding.editProduct.text?.clear()
                    binding.editNote.text?.clear()
                }
            }
        }
    }
}
