/*
 * Shows each GalleryItem as a row with its decoded photo, its capture time and delete and drag
 * buttons, and hands taps back to its owner through callbacks. The adapter never changes items
 * itself. Deleting, previewing and reordering happen in the callbacks, so the owner changes the
 * list it passed in and the rows follow.
 */
package com.example.scanpack

import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * items is kept by reference, so later binds and getItemCount see whatever changes the owner makes
 * to that same list.
 */
class ImageGalleryAdapter(
    private val items: List<GalleryItem>,
    private val onDelete: (Int) -> Unit,
    private val onPreview: (Int) -> Unit,
    private val onDragStart: (RecyclerView.ViewHolder) -> Unit
) : RecyclerView.Adapter<ImageGalleryAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageThumb: ImageView = view.requireViewById(R.id.imageThumb)
        val textTimestamp: TextView = view.requireViewById(R.id.textTimestamp)
        val buttonDelete: Button = view.requireViewById(R.id.buttonDelete)
        val buttonDrag: Button = view.requireViewById(R.id.buttonDrag)
    }

    private val timeFormat = SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault())

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_gallery_image, parent, false)
    )

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // decodeFile decodes the whole file at full size for a small thumbnail. It gives null for
        // a missing or unreadable file, which leaves the row without an image.
        holder.imageThumb.setImageBitmap(BitmapFactory.decodeFile(item.path))
        holder.textTimestamp.text = timeFormat.format(Date(item.timestamp))
        // The position is read at tap time rather than taken from position, because drags and
        // deletes move rows without binding them again.
        holder.imageThumb.setOnClickListener { onPreview(holder.bindingAdapterPosition) }
        holder.buttonDelete.setOnClickListener {
            // A second tap before the strip is laid out again finds no position.
            holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let(onDelete)
        }
        // The handle starts the drag as soon as it is touched.
        holder.buttonDrag.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) onDragStart(holder)
            // Returning false leaves the touch to the button's own handling as well.
            false
        }
    }
}
