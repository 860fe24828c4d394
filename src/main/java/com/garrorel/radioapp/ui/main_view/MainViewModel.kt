package com.garrorel.radioapp.ui.main_view

import androidx.lifecycle.ViewModel
import com.garrorel.animeradio.MyApp
import com.garrorel.animeradio.data.RadioList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import radio.playback.StatusConnector

/** The main view's model: the playing station's name, as the players' status tells it. */
class MainViewModel : ViewModel() {

    private val name = MutableStateFlow(RadioList.getInstance().currentChannel.name)

    val stationName: StateFlow<String> = name

    private val connector = StatusConnector(MyApp.context) { status ->
        if (!status.channelName.isNullOrEmpty()) name.value = status.channelName
    }

    override fun onCleared() = connector.disconnect()
}
