/*
 * Lays a coloured TextView across the top of the activity's content frame and removes it again
 * after 2000 ms. Calls in quick succession stack their views, with the newest drawn on top.
 */
package com.example.scanpack

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

/** A short message shown for two seconds at the top of the screen, coloured by its type. */
object TopToast {

    enum class Type(val color: Int) {
        /**
         * These are ARGB colours with full alpha. toInt is needed because the literals exceed
         * Int's maximum and so are typed Long.
         */
        SUCCESS(0xFF2E7D32.toInt()),
        ERROR(0xFFC62828.toInt()),
        WARNING(0xFFE65100.toInt()),
        INFO(0xFF1565C0.toInt())
    }

    fun show(activity: Activity, message: String, type: Type) {
        val content = activity.requireViewById<ViewGroup>(android.R.id.content)
        val view = TextView(activity).apply {
            text = message
            setTextColor(Color.WHITE)
            setBackgroundColor(type.color)
            setPadding(32, 24, 32, 24)
        }
        content.addView(
            view,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP)
        )
        view.postDelayed({ content.removeView(view) }, 2000)
    }
}
