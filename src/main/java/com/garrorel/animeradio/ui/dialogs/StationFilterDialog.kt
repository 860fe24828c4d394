/*
 * Lets the user tick which station groups are visible, starting from each group's current
 * isVisible. The ticks are written back into the same GroupItem objects only when OK is pressed,
 * and then the listener is called.
 */
package com.garrorel.animeradio.ui.dialogs

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import com.garrorel.animeradio.R
import com.garrorel.animeradio.data.GroupItem

/** Shows or hides the station groups; OK hands the choice to the listener. */
class StationFilterDialog(
    private val context: Context?,
    private val groups: List<GroupItem>,
    private val listener: DialogInterface.OnClickListener
) {
    fun show(): AlertDialog {
        // This is a working copy, so ticks made before Cancel never reach the groups. Index i
        // always matches groups[i] and the i-th item name.
        val checked = BooleanArray(groups.size) { groups[it].isVisible }
        return AlertDialog.Builder(context)
            .setTitle(R.string.filter_groups)
            .setMultiChoiceItems(groups.map { it.name }.toTypedArray(), checked) { _, which, isChecked ->
                checked[which] = isChecked
            }
            .setPositiveButton(R.string.btn_ok) { dialog, which ->
                for (i in groups.indices) groups[i].isVisible = checked[i]
                listener.onClick(dialog, which)
            }
            .setNegativeButton(R.string.btn_cancel, null)
            .show()
    }
}
