package com.solrizo.drivertrack

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/** The map data's attribution line, shown under each map. */
fun creditView(context: Context) = TextView(context).apply {
    text = "© OpenStreetMap contributors"
    textSize = 10f
}

/** Keeps the view's content clear of the system bars, on top of its own padding. */
fun padForSystemBars(view: View) {
    // Captured once, so each insets pass adds the bar sizes to the original padding instead of
    // stacking. E.g. top 40 plus a 63 px bar gives 103.
    val left = view.paddingLeft; val top = view.paddingTop
    val right = view.paddingRight; val bottom = view.paddingBottom
    ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        v.setPadding(left + bars.left, top + bars.top, right + bars.right, bottom + bars.bottom)
        // Returned unconsumed so children still receive them.
        insets
    }
}
