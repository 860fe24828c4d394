package radio.stations

import com.garrorel.animeradio.data.RadioChannel

/** The stations screen's search text. */
data class StationsFilter(@JvmField val query: String = "")

/** What the stations screen shows: its search, whether the stations have tags (the playlist's groups), the pages' stations. */
data class StationsUiState(
    @JvmField val filter: StationsFilter = StationsFilter(),
    @JvmField val tagsEnabled: Boolean = false,
    @JvmField val favorites: List<RadioChannel> = emptyList(),
    @JvmField val stations: List<RadioChannel> = emptyList()
)
