/*
 * Inflates a popup menu on an anchor view, lets the caller adjust it, wires clicks and shows it;
 * callers share the one instance from the companion.
 */
package utils

import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu

/** The long-press menu of a list item. */
class MenuHelper private constructor() {

    fun show(anchor: View, title: String?, menuRes: Int, prepare: (Menu) -> Unit, onClick: (MenuItem) -> Boolean): PopupMenu {
        val popup = PopupMenu(anchor.context, anchor)
        popup.menuInflater.inflate(menuRes, popup.menu)
        // Runs after inflation and before show, so items can be hidden or changed while the menu
        // is still closed.
        prepare(popup.menu)
        popup.setOnMenuItemClickListener { onClick(it) }
        popup.show()
        return popup
    }

    companion object {
        @JvmStatic
        val instance = MenuHelper()
    }
}
