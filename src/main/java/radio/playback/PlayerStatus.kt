package radio.playback

import android.os.Parcel
import android.os.Parcelable
import radio.player.Track
import radio.text.TrackTitleFormatter

/**
 * What the player is doing, as the service publishes it to the screens and the widget.
 * position is the buffer fill in percent while connecting; streamRequest keys the track artwork.
 */
data class PlayerStatus(
    val state: PlayState = PlayState.STOPPED,
    val channelId: Int = -1,
    val channelName: String = "",
    val title: String = "",
    val artist: String = "",
    val streamRequest: String = "",
    val isBuffering: Boolean = false,
    val position: Long = 0,
    val duration: Long = 0,
    val handle: Int = 0
) : Parcelable {

    /** The track as the radioapp widget shows it: "artist - title", keyed by the stream. */
    val track: Track get() = Track(streamRequest, TrackTitleFormatter.format(artist, title))

    /** Whether the track's artwork is in the image cache (only while playing). */
    val hasArtwork: Boolean get() = state == PlayState.PLAY && ArtCache.has(track)

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(state.name)
        dest.writeInt(channelId)
        dest.writeString(channelName)
        dest.writeString(title)
        dest.writeString(artist)
        dest.writeString(streamRequest)
        dest.writeInt(if (isBuffering) 1 else 0)
        dest.writeLong(position)
        dest.writeLong(duration)
        dest.writeInt(handle)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PlayerStatus> {
            override fun createFromParcel(source: Parcel) = PlayerStatus(
                PlayState.valueOf(source.readString()!!), source.readInt(), source.readString()!!,
                source.readString()!!, source.readString()!!, source.readString()!!, source.readInt() == 1,
                source.readLong(), source.readLong(), source.readInt()
            )

            override fun newArray(size: Int) = arrayOfNulls<PlayerStatus>(size)
        }
    }
}
