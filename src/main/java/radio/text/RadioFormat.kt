package radio.text

object RadioFormat {
    /** Bits per second as kilobits. */
    @JvmStatic
    fun formatBitrate(bitrate: Int): String = (bitrate / 1000).toString()
}
