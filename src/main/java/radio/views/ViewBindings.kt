package radio.views

import android.view.View
import android.view.ViewGroup

object ViewBindings {
    /** The view with the id among the root's direct children. */
    @JvmStatic
    fun findChildViewById(root: View, id: Int): View? {
        if (root !is ViewGroup) return null
        for (i in 0 until root.childCount) {
            if (root.getChildAt(i).id == id) return root.getChildAt(i)
        }
        return null
    }
}
