package radio.stream

import com.garrorel.animeradio.service.RadioService
import java.net.HttpURLConnection
import java.net.URL

/**
 * Some hosts hand out each listener's stream session through a redirect: this asks the current
 * channel's URL without following it and gives the query of the address it points to.
 */
class StreamResolver(val timeoutSeconds: Int, val service: RadioService) {

    fun resolve(): String? {
        val connection = URL(service.radioList.currentChannel.stream).openConnection() as HttpURLConnection
        return try {
            connection.instanceFollowRedirects = false
            connection.connectTimeout = timeoutSeconds * 1000
            connection.readTimeout = timeoutSeconds * 1000
            val location = connection.getHeaderField("Location") ?: return null
            val query = URL(URL(service.radioList.currentChannel.stream), location).query ?: return null
            "?$query"
        } finally {
            connection.disconnect()
        }
    }
}
