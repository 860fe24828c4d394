/*
 * Keeps the home-screen radio widget in step with playback by rebuilding one RemoteViews and
 * pushing it to every placed instance. System updates, resize events and status broadcasts from
 * RadioService all go through goAsync into updateWidget, which runs on a one-thread IO scope so
 * bitmap and palette work stays off the main thread. Each render wires button clicks to
 * MainActivity or RadioService and shows play or pause according to the stored state. It then
 * chooses track artwork or the station logo, tints the text and icons from a Palette swatch and
 * sizes the views per widget. The companion holds the shared state: the last playback status
 * written by onReceive and a one-entry color cache that renders reuse.
 */
package com.garrorel.radioapp.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews

import com.garrorel.animeradio.R
import com.garrorel.animeradio.MyApp
import com.garrorel.radioapp.service.RadioService
import com.garrorel.radioapp.ui.main_view.MainActivity

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import androidx.palette.graphics.Palette
import androidx.palette.graphics.Target
import radio.blur.BlurCache
import radio.playback.ArtCache
import radio.playback.PlayState
import radio.playback.PlayerStatus as PlaybackStatus
import radio.playback.StationImageLoader
import radio.player.PlayerStore
import radio.util.onWidgetEnabled

class PlayWidgetProvider : AppWidgetProvider() {

    /**
     * Application instance read once at construction and used as the context for every
     * PendingIntent built in updateWidget.
     */
    val app: MyApp = MyApp.instance

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        // goAsync keeps this broadcast alive after the method returns so the render can run on the
        // scope; finish sits in finally so the broadcast is released even if rendering throws.
        val pendingResult = goAsync()
        scope.launch {
            try {
                updateWidget(
                    context,
                    appWidgetManager,
                    intArrayOf(appWidgetId),
                    adjustSize = true
                )
            } finally {
                pendingResult.finish()
            }
        }
    }

    /**
     * Called when the first instance of this widget is placed; the work is handed to
     * onWidgetEnabled with the application instance.
     */
    override fun onEnabled(context: Context) {
        onWidgetEnabled(MyApp.instance)
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        val appWidgetManager = AppWidgetManager.getInstance(context)

        // Only status broadcasts are handled here, matched case-insensitively; any other action
        // goes to super, which routes it to onUpdate, onEnabled or onAppWidgetOptionsChanged.
        if (action != null && action.equals(RadioService.ACTION_STATUS_UPDATE, ignoreCase = true) && appWidgetManager != null) {
            // A broadcast without a "status" extra resets the stored status to a default
            // PlaybackStatus rather than keeping the previous one; the value lives in the
            // companion so later onUpdate renders also use it.
            playbackStatus = intent.getParcelableExtra<PlaybackStatus?>(
                "status"
            ) ?: PlaybackStatus()

            val appWidgetIDs = appWidgetManager.getAppWidgetIds(
                ComponentName(
                    context,
                    PlayWidgetProvider::class.java
                )
            )
            // With no widgets placed, this returns before goAsync, so nothing is rendered, but the
            // new status is already stored for the next update.
            if (appWidgetIDs.isEmpty()) return

            val pendingResult = goAsync()
            scope.launch {
                try {
                    updateWidget(
                        context,
                        appWidgetManager,
                        appWidgetIDs,
                        adjustSize = true
                    )
                } finally {
                    pendingResult.finish()
                }
            }
        } else {
            super.onReceive(context, intent)
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)

        // Same async pattern as the other entry points; super.onUpdate runs first, on the calling
        // thread.
        val pendingResult = goAsync()
        scope.launch {
            try {
                updateWidget(
                    context,
                    appWidgetManager,
                    appWidgetIds,
                    adjustSize = true
                )
            } finally {
                pendingResult.finish()
            }
        }
    }

    /**
     * All three callers here pass adjustSize = true; when it is false, the per-widget loop skips
     * every size rule and only pushes the shared views.
     */
    private suspend fun updateWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
        adjustSize: Boolean
    ) {
        val currentTrack = playbackStatus.track.title
        // The station comes from PlayerStore's current stationId, not from the broadcast, so title
        // and logo follow the store even when the status is stale.
        val currentStation = PlayerStore.getStation(PlayerStore.stationId)
        val rView = RemoteViews(context.packageName, R.layout.widget_small)

        // When user clicks on widget, go to MainActivity
        var pendingIntent = PendingIntent.getActivity(
            app,
            32132,
            Intent(app, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Each PendingIntent gets its own request code (32132 to 32138), so FLAG_UPDATE_CURRENT
        // refreshes only that button's intent and never merges two buttons into one.
        rView.setOnClickPendingIntent(R.id.rlWidget, pendingIntent)

        // When user clicks on "Play", we send "Play" intent
        var intent = Intent(app, RadioService::class.java).apply {
            action = RadioService.ACTION_PLAY
            putExtra("fromBackground", true)
        }
        // getForegroundService starts RadioService as a foreground service, and the platform then
        // requires the service to call startForeground soon after it starts.
        pendingIntent = PendingIntent.getForegroundService(
            app, 32133, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        rView.setOnClickPendingIntent(R.id.btnPlay, pendingIntent)

        // When user clicks on "Pause", we send "Pause" intent
        intent = Intent(app, RadioService::class.java).apply {
            action = RadioService.ACTION_PAUSE
            putExtra("fromBackground", true)
        }
        pendingIntent = PendingIntent.getForegroundService(
            app, 32134, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        rView.setOnClickPendingIntent(R.id.btnPause, pendingIntent)

        // When user clicks on Next button, we send "Next" intent
        intent = Intent(app, RadioService::class.java).apply {
            action = RadioService.ACTION_NEXT
            putExtra("fromBackground", true)
        }
        pendingIntent = PendingIntent.getForegroundService(
            app, 32135, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        rView.setOnClickPendingIntent(R.id.btnNext, pendingIntent)

        // When user clicks on Prev button, we send "Prev" intent
        intent = Intent(app, RadioService::class.java).apply {
            action = RadioService.ACTION_PREV
            putExtra("fromBackground", true)
        }
        pendingIntent = PendingIntent.getForegroundService(
            app, 32136, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        rView.setOnClickPendingIntent(R.id.btnPrev, pendingIntent)

        // When user clicks on Random button, we send "Random" intent
        intent = Intent(app, RadioService::class.java).apply {
            action = RadioService.ACTION_RANDOM
            putExtra("fromBackground", true)
        }
        pendingIntent = PendingIntent.getForegroundService(
            app, 32137, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        rView.setOnClickPendingIntent(R.id.btnRandom, pendingIntent)

        // When user clicks on Favorite button, we send "Favorite" intent
        intent = Intent(app, RadioService::class.java).apply {
            action = RadioService.ACTION_FAVORITE
            putExtra("fromBackground", true)
        }
        pendingIntent = PendingIntent.getForegroundService(
            app, 32138, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        rView.setOnClickPendingIntent(R.id.btnFavorite, pendingIntent)

        // Icons are set on every render because the RemoteViews is built fresh each time and the
        // tint applied further down rides on these images.
        rView.setImageViewResource(R.id.btnPlay, R.drawable.ic_action_play_widget)
        rView.setImageViewResource(R.id.btnPause, R.drawable.ic_action_pause_widget)
        rView.setImageViewResource(R.id.btnNext, R.drawable.ic_action_next_widget)
        rView.setImageViewResource(R.id.btnPrev, R.drawable.ic_action_prev_widget)
        rView.setImageViewResource(R.id.btnRandom, R.drawable.ic_action_shuffle)
        rView.setImageViewResource(R.id.btnFavorite, R.drawable.favorite_track)

        // Random and favorite buttons stay hidden unless the widget is wide enough
        rView.setViewVisibility(R.id.btnRandom, View.GONE)
        // These defaults stand only when adjustSize is false; with it, the loop decides visibility
        // again for each widget.
        rView.setViewVisibility(R.id.btnFavorite, View.GONE)

        // Accessibility description of the widget
        rView.setContentDescription(
            R.id.rlWidget, context.getString(
                R.string.a11y_widget_description,
                currentStation.name
            )
        )

        // Set station label of a widget
        rView.setTextViewText(R.id.tvTitle, currentStation.name)

        // Example: PLAY with an empty track title shows the no_track_info text and the pause
        // button; STOPPED and PAUSED hide the info line and show play.
        when (playbackStatus.state) {
            PlayState.STOPPED -> {
                rView.setViewVisibility(R.id.tvInfo, View.GONE)
                rView.setViewVisibility(R.id.btnPlay, View.VISIBLE)
                rView.setViewVisibility(R.id.btnPause, View.GONE)
            }

            // DUCKED is drawn exactly like PLAY, so a temporary volume drop does not change the
            // widget.
            PlayState.PLAY, PlayState.DUCKED -> {
                rView.setViewVisibility(R.id.tvInfo, View.VISIBLE)
                if (TextUtils.isEmpty(currentTrack)) {
                    rView.setTextViewText(R.id.tvInfo, context.getString(R.string.no_track_info))
                } else {
                    rView.setTextViewText(R.id.tvInfo, currentTrack)
                }
                rView.setViewVisibility(R.id.btnPlay, View.GONE)
                rView.setViewVisibility(R.id.btnPause, View.VISIBLE)
            }

            PlayState.PAUSED -> {
                rView.setViewVisibility(R.id.tvInfo, View.GONE)
                rView.setViewVisibility(R.id.btnPlay, View.VISIBLE)
                rView.setViewVisibility(R.id.btnPause, View.GONE)
            }

            // While connecting or buffering, the pause button is already shown and the info line
            // gives the connecting text instead of a title.
            PlayState.CONNECTING, PlayState.BUFFERING -> {
                rView.setViewVisibility(R.id.tvInfo, View.VISIBLE)
                rView.setTextViewText(R.id.tvInfo, context.getString(R.string.connecting_to_stream))
                rView.setViewVisibility(R.id.btnPlay, View.GONE)
                rView.setViewVisibility(R.id.btnPause, View.VISIBLE)
            }
        }

        // Set logo of the current station (or music track artwork if exists)
        var bitmap: Bitmap? = null
        // ArtCache.get can still return null when hasArtwork is true; the logo branch below then
        // takes over and the null bitmap has already been set on ivArtwork.
        if (playbackStatus.hasArtwork) {
            bitmap = ArtCache.get(playbackStatus.track)
            rView.setImageViewBitmap(R.id.ivArtwork, bitmap)
        }

        // Blur cache keys differ by branch: "widget_bg_" plus the track id for artwork, and the
        // bare station id string for the logo.
        if (bitmap != null) {
            rView.setImageViewBitmap(R.id.ivBlurredArtwork, BlurCache.blur("widget_bg_${playbackStatus.track.id}", bitmap))
        } else {
            val logo = StationImageLoader.load(currentStation.id.toLong())
            rView.setImageViewBitmap(R.id.ivLogo, logo)
            rView.setImageViewBitmap(R.id.ivBlurredIcon, BlurCache.blur(currentStation.id.toString(), logo))
        }

        // The prefixes keep track and station keys apart in the color cache, e.g. track id 5 gives
        // "artwork_5" while station 5 gives "station_5".
        val artworkKey = if (bitmap != null) {
            "artwork_${playbackStatus.track.id}"
        } else {
            "station_${currentStation.id}"
        }

        // The page is sent on every update, as a widget placed or inflated anew starts on the logo.
        if (bitmap != null) {
            // Child 1 of both flippers is the artwork page and child 0 the logo page; the atomic
            // flag records which one was last sent.
            rView.setDisplayedChild(R.id.flipper, 1)
            rView.setDisplayedChild(R.id.bgFlipper, 1)
            flipperShowingArtwork.set(true)
        } else {
            rView.setDisplayedChild(R.id.flipper, 0)
            rView.setDisplayedChild(R.id.bgFlipper, 0)
            flipperShowingArtwork.set(false)
        }

        // Without artwork the colors come from the station logo
        if (bitmap == null) {
            // The logo is loaded again only to feed the palette, so bitmap is the image whose
            // colors should drive the tint.
            bitmap = StationImageLoader.load(currentStation.id.toLong())
        }

        // Compute color scheme for widget buttons, text, etc.
        // from the palette of either the artwork image or the station logo,
        // cached per artwork key
        val textColor: Int?
        if (artworkKey == cachedArtworkKey) {
            // A cache hit skips Palette generation; a cached null also counts as a hit, so that
            // image keeps the layout's default colors until the key changes.
            textColor = cachedColor
        } else {
            val palette = Palette.from(bitmap).generate()
            // Swatches are tried in order light vibrant, light muted, vibrant, muted; when none
            // exists, textColor is null and the tint is skipped.
            val swatch = palette.getSwatchForTarget(Target.LIGHT_VIBRANT) ?: palette.getSwatchForTarget(Target.LIGHT_MUTED)
            ?: palette.getSwatchForTarget(Target.VIBRANT) ?: palette.getSwatchForTarget(Target.MUTED)
            textColor = swatch?.rgb
            cachedArtworkKey = artworkKey
            cachedColor = textColor
        }

        // With a null color nothing is overridden, so title, info and buttons keep the colors from
        // the layout.
        if (textColor != null) {
            // Set color scheme for widget buttons, text, etc.
            rView.setTextColor(R.id.tvTitle, textColor)
            rView.setTextColor(R.id.tvInfo, textColor)
            // setColorFilter is called by name on each ImageView and tints the icon set earlier
            // with the swatch color.
            rView.setInt(R.id.btnPlay, "setColorFilter", textColor)
            rView.setInt(R.id.btnPause, "setColorFilter", textColor)
            rView.setInt(R.id.btnNext, "setColorFilter", textColor)
            rView.setInt(R.id.btnPrev, "setColorFilter", textColor)
            rView.setInt(R.id.btnRandom, "setColorFilter", textColor)
            rView.setInt(R.id.btnFavorite, "setColorFilter", textColor)
        }

        // One RemoteViews is shared by every widget id, but each pass overwrites all
        // size-dependent settings before updateAppWidget, so one widget's sizing does not leak
        // into the next.
        for (appWidgetID in appWidgetIds) {
            if (adjustSize) {
                // get dimensions of the widget
                val options = appWidgetManager.getAppWidgetOptions(appWidgetID)
                val widgetWidth: Int
                val widgetHeight: Int
                // Options are in dp; portrait pairs minimum width with maximum height and
                // landscape the reverse, matching how the launcher reports the two orientations.
                if (context.resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
                    widgetWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
                    widgetHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)
                } else {
                    widgetWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)
                    widgetHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
                }

                // Larger widget - larger font
                if (widgetHeight > 150) {
                    // A height above 150dp gets 24sp text; 150dp or less gets 20sp.
                    rView.setTextViewTextSize(R.id.tvTitle, TypedValue.COMPLEX_UNIT_SP, 24.0f)
                    rView.setTextViewTextSize(R.id.tvInfo, TypedValue.COMPLEX_UNIT_SP, 24.0f)
                } else {
                    rView.setTextViewTextSize(R.id.tvTitle, TypedValue.COMPLEX_UNIT_SP, 20.0f)
                    rView.setTextViewTextSize(R.id.tvInfo, TypedValue.COMPLEX_UNIT_SP, 20.0f)
                }

                // Tall widget, limit the logo width to half of the widget width
                if (widgetHeight > widgetWidth / 2.0f) {
                    // Example: width 251dp, height 200dp gives 200 > 125.5, so half the width
                    // rounds to 126dp and at density 2.0 the max width is 252px while height stays
                    // unlimited.
                    rView.setInt(R.id.ivLogo, "setMaxHeight", Integer.MAX_VALUE)
                    rView.setInt(
                        R.id.ivLogo,
                        "setMaxWidth",
                        ((widgetWidth / 2.0f).roundToInt() * Resources.getSystem().displayMetrics.density).roundToInt()
                    )
                    rView.setInt(R.id.ivArtwork, "setMaxHeight", Integer.MAX_VALUE)
                    rView.setInt(
                        R.id.ivArtwork,
                        "setMaxWidth",
                        ((widgetWidth / 2.0f).roundToInt() * Resources.getSystem().displayMetrics.density).roundToInt()
                    )
                } else {
                    // A widget no taller than half its width lets both images grow without a width
                    // or height cap.
                    rView.setInt(R.id.ivLogo, "setMaxHeight", Integer.MAX_VALUE)
                    rView.setInt(R.id.ivLogo, "setMaxWidth", Integer.MAX_VALUE)
                    rView.setInt(R.id.ivArtwork, "setMaxHeight", Integer.MAX_VALUE)
                    rView.setInt(R.id.ivArtwork, "setMaxWidth", Integer.MAX_VALUE)
                }

                // very high widget, allow up to three lines for title & info
                if (widgetHeight > 200) {
                    // Above 200dp of height, title and info may wrap to three lines; otherwise
                    // they are cut to one.
                    rView.setInt(R.id.tvTitle, "setMaxLines", 3)
                    rView.setInt(R.id.tvInfo, "setMaxLines", 3)
                } else {
                    rView.setInt(R.id.tvTitle, "setMaxLines", 1)
                    rView.setInt(R.id.tvInfo, "setMaxLines", 1)
                }

                // Show secondary buttons only when the widget is much wider than high
                val isRoomAvailable = (widgetWidth - widgetHeight >= 300)
                // Example: 500dp wide by 150dp high leaves 350 ≥ 300, so shuffle and favorite
                // appear; 400 by 150 leaves 250 and both stay hidden.
                rView.setViewVisibility(R.id.btnRandom, if (isRoomAvailable) View.VISIBLE else View.GONE)
                rView.setViewVisibility(R.id.btnFavorite, if (isRoomAvailable) View.VISIBLE else View.GONE)
            }

            // updateAppWidget replaces this widget's whole view with the RemoteViews as configured
            // in this pass.
            appWidgetManager.updateAppWidget(appWidgetID, rView)
        }
    }

    companion object {
        /**
         * SupervisorJob keeps one failed update from cancelling the others. IO lets the bitmap and
         * palette work run off the main thread, one render at a time and in order, so the last status wins.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))

        /**
         * Set on every render to the flipper page just sent: true for artwork, false for logo.
         */
        private val flipperShowingArtwork = AtomicBoolean(false)
        /**
         * Key of the image whose color was computed last; a single entry, so switching between two
         * images recomputes the palette each time.
         */
        private var cachedArtworkKey: String? = null
        /**
         * Color stored for cachedArtworkKey; may be null when the palette had no usable swatch.
         */
        private var cachedColor: Int? = null

        /**
         * Written by onReceive on each status broadcast and read at the start of every render,
         * including renders started by onUpdate or resizing.
         */
        var playbackStatus = PlaybackStatus()
    }
}
