package radio.playback

import radio.stream.StreamResolver

object StreamResolverUtils {
    /** The redirect's query for the current stream, or null when it can't be had. */
    @JvmStatic
    fun resolve(resolver: StreamResolver): String? = try {
        resolver.resolve()
    } catch (e: Exception) {
        null
    }
}
