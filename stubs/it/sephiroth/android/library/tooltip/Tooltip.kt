/*
 * Stand-in for the tooltip library it.sephiroth.android.library.tooltip (not served by the
 * registries here): a small popup with the text next to the anchor view, closed after a while.
 */
package it.sephiroth.android.library.tooltip

import android.graphics.Color
import android.view.Gravity as ViewGravity
import android.view.View
import android.widget.PopupWindow
import android.widget.TextView

object Tooltip {

    enum class Gravity { LEFT, RIGHT, TOP, BOTTOM, CENTER }

    /** The popups on screen now. */
    @JvmField
    val shown = mutableListOf<PopupWindow>()

    @JvmStatic
    fun show(anchor: View, text: CharSequence, gravity: Gravity, durationMs: Long) {
        if (anchor.windowToken == null) return
        val label = TextView(anchor.context).apply {
            this.text = text
            setTextColor(Color.WHITE)
            setBackgroundColor(0xE0212121.toInt())
            setPadding(24, 16, 24, 16)
        }
        val popup = PopupWindow(label, -2, -2, false)
        label.setOnClickListener { popup.dismiss() }
        popup.setOnDismissListener { shown.remove(popup) }
        val yOffset = when (gravity) {
            Gravity.TOP -> -anchor.height * 2
            Gravity.CENTER -> -anchor.height / 2
            else -> 0
        }
        popup.showAsDropDown(anchor, 0, yOffset, ViewGravity.START)
        shown.add(popup)
        anchor.postDelayed({ popup.dismiss() }, durationMs)
    }
}
