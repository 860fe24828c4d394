package radio.stations

import androidx.appcompat.widget.Toolbar
import com.garrorel.animeradio.R
import com.garrorel.radioapp.ui.stations.StationsFragment
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * The stations screen's work while its view lives: 1 the tags item comes and goes with the tags,
 * 3 the tags badge follows the chosen tags, 5 the sleep item's badge counts down the minutes.
 */
class StationsCoroutine(private val fragment: StationsFragment, completion: Continuation<*>?, val kind: Int) :
    suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val model = fragment.viewModel
        when (kind) {
            1 -> model.uiState.map { it.tagsEnabled }.distinctUntilChanged().collect { fragment.requireActivity().invalidateOptionsMenu() }
            3 -> model.selectedTags.collect { fragment.requireActivity().invalidateOptionsMenu() }
            5 -> while (true) {
                val toolbar = fragment.requireActivity().findViewById<Toolbar>(R.id.toolbar)
                fragment.updateSleepTimerIcon(toolbar?.menu?.findItem(R.id.action_sleep))
                delay(1000)
            }
        }
    }
}
