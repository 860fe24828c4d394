/*
 * Turns playlist text into custom RadioChannel entries. Any line equal to [playlist], in any case,
 * selects PLS, where FileN and TitleN lines pair up by their number. Otherwise the text is read as
 * M3U, where each URL takes its name from the #EXTINF line before it.
 */
package radio.playlists

import com.garrorel.animeradio.data.RadioChannel

/** Reads the stations of an M3U or PLS playlist. */
object PlaylistParser {

    @JvmStatic
    fun parse(text: String): ArrayList<RadioChannel> {
        val list = ArrayList<RadioChannel>()
        // Lines are trimmed and blank ones dropped before either format is read.
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        if (lines.any { it.equals("[playlist]", true) }) {
            // PLS: FileN=url, TitleN=name
            val files = sortedMapOf<Int, String>()
            val titles = HashMap<Int, String>()
            for (line in lines) {
                val match = Regex("(?i)^(File|Title)(\\d+)=(.*)$").find(line) ?: continue
                val index = match.groupValues[2].toInt()
                if (match.groupValues[1].equals("File", true)) files[index] = match.groupValues[3].trim()
                else titles[index] = match.groupValues[3].trim()
            }
            // Files come out in ascending number order, so File2 comes before File10, and a file
            // with no title gets an empty name.
            for ((index, url) in files) list.add(channel(titles[index] ?: "", url))
        } else {
            // M3U: an optional #EXTINF:duration,name line before each url
            var title = ""
            for (line in lines) {
                if (line.startsWith("#EXTINF", true)) title = line.substringAfter(',', "").trim()
                else if (!line.startsWith("#")) {
                    // Only lines containing :// become channels, but any other non-comment line
                    // still clears the pending title.
                    if (line.contains("://")) list.add(channel(title, line))
                    title = ""
                }
            }
        }
        return list
    }

    private fun channel(name: String, url: String) = RadioChannel().apply {
        this.name = name
        this.stream = url
        this.isCustom = true
    }
}
