/*
 * Runs radio playback as a media browser service: it owns the media session, audio focus handling,
 * wake lock and notification, and turns start intents, focus changes and noisy-audio broadcasts
 * into calls on PlayerStore and the shared player. Setup happens lazily in initMediaSession on the
 * first onGetRoot or onStartCommand; it creates the session, registers the noisy receiver and
 * starts a timer whose ticks call syncPlayerState, which rebuilds metadata and the notification on
 * the main-thread scope. updatePlaybackState publishes a state whose action set decides which
 * controls clients show. The companion holds class-wide state (activePlayer, reconnectAttempts,
 * serviceLock), and onDestroy undoes the setup only when the session was initialized.
 */
package com.garrorel.radioapp.service

import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.widget.Toast
import androidx.media.AudioAttributesCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat
import androidx.media.MediaBrowserServiceCompat
import androidx.media.session.MediaButtonReceiver
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.garrorel.animeradio.R
import com.garrorel.animeradio.MyApp
import com.garrorel.animeradio.service.MediaButtonIntentReceiver
import com.un4seen.bass.BASS
import java.text.DateFormat
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import radio.audio.RadioPlayer
import radio.logging.AppLog as Logger
import radio.playback.ArtCache
import radio.playback.MediaLibrary
import radio.playback.NotificationHelper
import radio.playback.PlaybackStatus
import radio.playback.SleepTimer
import radio.playback.StationImageLoader
import radio.player.PlayerStore
import radio.session.MediaSessionCallback
import radio.preferences.PreferencesHolder as AppPreferences

class RadioService : MediaBrowserServiceCompat(), AudioManager.OnAudioFocusChangeListener {

    /**
     * Only released here, through releaseWakeLock, which nulls it after a successful release.
     */
    var wakeLock: PowerManager.WakeLock? = null
    /**
     * Set as the first step of initMediaSession so setup runs once; onDestroy checks it because
     * unregistering a receiver that was never registered throws IllegalArgumentException.
     */
    var mediaSessionInitialized = false
    /**
     * Null until initMediaSession; every use goes through ?. so calls made earlier do nothing.
     */
    var mediaSession: MediaSessionCompat? = null

    // 0 - no focus, 1 - focus lost but ducking is allowed, 2 - focused
    var audioFocusState = 0
    /**
     * Created once in initMediaSession, cancelled and nulled in onDestroy.
     */
    var positionTimer: Timer? = null
    val playerStore = PlayerStore
    /**
     * restart() resets this to false before replaying the station.
     */
    val isRestarting: AtomicBoolean = AtomicBoolean(false)

    /**
     * Lazy, so the helper is built only when .value is first read: the foreground path of
     * onStartCommand, updateNotification once a session exists, or onDestroy.
     */
    val notificationHelper = lazy {
        NotificationHelper(this)
    }
    /**
     * Main dispatcher with a SupervisorJob: a failing job does not cancel the scope or its
     * siblings; onDestroy cancels the scope, after which launched work no longer runs.
     */
    val serviceScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Runs on the Timer's background thread but only launches work on the main-thread scope.
     */
    val positionTask = object : TimerTask() {
        override fun run() {
            syncPlayerState()
        }
    }

    /**
     * One shared Runnable instance, posted by scheduleReconnect for each retry.
     */
    val restartRunnable = Runnable { restart() }

    /**
     * Focus changes for this request arrive in onAudioFocusChange on the main looper;
     * abandonAudioFocus releases it.
     */
    val audioFocusRequest: AudioFocusRequestCompat =
        AudioFocusRequestCompat.Builder(AudioManagerCompat.AUDIOFOCUS_GAIN)
            .setAudioAttributes(
                AudioAttributesCompat.Builder()
                    .setUsage(AudioAttributesCompat.USAGE_MEDIA)
                    .setContentType(AudioAttributesCompat.CONTENT_TYPE_MUSIC)
                    .build()
            )
            .setOnAudioFocusChangeListener(this, Handler(Looper.getMainLooper()))
            .build()

    /**
     * Registered for both headset plug and becoming-noisy broadcasts, but only becoming-noisy
     * pauses, with a 1000 ms fade.
     */
    val noisyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
                pausePlayback(true)
            }
        }
    }
    /**
     * onStartCommand also calls this callback directly, so intents and session commands share the
     * same skip and custom-action handling.
     */
    val sessionCallback = MediaSessionCallback(this)

    val timeFormat: DateFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
    /**
     * Last metadata sent to the session; updateMetadata compares against it to avoid resending
     * unchanged data. Starts empty, so the first real build is always sent.
     */
    var currentMetadata: MediaMetadataCompat = MediaMetadataCompat.Builder().build()

    /**
     * The custom action ids reuse the companion's intent action strings, so onCustomAction sees
     * the same ids whether a press comes from the session or an intent.
     */
    val closeAction: PlaybackStateCompat.CustomAction = PlaybackStateCompat.CustomAction.Builder(
        stopServiceAction,
        MyApp.context.getString(R.string.close),
        R.drawable.ic_action_close
    )
        .build()

    val favoriteAction: PlaybackStateCompat.CustomAction = PlaybackStateCompat.CustomAction.Builder(
        addToFavoriteAction,
        MyApp.context.getString(R.string.add_to_favorites),
        R.drawable.favorite_track
    )
        .build()

    val shuffleAction: PlaybackStateCompat.CustomAction = PlaybackStateCompat.CustomAction.Builder(
        playRandomAction,
        MyApp.context.getString(R.string.tooltip_random),
        R.drawable.ic_action_shuffle
    )
        .build()

    companion object {
        // Each action string is prefixed with the package name and read from MyApp.context when
        // the class first loads. Actions not matched in onStartCommand, such as this one, the
        // widget, update, status and toggle-favorite ones, only trigger syncPlayerState.
        val initAction = MyApp.context.packageName + ".ACTION_INIT"
        val playStreamAction = MyApp.context.packageName + ".ACTION_PLAY_STREAM"
        val autostartAction = MyApp.context.packageName + ".ACTION_AUTOSTART"
        val playNextAction = MyApp.context.packageName + ".ACTION_PLAY_NEXT_STREAM"
        val playPrevAction = MyApp.context.packageName + ".ACTION_PLAY_PREV_STREAM"
        val playRandomAction = MyApp.context.packageName + ".ACTION_PLAY_RANDOM_STREAM"
        val stopPlaybackAction = MyApp.context.packageName + ".ACTION_STOP_PLAYBACK"
        val pausePlaybackAction = MyApp.context.packageName + ".ACTION_PAUSE_PLAYBACK"
        val addToFavoriteAction = MyApp.context.packageName + ".ACTION_ADD_TO_FAVORITE"
        val toggleFavoriteAction = MyApp.context.packageName + ".ACTION_TOGGLE_STATION_FAVORITE"
        val stopServiceAction = MyApp.context.packageName + ".ACTION_STOP_SERVICE"
        val widgetUpdateAction = MyApp.context.packageName + ".ACTION_WIDGET_UPDATE"
        val updateAction = MyApp.context.packageName + ".ACTION_UPDATE"
        val eventStatusAction = MyApp.context.packageName + ".EVENT_STATUS"

        // The names the widget sends the actions under.
        val ACTION_PLAY = playStreamAction
        val ACTION_PAUSE = pausePlaybackAction
        val ACTION_NEXT = playNextAction
        val ACTION_PREV = playPrevAction
        val ACTION_RANDOM = playRandomAction
        val ACTION_FAVORITE = addToFavoriteAction
        val ACTION_STATUS_UPDATE = eventStatusAction

        // Class-level lock guarding player teardown in releaseResources and the relaunch in
        // restart.
        val serviceLock = Any()

        // Class-wide player; releaseResources destroys it without clearing it, while onDestroy
        // frees it, BASS and its plugins, then nulls it.
        var activePlayer: RadioPlayer? = null

        // Counts scheduled reconnects; reset to 0 only when scheduleReconnect hits its limit, and
        // kept across service instances because it lives in the companion.
        var reconnectAttempts = 0
    }

    /**
     * Runs on the main looper via restartRunnable. The lock only covers launching the coroutine;
     * play itself runs later on the scope, outside the lock.
     */
    private fun restart() {
        syncPlayerState()
        isRestarting.set(false)
        synchronized(serviceLock) {
            serviceScope.launch {
                playerStore.play(playerStore.stationId)
            }
        }
    }

    private suspend fun updateMetadata() {
        val metadata = MediaMetadataCompat.Builder()
        // The suffix is appended to the station name, e.g. "Station (Sleep at 10:30 PM)", so it
        // shows as the artist, or as the title when there is no track title.
        val sleepTimerText = if (SleepTimer.running.get()) {
            " (Sleep at " + timeFormat.format(Date(SleepTimer.endTime)) + ")"
        } else {
            ""
        }
        val title = playerStore.state.track.title
        val station = playerStore.getStation(playerStore.stationId)
        val artist = station.name + sleepTimerText
        // With a blank track title, the station text fills the title slot and no artist is set.
        if (title.isNotBlank()) {
            metadata.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
            metadata.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
        } else {
            metadata.putString(MediaMetadataCompat.METADATA_KEY_TITLE, artist)
        }
        // Fixed duration for every station; it equals the position reported while playing when the
        // buffer preference is off.
        metadata.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 10000L)

        // Cached track art is used when the state reports artwork; on no artwork or a cache miss
        // the station image is loaded instead.
        var graphicBitmap: Bitmap? = if (playerStore.state.hasArtwork) {
            ArtCache.get(playerStore.state.track)
        } else {
            null
        }
        if (graphicBitmap == null) {
            graphicBitmap = StationImageLoader.load(playerStore.stationId)
        }
        // The same bitmap fills all three image keys.
        metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, graphicBitmap)
        metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, graphicBitmap)
        metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, graphicBitmap)
        // Matches the KEY_MEDIA_ID extra that updatePlaybackState sets, so metadata and state
        // refer to the same station.
        metadata.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, playerStore.stationId.toString())

        val newMetadata = metadata.build()
        val bundle1 = currentMetadata.bundle
        val bundle2 = newMetadata.bundle
        // Bundle does not override equals, so this passes for any two distinct bundles; the
        // key-set and per-key comparison below is what decides.
        if (bundle1 != bundle2) {
            if (bundle1.keySet() == bundle2.keySet()) {
                // same keys with same values: nothing changed
                if (bundle1.keySet().all { key -> bundle1.get(key) == bundle2.get(key) }) {
                    return
                }
            }
            // Any differing key or value replaces the cached metadata and pushes it to the
            // session.
            currentMetadata = newMetadata
            mediaSession?.setMetadata(newMetadata)
        }
    }

    /**
     * initMediaSession runs first so sessionToken is set before the browser connection completes.
     */
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): MediaBrowserServiceCompat.BrowserRoot? {
        initMediaSession()
        // Clients asking for suggestions get a separate root id with no extras; others get the
        // content-style hints and search support flag.
        if (rootHints != null && rootHints.getBoolean("android.service.media.extra.SUGGESTED", false)) {
            return MediaBrowserServiceCompat.BrowserRoot("SuggestedRootId", Bundle())
        }
        val extras = Bundle()
        extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 1)
        extras.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 1)
        extras.putBoolean("android.media.browse.SEARCH_SUPPORTED", true)
        return MediaBrowserServiceCompat.BrowserRoot("RootCategoryId", extras)
    }

    override fun onLoadChildren(
        parentId: String,
        result: MediaBrowserServiceCompat.Result<MutableList<MediaBrowserCompat.MediaItem>>
    ) {
        // Detaching is needed because the result is sent later from a coroutine; returning without
        // detach or sendResult makes the library throw.
        result.detach()
        MediaLibrary.scope.launch {
            MediaLibrary.loadChildren(parentId, result)
        }
    }

    fun abandonAudioFocus() {
        // Only abandons from the focused state 2; in the ducked state 1 nothing is abandoned, and
        // a refused request leaves the state unchanged.
        if (audioFocusState == 2) {
            val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            if (AudioManagerCompat.abandonAudioFocusRequest(audioManager, audioFocusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                audioFocusState = 0
            }
        }
    }

    /**
     * The flag is set before anything else, so any repeated call, including one made during setup,
     * returns at once.
     */
    fun initMediaSession() {
        if (!mediaSessionInitialized) {
            mediaSessionInitialized = true
            val session = MediaSessionCompat(
                this,
                "RadioService " + packageName,
                ComponentName(packageName, MediaButtonIntentReceiver::class.java.name),
                null
            )

            // A null handler makes callbacks run on the thread that sets them.
            session.setCallback(sessionCallback, null)
            session.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
            // Exposes the session to browser clients such as those connecting through onGetRoot.
            sessionToken = session.sessionToken

            // Asks car clients to keep slots for the queue, previous and next buttons even when
            // they are not offered.
            val extras = Bundle()
            extras.putBoolean("com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_QUEUE", true)
            extras.putBoolean("com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS", true)
            extras.putBoolean("com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT", true)
            session.setExtras(extras)

            mediaSession = session
            playerStore.service = this

            // Publishes STOPPED as the initial state; this also marks the session active.
            updatePlaybackState(PlaybackStateCompat.STATE_STOPPED)

            val headsetFilter = IntentFilter(Intent.ACTION_HEADSET_PLUG)
            headsetFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
            // Must be paired with the unregisterReceiver in onDestroy.
            registerReceiver(noisyReceiver, headsetFilter)

            syncPlayerState()

            // First tick after 100 ms, then every 500 ms, each calling syncPlayerState.
            if (positionTimer == null) {
                positionTimer = Timer().apply {
                    schedule(positionTask, 100L, 500L)
                }
            }
        }
    }

    /**
     * Marks PAUSED in the store and session before releasing; freeResources true gives a 1000 ms
     * fade in releaseResources, false gives 0.
     */
    fun pausePlayback(freeResources: Boolean) {
        playerStore.stateFlow.update { s ->
            s.copy(status = PlaybackStatus.PAUSED)
        }
        updatePlaybackState(PlaybackStateCompat.STATE_PAUSED)
        syncPlayerState()

        releaseResources(freeResources)
    }

    fun releaseWakeLock() {
        // Exceptions from release are caught and printed; when release throws, the field keeps the
        // old lock because the null assignment is skipped.
        try {
            if (wakeLock != null) {
                wakeLock!!.release()
            }
            wakeLock = null
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Safe to call from the timer thread because launch moves the work to the main scope. Metadata
     * is built first, then the notification with a null bitmap, which falls back to the station
     * image.
     */
    fun syncPlayerState() {
        serviceScope.launch {
            updateMetadata()
            updateNotification(null)
        }
    }

    /**
     * Used when onStartCommand gets no intent or no action.
     */
    fun stopSelfIfIdle() {
        if (playerStore.state.isStopped) {
            stopSelf()
        }
    }

    /**
     * Focus is abandoned before taking the lock. Example: releaseMediaPlayer true destroys the
     * player with a 1000 ms fade, false with 0.
     */
    fun releaseResources(releaseMediaPlayer: Boolean) {
        val fadeDuration = if (releaseMediaPlayer) 1000 else 0
        abandonAudioFocus()

        synchronized(serviceLock) {
            activePlayer?.destroy(fadeDuration)

            // If the store still reports playing, the session shows PAUSED while the store is told
            // to stop.
            if (playerStore.state.isPlaying) {
                val stationId = playerStore.stationId
                updatePlaybackState(PlaybackStateCompat.STATE_PAUSED)
                playerStore.stop(stationId)
                syncPlayerState()
            }

            releaseWakeLock()
        }
    }

    fun updatePlaybackState(state: Int, progress: Long = 0L, error: String? = null) {

        // Every call marks the session active, including for STOPPED.
        mediaSession?.isActive = true

        val bundle = Bundle()
        bundle.putString(
            "androidx.media.PlaybackStateCompat.Extras.KEY_MEDIA_ID",
            playerStore.stationId.toString()
        )

        // STOPPED clears the active queue item with UNKNOWN_ID; every other state points at the
        // current station id.
        val activeQueueItemId =
            if (state == PlaybackStateCompat.STATE_STOPPED) MediaSessionCompat.QueueItem.UNKNOWN_ID.toLong() else playerStore.stationId

        // STOPPED and PAUSED offer play, skip and the close and shuffle actions. PLAYING offers
        // stop, pause, skip and favorite only. BUFFERING and CONNECTING add close and shuffle to
        // the playing controls. ERROR mirrors paused and adds the message. Any other state gives
        // null.
        val stateBuilder: PlaybackStateCompat? = when (state) {
            PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.STATE_PAUSED -> {
                val updateTime = SystemClock.elapsedRealtime()
                PlaybackStateCompat.Builder()
                    .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f, updateTime)
                    .setActions(PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
                    .addCustomAction(closeAction) // close action
                    .addCustomAction(shuffleAction) // shuffle
                    .setActiveQueueItemId(activeQueueItemId)
                    .setExtras(bundle)
                    .build()
            }
            PlaybackStateCompat.STATE_PLAYING -> {
                // Example: progress 37 gives position 3700 with the buffer preference on, and a
                // fixed 10000 with it off; buffered position is progress times 100 either way.
                val position = if (AppPreferences.prefs.getBoolean(
                        "pref_buffer_notification",
                        false
                    )
                ) progress * 100 else 10000L
                val updateTime = SystemClock.elapsedRealtime()
                val bufferedPosition = progress * 100
                PlaybackStateCompat.Builder()
                    .setState(state, position, 1.0f, updateTime)
                    .setBufferedPosition(bufferedPosition)
                    .setActions(PlaybackStateCompat.ACTION_STOP or PlaybackStateCompat.ACTION_PAUSE or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
                    .addCustomAction(favoriteAction)
                    .setActiveQueueItemId(activeQueueItemId)
                    .setExtras(bundle)
                    .build()
            }
            PlaybackStateCompat.STATE_BUFFERING, PlaybackStateCompat.STATE_CONNECTING -> {
                val updateTime = SystemClock.elapsedRealtime()
                val bufferedPosition = progress * 100
                PlaybackStateCompat.Builder()
                    .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f, updateTime)
                    .setBufferedPosition(bufferedPosition)
                    .setActions(PlaybackStateCompat.ACTION_STOP or PlaybackStateCompat.ACTION_PAUSE or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
                    .addCustomAction(closeAction) // close action
                    .addCustomAction(shuffleAction) // shuffle
                    .setActiveQueueItemId(activeQueueItemId)
                    .setExtras(bundle)
                    .build()
            }
            PlaybackStateCompat.STATE_ERROR -> {
                val updateTime = SystemClock.elapsedRealtime()
                PlaybackStateCompat.Builder()
                    .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f, updateTime)
                    .setActions(PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
                    .addCustomAction(closeAction) // close action
                    .addCustomAction(shuffleAction) // shuffle
                    .setErrorMessage(error)
                    .setActiveQueueItemId(activeQueueItemId)
                    .setExtras(bundle)
                    .build()
            }
            else -> null
        }

        mediaSession?.setPlaybackState(stateBuilder)
    }

    ////////////////////////////////////////////////////////////////////////////
    ///// Heavy Helpers
    fun scheduleReconnect(delay: Int) {
        val maxAttempts = if (AppPreferences.prefs.getBoolean("pref_keep_try_reconnect", false)) 40 else 10
        if (reconnectAttempts < maxAttempts) {
            reconnectAttempts++
            Handler(Looper.getMainLooper()).postDelayed(restartRunnable, delay.toLong())
            return
        }
        abandonAudioFocus()
        releaseWakeLock()
        reconnectAttempts = 0
        // The toast is posted to the main looper rather than shown on the calling thread.
        Handler(Looper.getMainLooper()).post { Toast.makeText(this, "Error playing stream", Toast.LENGTH_SHORT).show() }

        val stationId = PlayerStore.stationId
        playerStore.stop(stationId)
        updatePlaybackState(PlaybackStateCompat.STATE_STOPPED)
    }

    override fun onAudioFocusChange(focusChange: Int) {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        val mode = audioManager.mode

        if (focusChange != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK &&
            focusChange != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT &&
            focusChange != AudioManager.AUDIOFOCUS_LOSS
        ) {
            // Focus changes other than gain and the three losses are logged and ignored.
            if (focusChange != AudioManager.AUDIOFOCUS_GAIN) {
                Logger.log(null, "RadioService", "onAudioFocusChange: Ignoring unsupported focusChange: ", focusChange)
                return
            }
            // On gain, the volume fades back to the saved volume over 300. A ducked store is
            // un-ducked; a paused one gets a replay scheduled after 3000 ms.
            audioFocusState = 2
            activePlayer?.let { player ->
                val volume = AppPreferences.prefs.getFloat("pref_eq_volume", 1.0f)
                player.volumeFader.fade(300, volume)
            }
            if (playerStore.state.ducked) {
                playerStore.setDucked(false)
            } else if (playerStore.state.status == PlaybackStatus.PAUSED) {
                scheduleReconnect(3000)
            }
            syncPlayerState()
            return
        }

        // transient losses allow ducking, a permanent loss does not
        audioFocusState = if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ||
            focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
        ) 1 else 0
        if (audioFocusState != 0) {
            playerStore.setDucked(true)
            activePlayer?.let { player ->
                val preferences = AppPreferences.prefs
                val volume = preferences.getFloat("pref_eq_volume", 1.0f)
                // Example: duck level 50 and volume 0.8 give 0.5 × 0.8 = 0.4, reached over 100.
                val duckVolume = preferences.getInt("pref_audio_duck_level", 50) / 100.0f * volume
                player.volumeFader.fade(100, duckVolume)
            }
            syncPlayerState()
            return
        }

        // A permanent loss pauses with a 1000 ms fade unless the keep-playing preference is on.
        if (!AppPreferences.prefs.getBoolean("pref_keep_play_lost_audio_focus", false)) {
            pausePlayback(true)
        }
    }

    override fun onDestroy() {
        // The store is reset to STOPPED even if the session was never initialized.
        playerStore.stateFlow.update { s ->
            s.copy(status = PlaybackStatus.STOPPED, title = "", artUrl = "", bitrate = 0)
        }

        if (mediaSessionInitialized) {

            // Cancelled first so no pending sync job touches the session or player being released
            // below.
            serviceScope.cancel()

            positionTimer?.cancel()
            positionTimer = null

            unregisterReceiver(noisyReceiver)

            // The stream is stopped and the callback detached before the immediate destroy, then
            // the fader, equalizer and progress timer are released before the BASS library and its
            // plugins are freed.
            activePlayer?.let { player ->
                player.stream?.stop()
                player.stream = null
                player.callback = null

                player.destroy(0)
                player.volumeFader.release()
                player.equalizer.release()
                player.progressTimer.cancel()
                BASS.BASS_Free()
                BASS.BASS_PluginFree(0)
            }

            activePlayer = null

            releaseWakeLock()

            // close notification
            val helper = notificationHelper.value
            // Leaves the foreground state removing the notification, cancels id 1000 and drops the
            // cached notification so the next foreground start builds a new one.
            helper.service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
            helper.notificationManager.cancel(1000)
            helper.notification = null

            // Deactivated before release so clients see the session end.
            mediaSession?.isActive = false

            mediaSession?.release()
        }
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // START_STICKY is kept when an action is present; a null intent or one without an action
        // gives START_NOT_STICKY.
        var returnCode = START_STICKY

        // Only intents flagged fromBackground start the foreground, using the cached notification
        // or a new one; if startForeground throws, it is retried once with a rebuilt notification.
        if ((intent != null) && intent.getBooleanExtra("fromBackground", false)) {
            val helper = notificationHelper.value
            var notification = helper.notification
            if (notification == null) {
                notification = helper.buildNotification()
                helper.notification = notification
            }
            runCatching { helper.startForeground(notification) }.exceptionOrNull()?.let { error ->
                error.printStackTrace()
                val rebuilt = helper.buildNotification()
                helper.notification = rebuilt
                helper.startForeground(rebuilt)
            }
        } else {
            Logger.log(null, "RadioService", "NO FOREGROUND CHECKING", intent?.extras)
        }
        // The session must exist before media button intents are handed to it.
        initMediaSession()

        mediaSession?.let {
            MediaButtonReceiver.handleIntent(it, intent)
        }
        intent?.action?.let { action ->
            FirebaseCrashlytics.getInstance().log("onStartCommand $action")

            // Example: only channelId 5 gives 5L; neither extra gives -1.
            val stationIdExtra = intent.getLongExtra("stationsId", intent.getIntExtra("channelId", -1).toLong())

            serviceScope.launch {
                when (action) {
                    playStreamAction, autostartAction -> playerStore.play(stationIdExtra)
                    playNextAction -> sessionCallback.onSkipToNext()
                    playPrevAction -> sessionCallback.onSkipToPrevious()
                    // These go through onCustomAction with the action string as id, the same ids
                    // the custom session actions use.
                    playRandomAction, addToFavoriteAction -> sessionCallback.onCustomAction(action, null)
                    // false means releaseResources destroys the player with no fade.
                    pausePlaybackAction -> pausePlayback(false)
                    stopPlaybackAction -> playerStore.stop(playerStore.stationId)
                    stopServiceAction -> {
                        // Releases without a fade, then stops the service, which leads to
                        // onDestroy.
                        releaseResources(false)
                        stopSelf()
                    }
                    else -> syncPlayerState()
                }
            }
        } ?: run {
            stopSelfIfIdle()
            returnCode = START_NOT_STICKY
        }

        return returnCode
    }

    suspend fun updateNotification(bitmap: Bitmap?) {
        // Without a session nothing is built and the lazy helper is left untouched.
        val session = mediaSession ?: return
        val helper = notificationHelper.value
        val state = playerStore.state
        // A null bitmap, as passed by syncPlayerState, means the station image is used.
        val art = bitmap ?: StationImageLoader.load(playerStore.stationId)
        helper.update(state, art, session)
    }
}
