/*
 * Runs the player control bar. The status listener passed to a StatusConnector receives each
 * PlayerStatus and stores it. From that status it refreshes the station and track texts, the
 * spectrum view, the artwork image and the play/pause button. onStart creates the connector, wires
 * the eight control views to ControlClickListener instances and registers for preference changes;
 * onDestroyView clears the binding, disconnects and unregisters. Colors and the buffer bar are set
 * in updateColors, which runs again when one of three preference keys changes, and tooltips are
 * shown from onStart and again on each MessageEvent.
 */
package com.garrorel.animeradio.ui.fragments

import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.garrorel.animeradio.R
import com.garrorel.animeradio.RadioActivity
import com.garrorel.animeradio.data.RadioList
import androidx.appcompat.content.res.AppCompatResources as WidgetUpdater
import base.BaseFragment
import events.MessageEvent
import it.sephiroth.android.library.tooltip.Tooltip.Gravity as TooltipPosition
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import radio.playback.StatusConnector
import radio.clicks.ControlClickListener
import radio.images.AppComponents
import radio.playback.TrackInfo
import radio.text.RadioFormat
import radio.playback.PlayState
import radio.playback.PlayerStatus
import radio.preferences.PreferencesHolder
import radio.text.TrackTitleFormatter
import radio.utils.BitmapUtils
import radio.databinding.ControlsBinding
import utils.TintUtils as DrawableTint
import utils.TooltipHelper
import java.util.Locale

/**
 * Implements OnSharedPreferenceChangeListener so it can register itself with
 * PreferencesHolder.prefs in onStart and unregister in onDestroyView.
 */
class ControlsFragment : BaseFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set in onCreateView and cleared in onDestroyView; the methods below dereference it with !!,
     * so they must run while the view exists.
     */
    var binding: ControlsBinding? = null

    var connector: StatusConnector? = null
    val radioList = RadioList.getInstance()
    val handler = Handler()
    /**
     * Hold the last texts given to updateTexts so that repeated identical updates are skipped;
     * both start as empty strings rather than null.
     */
    var stationName: String? = ""
    var trackTitle: String? = ""

    var pendingIndex:Int = 0

    var timestamp: Long = 0

    /**
     * Latest status from the connector; updateColors reads its state to pick the play or pause
     * icon without animation.
     */
    var playerStatus = PlayerStatus()


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?): View {
        val view = inflater.inflate(R.layout.fragment_controls, container, false)
        binding = ControlsBinding.bind(view)
        return view
    }

    /**
     * Handles each status in order: cache it, update texts, pass the handle to the spectrum view,
     * set the artwork, then swap the play button icon. After the icon is set, its current drawable
     * is started if it is Animatable, so only the animated vector drawables actually animate.
     */
    val widgetUpdaterListener: (PlayerStatus) -> Unit = {
        playerStatus = it
        updateTextsFor(it.channelName, TrackTitleFormatter.format(it.title, it.artist))
        binding!!.spectrumView.setHandle(it.handle)
        binding!!.ivFAB.setImageBitmap(loadArtwork(it.streamRequest))

        binding!!.btnPlay.let {
            // The tag holds the description resource set on the previous update, so it records
            // which icon was showing. For example, tag cd_play with state PLAY picks the
            // play-to-pause animation, while tag cd_pause with state PLAY keeps the static pause
            // icon. A null tag, as before the first update, always gets a static icon.
            val lastAction = it.tag
            it.contentDescription = requireActivity().getString(
                        if (playerStatus.state == PlayState.PLAY)
                            R.string.cd_pause
                        else
                            R.string.cd_play
                    )
            it.tag = if (playerStatus.state == PlayState.PLAY) R.string.cd_pause else R.string.cd_play

            if (playerStatus.state == PlayState.PLAY) {
                pendingIndex = 0
                if (lastAction == R.string.cd_play) {
                    it.setImageDrawable(
                        DrawableTint.tint(
                            WidgetUpdater.getDrawable(requireActivity(), R.drawable.avd_play_to_pause_animation),
                            DrawableTint.colorControlButton
                        )
                    )
                } else {
                    it.setImageDrawable(
                        DrawableTint.tint(
                            WidgetUpdater.getDrawable(requireActivity(), R.drawable.ic_action_pause),
                            DrawableTint.colorControlButton
                        )
                    )
                }
            } else {
                // Every state other than PLAY empties the spectrum view before the icon is chosen.
                binding!!.spectrumView.clear()
                if (lastAction == R.string.cd_pause) {
                    it.setImageDrawable(
                        DrawableTint.tint(
                            WidgetUpdater.getDrawable(requireActivity(), R.drawable.avd_pause_to_play_animation),
                            DrawableTint.colorControlButton
                        )
                    )
                } else {
                    it.setImageDrawable(
                        DrawableTint.tint(
                            WidgetUpdater.getDrawable(requireActivity(), R.drawable.ic_action_play),
                            DrawableTint.colorControlButton
                        )
                    )
                }
            }
            (it.drawable.current as? android.graphics.drawable.Animatable)?.start()
        }
    }

    override fun onStart() {
        super.onStart()
        // The listener runs with every status the connector delivers. The one of an earlier start
        // is disconnected here, the last one by onDestroyView.
        connector?.disconnect()
        // Built on each start with the current activity and the same listener lambda, so status
        // handling does not depend on which start created it.
        connector = StatusConnector(requireActivity(), widgetUpdaterListener).apply { connect(true) }

        with (binding!!.tvTrackTitle) {
            // Selecting the title view lets a TextView marquee scroll when its layout uses marquee
            // ellipsizing.
            isSelected = true
        }
        showTooltips(false)
        updateColors()

        // Every control gets its own ControlClickListener, distinguished only by the index passed
        // here, 0 through 7.
        with(binding!!) {
             textsView.setOnClickListener(ControlClickListener(this@ControlsFragment, 0))
             btnPlay.setOnClickListener(ControlClickListener(this@ControlsFragment, 1))
             btnStop.setOnClickListener(ControlClickListener(this@ControlsFragment, 2))
             btnRandom.setOnClickListener(ControlClickListener(this@ControlsFragment, 3))
             btnNext.setOnClickListener(ControlClickListener(this@ControlsFragment, 4))
             btnPrev.setOnClickListener(ControlClickListener(this@ControlsFragment, 5))
             btnEQ.setOnClickListener(ControlClickListener(this@ControlsFragment, 6))
            ivFAB.setOnClickListener(ControlClickListener(this@ControlsFragment, 7))
        }

        // Paired with the unregister call in onDestroyView; without it, onSharedPreferenceChanged
        // never runs.
        PreferencesHolder.prefs.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // From here until onCreateView runs again, any binding!! in this class throws.
        binding = null
        connector?.disconnect()
        PreferencesHolder.prefs.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)

    }

    override fun onSaveInstanceState(outState: Bundle) {

    }

    fun updateColors() {
        val controlColor = resources.getColor(R.color.color_control_icons)
        with(binding!!) {
            btnStop.setImageDrawable(DrawableTint.tint(WidgetUpdater.getDrawable(requireActivity(), R.drawable.ic_action_stop), controlColor))
            // Uses the stored playerStatus, so a color refresh keeps the icon that matches the
            // current state.
            btnPlay.setImageDrawable(DrawableTint.tint(WidgetUpdater.getDrawable(requireActivity(),
                if (playerStatus.state == PlayState.PLAY) R.drawable.ic_action_pause else R.drawable.ic_action_play), controlColor))
            btnPrev.setImageDrawable(DrawableTint.tint(WidgetUpdater.getDrawable(requireActivity(), R.drawable.ic_action_prev), controlColor))
            btnNext.setImageDrawable(DrawableTint.tint(WidgetUpdater.getDrawable(requireActivity(), R.drawable.ic_action_next), controlColor))
            btnRandom.setImageDrawable(DrawableTint.tint(WidgetUpdater.getDrawable(requireActivity(), R.drawable.ic_action_shuffle), controlColor))
            btnEQ.setImageDrawable(DrawableTint.tint(WidgetUpdater.getDrawable(requireActivity(), R.drawable.ic_action_equalizer), controlColor))
            tvTrackTitle.setTextColor(resources.getColor(R.color.color_control_icons))
            tvStationTitle.setTextColor(resources.getColor(R.color.color_control_icons))
            controlsLine.setBackgroundColor(resources.getColor(R.color.color_control_icons))
            spectrumView.barsColor = resources.getColor(R.color.color_control_icons)
            spectrumView.peaksColor = resources.getColor(R.color.color_station_active)
            mainControls.setBackgroundColor(resources.getColor(R.color.color_controls_bg))
            progressBuffering.progressTintList = ColorStateList.valueOf(resources.getColor(R.color.color_control_icons))
            // The buffer bar is visible only when pref_show_buffer_bar is true; a missing
            // preference hides it.
            progressBuffering.visibility = if (PreferencesHolder.prefs.getBoolean("pref_show_buffer_bar", false)) View.VISIBLE else View.GONE
        }
    }

    /**
     * Looks up the key argument plus "_artwork" first in the memory cache, then as a disk cache
     * file. A bitmap decoded from disk is put into the memory cache, so the next call with the
     * same key is served from memory.
     */
    fun loadArtwork(channelName: String?): Bitmap? {
        var bitmap: Bitmap? = null
        if (channelName != null) {
            bitmap = AppComponents.instance.memoryCache.get(channelName + "_artwork")
            if (bitmap == null) {
                val artFile = AppComponents.instance.diskCache.get(channelName + "_artwork")
                if (artFile.exists()) {
                    // A file that fails to decode leaves bitmap null, nothing is cached, and the
                    // channel icon is used instead.
                    bitmap = BitmapFactory.decodeFile(artFile.absolutePath)
                    if (bitmap != null) AppComponents.instance.memoryCache.put(channelName + "_artwork", bitmap)
                }
            }
        }
        if (bitmap == null) {
            // Reached for a null key or a cache miss; the icon is sized to the current width of
            // ivFAB.
            bitmap = BitmapUtils.getChannelIcon(radioList.getCurrentChannel(), binding!!.ivFAB.getWidth())
        }
        return bitmap
    }

    /**
     * Ids 100 to 103 identify the four tooltips to TooltipHelper. onStart passes false and
     * onMessageEvent passes true.
     */
    fun showTooltips(now: Boolean) {
        with(binding!!) {
        TooltipHelper.show(requireContext(), 100, ivFAB, getString(R.string.tooltip_dock), TooltipPosition.TOP, now)
        TooltipHelper.show(requireContext(), 101, btnEQ, getString(R.string.tooltip_eq), TooltipPosition.TOP, now)
        TooltipHelper.show(requireContext(), 102, btnRandom, getString(R.string.tooltip_random), TooltipPosition.TOP, now)

        // The stored volume is a fraction scaled to a percentage: 0.42f becomes 42 and triggers
        // the hint, while the default 1.0f gives 100 and does not.
        val volume = Math.round(PreferencesHolder.prefs.getFloat("pref_eq_volume", 1.0f) * 100)
        // The low-volume hint appears only on the non-immediate path, shown after a 2000 ms delay.
        if (volume < 50 && !now) {
            TooltipHelper.showDelayed(requireContext(), 103, btnEQ, resources.getString(R.string.volume_level_hint, volume), TooltipPosition.TOP, true, 0, 2000)
        }
    }
}

    fun updateTextsFor(channelName: String?, trackName: String?) {
        // Uses a freshly built TrackInfo, so the bitrate suffix depends only on that object's
        // default values.
        updateTexts(channelName, trackName, TrackInfo())
    }

    fun updateTexts(channelName: String?, trackName: String?, trackInfo: TrackInfo) {
        // Compares case-insensitively with the cached texts; "Radio" against "RADIO" counts as
        // unchanged, and two nulls also count as equal.
        if (!channelName.equals(stationName, true) || !trackName.equals(trackTitle, true)) {
            stationName = channelName
            trackTitle = trackName
            // The cached texts are stored before this check, so a call made while detached still
            // records them and a later call with the same texts is skipped.
            if (!isAdded) return

            with(binding!!) {
                // A null or empty channel name leaves the station view as it was.
                if (!TextUtils.isEmpty(channelName)) {
                    // station name view
                    tvStationTitle.let {
                        var title: CharSequence = channelName!!
                        // For example, with the preference on, bitrate 128 and codec "mp3", the
                        // title becomes the name followed by a small "[MP3 :: …kb/s]" suffix
                        // holding the formatted bitrate.
                        if (PreferencesHolder.prefs.getBoolean("pref_show_bitrate", false) && trackInfo.bitrate > 0) {
                            val codec = trackInfo.codec.uppercase(Locale.ROOT)
                            title = Html.fromHtml("$channelName <small>[$codec :: " + RadioFormat.formatBitrate(trackInfo.bitrate) + "kb/s]</small>")

                        }
                        it.text = title
                        (activity as? RadioActivity)?.updateTitle()
                        it.contentDescription = resources.getString(R.string.tooltip_current_station, channelName.lowercase(Locale.ROOT))
                    }
                }

                // track title view
                tvTrackTitle.let {
                    // The returns inside let leave updateTexts itself; an equal, non-empty title
                    // leaves the view untouched.
                    if (it.text.toString().equals(trackName, ignoreCase = true) && !TextUtils.isEmpty(
                            trackName
                        )
                    ) {
                        return
                    }
                    if (!TextUtils.isEmpty(trackName)) {
                        it.text = trackName
                        it.contentDescription = resources.getString(R.string.tooltip_current_track, trackName!!.lowercase(Locale.ROOT))
                        return
                    }
                    // A null or empty track name falls through to the default song text for both
                    // the text and its description.
                    it.text = getString(R.string.default_song)
                    it.contentDescription = getString(R.string.default_song)
                }
            }
        }
    }

    /**
     * EventBus delivers on the main thread; the isAdded guard matters because showTooltips uses
     * requireContext and the binding.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent?) {
        if (!isAdded) return
        showTooltips(true)
    }

    /**
     * Keys are matched ignoring case; a null key matches none of them, so updateColors is not
     * called.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        if (key.equals("pref_color_control_icons", ignoreCase = true) ||
            key.equals("pref_color_controls_bg", ignoreCase = true) ||
            key.equals("pref_show_buffer_bar", ignoreCase = true)) {
            updateColors()
        }
    }
}
