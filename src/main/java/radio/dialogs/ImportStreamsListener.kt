/*
 * Adds each checked entry of the offered list to the RadioList singleton, by name and stream, when
 * the dialog's button is clicked, then refreshes the stations list shown in the container.
 */
package radio.dialogs

import android.content.DialogInterface
import com.garrorel.animeradio.R
import com.garrorel.animeradio.RadioActivity
import com.garrorel.animeradio.data.RadioChannel
import com.garrorel.animeradio.data.RadioList
import com.garrorel.animeradio.ui.fragments.StationsListFragment

/** OK of the import dialog: the checked entries become custom stations. */
class ImportStreamsListener(
    val activity: RadioActivity,
    val list: List<RadioChannel>,
    val checked: BooleanArray,
    val kind: Int
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        val radioList = RadioList.getInstance()
        // checked is read at every index of list, so it must be at least as long as list.
        for (i in list.indices) {
            if (checked[i]) radioList.addChannel(list[i].name, list[i].stream)
        }
        (activity.supportFragmentManager.findFragmentById(R.id.container) as? StationsListFragment)?.notifyAdapterChanged()
    }
}
