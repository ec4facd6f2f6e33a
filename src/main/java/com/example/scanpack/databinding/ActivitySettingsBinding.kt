/*
 * Inflates the settings layout and finds each view once, so a missing id or a view of another type
 * fails as soon as the screen opens.
 */
package com.example.scanpack.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.example.scanpack.R

/** What view binding generates for layout activity_settings, with the views SettingsActivity uses. */
class ActivitySettingsBinding private constructor(val root: LinearLayout) {
    val editServerUrl: EditText = root.requireViewById(R.id.editServerUrl)
    val switchCloudStorage: Switch = root.requireViewById(R.id.switchCloudStorage)
    val buttonSaveSettings: Button = root.requireViewById(R.id.buttonSaveSettings)
    val buttonTestConnection: Button = root.requireViewById(R.id.buttonTestConnection)
    val textConnectionStatus: TextView = root.requireViewById(R.id.textConnectionStatus)
    val buttonBack: Button = root.requireViewById(R.id.buttonBack)

    companion object {
        // Inflated without a parent, so the root's layout_ attributes are ignored. A root that is
        // not a LinearLayout throws ClassCastException.
        fun inflate(inflater: LayoutInflater) =
            ActivitySettingsBinding(inflater.inflate(R.layout.activity_settings, null, false) as LinearLayout)
    }
}
