/*
 * Inflates the main layout and looks up each view once. A layout that lacks one of these ids
 * therefore fails at inflate with requireViewById's IllegalArgumentException, not on first use.
 */
package com.example.scanpack.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.scanpack.R

/** What view binding generates for layout activity_main, with the views MainActivity uses. */
class ActivityMainBinding private constructor(val root: LinearLayout) {
    val textStatus: TextView = root.requireViewById(R.id.textStatus)
    val editWaybill: EditText = root.requireViewById(R.id.editWaybill)
    val editProduct: EditText = root.requireViewById(R.id.editProduct)
    val editNote: EditText = root.requireViewById(R.id.editNote)
    val buttonScan: Button = root.requireViewById(R.id.buttonScan)
    val buttonCapture: Button = root.requireViewById(R.id.buttonCapture)
    val buttonSave: Button = root.requireViewById(R.id.buttonSave)
    val buttonSettings: Button = root.requireViewById(R.id.buttonSettings)
    val photoCounter: TextView = root.requireViewById(R.id.photoCounter)
    val photoRecycler: RecyclerView = root.requireViewById(R.id.photoRecycler)

    companion object {
        // With no parent, the root's own layout_ attributes are dropped. The root must be a
        // LinearLayout, or the cast throws ClassCastException.
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false) as LinearLayout)
    }
}
