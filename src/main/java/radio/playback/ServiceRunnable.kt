package radio.playback

import android.widget.Toast
import com.garrorel.animeradio.R
import com.garrorel.animeradio.service.RadioService

/** Tells the user that the station could not be reached. */
class ServiceRunnable(val service: RadioService, val kind: Int) : Runnable {
    override fun run() {
        Toast.makeText(service, R.string.connection_error, Toast.LENGTH_LONG).show()
    }
}
