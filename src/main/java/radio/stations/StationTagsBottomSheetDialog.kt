/*
 * Shows one checkbox per playlist group name from the parent fragment's StationsViewModel,
 * pre-checked from its selected tags. Each toggle updates the model's selection at once.
 */
package radio.stations

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** Chooses the tags the stations screen shows stations of; none chosen: all stations. */
class StationTagsBottomSheetDialog : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Scoped to the parent fragment, so the sheet must be shown as a child fragment to share
        // the stations screen's model.
        val model = ViewModelProvider(requireParentFragment()).get(StationsViewModel::class.java)
        // Read once when the view is built, so later selection changes don't re-check the boxes.
        val chosen = model.selectedTags.value
        return LinearLayout(inflater.context).apply {
            orientation = LinearLayout.VERTICAL
            val padding = (16 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
            for (tag in model.tagNames) addView(CheckBox(context).apply {
                text = tag
                isChecked = tag in chosen
                setOnCheckedChangeListener { _, checked -> model.setTagSelected(tag, checked) }
            })
        }
    }
}
