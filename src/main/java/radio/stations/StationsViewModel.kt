package radio.stations

import androidx.lifecycle.ViewModel
import com.garrorel.animeradio.data.RadioList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The stations screen's model over the program's station list: the search (RadioList's, so both
 * versions search alike) and the chosen tags narrow the stations; the favourites are a page of their own.
 */
class StationsViewModel : ViewModel() {

    private val tags = MutableStateFlow<Set<String>>(emptySet())

    @JvmField
    val selectedTags: StateFlow<Set<String>> = tags

    private val state = MutableStateFlow(build(RadioList.getInstance().searchText))

    @JvmField
    val uiState: StateFlow<StationsUiState> = state

    /** The tags a station can be chosen by: the playlist's groups. */
    val tagNames: List<String> get() = RadioList.getInstance().internalGroups.map { it.name }

    fun setQuery(query: String) {
        RadioList.getInstance().setSearchText(query)
        state.value = build(query)
    }

    fun setTagSelected(tag: String, selected: Boolean) {
        tags.value = if (selected) tags.value + tag else tags.value - tag
        refresh()
    }

    /** The station list changed: the pages show it anew. */
    fun refresh() {
        state.value = build(state.value.filter.query)
    }

    private fun build(query: String): StationsUiState {
        val list = RadioList.getInstance()
        val chosen = tags.value
        val tagged = list.internalGroups.filter { it.name in chosen }.flatMap { it.stationsIds.toList() }.toSet()
        val shown = list.groupedList.distinctBy { it.id }.filter { chosen.isEmpty() || it.id in tagged }
        return StationsUiState(StationsFilter(query), list.internalGroups.isNotEmpty(), shown.filter { it.isFavorite }, shown)
    }
}
