package radio.util

import com.garrorel.animeradio.MyApp
import radio.player.PlayerStore

/** A widget was placed: it is sent the radioapp's current state. */
fun onWidgetEnabled(app: MyApp) = PlayerStore.publish(app, force = true)
