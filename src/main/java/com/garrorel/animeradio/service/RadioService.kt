/*
 * Runs radio playback as a media browser service. Intents from widgets, notifications and media
 * buttons arrive in onStartCommand, which starts the media session once and passes the action to
 * handleIntent. Playing goes from connect to startStream, which feeds a stream URL to one shared
 * BASS player under playerLock. Stopping and pausing go through releasePlayer, and failed
 * connections loop through scheduleReconnect until an attempt limit is reached. The companion's
 * playbackState is the shared status record: most transitions rewrite it and then call
 * updateMediaMetadata, which refreshes the widget, the session metadata and the ongoing
 * notification. Audio focus changes duck, restore or pause playback, and onDestroy tears down what
 * startSession set up.
 */
package com.garrorel.animeradio.service

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.text.TextUtils
import android.view.KeyEvent
import android.widget.RemoteViews
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.media.AudioAttributesCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat
import androidx.media.MediaBrowserServiceCompat
import com.garrorel.animeradio.MyApp
import com.garrorel.animeradio.R
import com.garrorel.animeradio.RadioActivity
import com.garrorel.animeradio.data.RadioChannel
import com.garrorel.animeradio.data.RadioList
import com.garrorel.basslib.player.BASSMediaPlayer
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.un4seen.bass.BASS
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import radio.callbacks.PlayerCallback
import radio.config.AppInfo
import radio.foreground.ForegroundHelper
import radio.images.AppComponents
import radio.logging.AppLog
import radio.notifications.NotificationHelper
import radio.playback.MediaCallback
import radio.playback.PlayState
import radio.playback.PlayerStatus
import radio.playback.ServiceReceiver
import radio.playback.ServiceRunnable
import radio.playback.ServiceTask
import radio.playback.SleepTimer
import radio.playback.StreamResolverUtils
import radio.preferences.PreferencesHolder
import radio.stream.StreamResolver
import radio.text.TrackTitleFormatter
import radio.utils.BitmapUtils
import radio.widget.WidgetUpdater
import java.text.DateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Random
import java.util.Timer
import java.util.concurrent.atomic.AtomicBoolean

class RadioService : MediaBrowserServiceCompat(), AudioManager.OnAudioFocusChangeListener {

	/**
	 * lateinit and set only in startSession, so updateNotification, releasePlayer and onDestroy's
	 * teardown need startSession to have run first or the read throws.
	 */
	lateinit var notificationHelper: NotificationHelper
	/**
	 * Partial wake lock taken by the first startStream that finds none, and kept across channel
	 * switches and retries. It is released and nulled on a full stop in releasePlayer and in
	 * onDestroy.
	 */
	var wakeLock: PowerManager.WakeLock? = null
	/**
	 * Channel of the most recent connection attempt, set by startStream and scheduleReconnect and
	 * cleared on a full stop. handleIntent compares against it to tell a repeated play tap during
	 * connecting apart from a new selection.
	 */
	var lastChannel: RadioChannel? = null
	/**
	 * Keeps startSession from setting up the session, receiver and timer twice, and tells
	 * onDestroy whether there is anything to tear down.
	 */
	var sessionStarted = false
	var mediaSession: MediaSessionCompat? = null

	// 0 - no focus, 1 - ducked, 2 - focus held
	var audioFocusState = 0
	/**
	 * Created by startSession to run statusUpdater every 500 ms after a 100 ms delay; onDestroy
	 * cancels it and nulls it.
	 */
	var statusTimer: Timer? = null
	val radioList: RadioList = RadioList.getInstance()
	/**
	 * Cleared at the start of every startStream call, set when the player is stopped or paused; the
	 * player's events of a connection still opening are dropped while it is set.
	 */
	val stopRequested = AtomicBoolean(false)

	/**
	 * Cancelled in onDestroy. Its Job parent means that cancellation reaches any coroutine
	 * launched in this scope.
	 */
	val scope = CoroutineScope(Dispatchers.Default + Job())
	val statusUpdater = ServiceTask(this, 0)

	val streamResolver = StreamResolver(12, this)
	val playerCallback = PlayerCallback(this)
	/**
	 * In this class the request is only passed to abandonAudioFocusRequest. Focus callbacks arrive
	 * on the main thread through the given Handler and go to onAudioFocusChange.
	 */
	val audioFocusRequest = AudioFocusRequestCompat.Builder(AudioManagerCompat.AUDIOFOCUS_GAIN)
		.setOnAudioFocusChangeListener(this, Handler(Looper.getMainLooper()))
		.setAudioAttributes(AudioAttributesCompat.Builder().setUsage(AudioAttributesCompat.USAGE_MEDIA)
			.setContentType(AudioAttributesCompat.CONTENT_TYPE_MUSIC).build()).build()
	/**
	 * Registered in startSession for headset-plug and audio-becoming-noisy broadcasts, and
	 * unregistered in onDestroy.
	 */
	val headsetReceiver = ServiceReceiver(1, this)
	val mediaSessionCallback = MediaCallback(0, this)
	/**
	 * Short time format for the current locale, used for the sleep-timer suffix in
	 * updateMediaMetadata.
	 */
	val timeFormat: DateFormat = DateFormat.getTimeInstance(DateFormat.SHORT)

	/**
	 * The root id returned here is the same literal that onLoadChildren checks, so the two must
	 * change together.
	 */
	override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?) =
		BrowserRoot("AnimeRadio", null)

	override fun onLoadChildren(
		parentId: String,
		result: Result<MutableList<MediaBrowserCompat.MediaItem>>
	) {
		// The root lists the channel groups. Any other id is treated as a group id and answered
		// with that group's channels.
		if (parentId == "AnimeRadio") {
			result.sendResult(radioList.mediaGroups)
		} else {
			result.sendResult(radioList.getMediaChildren(parentId, resources))
		}
	}

	/**
	 * Dispatches one service action. Play and random act as toggles. Example: in state PLAY on
	 * channel 5, a play intent with channelId 5 calls stopPlayer, while one with channelId 7 makes
	 * 7 current and connects. Autostart connects only from STOPPED. Actions not matched here have
	 * no effect.
	 */
	fun handleIntent(intent: Intent?, action: String) {
		val isPlay = action == playStreamAction
		val isRandom = action == randomStreamAction
		if (isPlay || isRandom) {
			// A random pick ignores the extra, and a play intent without channelId (-1) falls back
			// to the current channel. The !! relies on onStartCommand forwarding only non-null
			// intents.
			val channelId = if (action == randomStreamAction)
				radioList.randomChannel.id else intent!!.getIntExtra("channelId", -1)
			val channel = if (channelId != -1) {
				radioList.getChannel(channelId)
			} else {
				radioList.currentChannel
			}
			if (radioList.currentChannel == channel && playbackState.state == PlayState.PLAY) {
				stopPlayer()
			} else if (radioList.currentChannel == channel && channel == lastChannel && playbackState.state == PlayState.CONNECTING) {
				stopPlayer()
			} else {
				radioList.currentChannel = channel
				connect()
			}
		} else if (action == nextStreamAction) {
			radioList.setCurrentChannel(radioList.nextChannel)
			connect()
		} else if (action == prevStreamAction) {
			radioList.setCurrentChannel(radioList.prevChannel)
			connect()
		} else if (action == stopPlaybackAction) {
			stopPlayer()
			stopSelf()
		} else if (action == pausePlaybackAction) {
			pausePlayback(true)
		} else if (action == autostartAction && playbackState.state == PlayState.STOPPED) {
			connect()
		} else if (action == addToFavoriteAction) {
			// The toast and metadata refresh happen only when the list reports that the last
			// history entry was marked.
			if (RadioList.getInstance().setLastHistoryFavorite(true)) {
				Toast.makeText(this, R.string.track_to_favorites, Toast.LENGTH_SHORT).show()
				updateMediaMetadata()
			}
		} else if (action == updateAction) {
			updateMediaMetadata()
		} else if (action == stopServiceAction) {
			stopPlayer()
			stopSelf()
		}
	}

	/**
	 * Idempotent setup, run on every onStartCommand. It publishes the service as instance and
	 * creates the notification helper, the media session and the session token. Order matters:
	 * mediaSession is assigned before updateMediaMetadata, because updateNotification dereferences
	 * it with !!.
	 */
	fun startSession() {
		if (sessionStarted) return
		sessionStarted = true
		instance = this
		notificationHelper = NotificationHelper(this)
		val session = MediaSessionCompat(
			this,
			"RadioService $packageName", ComponentName(
				packageName, MediaButtonIntentReceiver::class.java.name
			), null
		)
		session.setCallback(mediaSessionCallback, null)
		val platformSession = session
		// 3 is FLAG_HANDLES_MEDIA_BUTTONS (1) plus FLAG_HANDLES_TRANSPORT_CONTROLS (2).
		platformSession.setFlags(3)
		val token = session.sessionToken
		// MediaBrowserServiceCompat accepts the token only once. The sessionStarted guard keeps
		// this branch from being reached a second time.
		if (this.sessionToken != null) {
			throw IllegalStateException("The session token has already been set")
		} else {
			this.sessionToken = token
			// Boolean extras under the car-media reserve-space keys, so hosts that read them keep
			// room for the queue, previous and next buttons.
			val notificationOptions = Bundle()
			notificationOptions.putBoolean(
				"com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_QUEUE", true
			)
			notificationOptions.putBoolean(
				"com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS", true
			)
			notificationOptions.putBoolean(
				"com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT", true
			)
			platformSession.setExtras(notificationOptions)
			this.mediaSession = session
			// Reports state 1 (STATE_STOPPED) before any stream exists. Flags 6 zero the position.
			updatePlaybackState(this, 1, 0L, 6)
			val filter = IntentFilter(Intent.ACTION_HEADSET_PLUG)
			filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
			registerReceiver(headsetReceiver, filter)
			updateMediaMetadata()
			// The null check keeps a second timer from being scheduled on the same task.
			if (this.statusTimer == null) {
				val timer = Timer()
				timer.scheduleAtFixedRate(statusUpdater, 100L, 500L)
				this.statusTimer = timer
			}
		}
	}

	/**
	 * Marks PAUSED before releasing, and releasePlayer keeps PAUSED through its stop so a later
	 * focus gain reconnects. The flag only selects the 1000 ms stop duration; no retry is
	 * scheduled here, because stop is true.
	 */
	fun pausePlayback(scheduleReconnect: Boolean) {
		playbackState = playbackState.copy(state = PlayState.PAUSED)
		updateMediaMetadata()
		releasePlayer(true, scheduleReconnect)
	}

	/**
	 * Publishes CONNECTING before the player is touched, so the notification and widget show it at
	 * once.
	 */
	fun connect() {
		playbackState = playbackState.copy(state = PlayState.CONNECTING)
		updateMediaMetadata()
		startStream()
	}

	/**
	 * Reports STATE_CONNECTING (8) with position zeroed and blanks the track fields.
	 * scheduleReconnect uses it so each retry shows only the current channel.
	 */
	fun showConnecting() {
		updatePlaybackState(this, 8, 0L, 6)
		playbackState = playbackState.copy(
			state = PlayState.CONNECTING,
			channelId = radioList.currentChannel.id,
			channelName = radioList.currentChannel.name,
			title = "",
			artist = "",
			streamRequest = "",
			isBuffering = false
		)
		updateMediaMetadata()
	}

	/**
	 * Rebuilds session metadata from playbackState and pushes it only when a value differs. The
	 * widget is always refreshed first and the notification last.
	 */
	fun updateMediaMetadata() {
		WidgetUpdater.update(this)
		val metadata = MediaMetadataCompat.Builder()
		// Example: with the sleep timer running, channel name "X" becomes "X (Sleep at 11:30 PM)",
		// or the locale's short-time form.
		val timerText = if (SleepTimer.running.get()) {
			val date = Date(SleepTimer.endTime)
			" (Sleep at ${timeFormat.format(date)})"
		} else ""
		val status = playbackState
		val title = TrackTitleFormatter.format(
			status.title,
			status.artist
		)
		val channelTitle =
			radioList.currentChannel.name + timerText
		// With a track title, the track becomes TITLE and the channel line moves to ARTIST. With
		// none, the channel line itself is the title.
		if (title.isNotBlank()) {
			metadata.putString("android.media.metadata.TITLE", title)
			metadata.putString("android.media.metadata.ARTIST", channelTitle)
		} else {
			metadata.putString("android.media.metadata.TITLE", channelTitle)
		}
		metadata.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 10000L)
		var bitmap: Bitmap? = null
		val currentStatus = playbackState
		// Artwork is looked up only while playing, keyed by the stream request plus "_artwork".
		// The memory cache is tried first, then the disk cache file, which is decoded once and put
		// into memory.
		if (currentStatus.state == PlayState.PLAY) {
			val artworkKey = currentStatus.streamRequest + "_artwork"
			bitmap = AppComponents.instance.memoryCache.get(artworkKey)
			if (bitmap == null) {
				val f = AppComponents.instance.diskCache.get(artworkKey)
				if (f.exists()) {
					bitmap = BitmapFactory.decodeFile(f.absolutePath)
					if (bitmap != null) {
						AppComponents.instance.memoryCache.put(artworkKey, bitmap)
					}
				}
			}
		}
		// Any other state, or missing artwork, uses the channel icon at size 300.
		if (bitmap == null) {
			bitmap = BitmapUtils.getChannelIcon(radioList.getCurrentChannel(), 300)
		}
		metadata.putBitmap("android.media.metadata.DISPLAY_ICON", bitmap)
		metadata.putBitmap("android.media.metadata.ALBUM_ART", bitmap)
		metadata.putBitmap("android.media.metadata.ART", bitmap)
		val newMetadata = metadata.build()
		val oldBundle = this.metadata.bundle
		val newBundle = newMetadata.bundle
		// Bundle does not override equals, so two separate bundles never compare equal here; the
		// key-by-key loop decides. Values are compared with equals too, so a bitmap counts as
		// unchanged only if it is the same object as before.
		if (oldBundle != newBundle) {
			var propertiesChanged = true
			if (oldBundle.keySet() == newBundle.keySet()) {
				propertiesChanged = false
				for (key in oldBundle.keySet()) {
					if (oldBundle[key] != newBundle[key]) {
						propertiesChanged = true
						break
					}
				}
			}
			if (propertiesChanged) {
				this.metadata = newMetadata
				mediaSession?.setMetadata(newMetadata)
			}
		}
		// Flag 3 includes bit 1, so updateNotification drops the icon argument and uses the
		// channel icon.
		updateNotification(this, null, 3)
	}

	/**
	 * Reports state 2 to the session with position zeroed, and clears the track fields so the
	 * widget and notification drop the last title.
	 */
	fun setStoppedState() {
		updatePlaybackState(this, 2, 0L, 6)
		playbackState = playbackState.copy(
			state = PlayState.STOPPED,
			title = "",
			artist = "",
			streamRequest = "",
			isBuffering = false
		)
		updateMediaMetadata()
	}

	/**
	 * Opens the current channel's stream. stopRequested is cleared before the lock is taken, so
	 * events from this new connection are not dropped. The player is built once, held in the
	 * companion, and reused for later channels.
	 */
	fun startStream() {
		stopRequested.set(false)
		synchronized(playerLock) {
			if (player == null) {
				// The plugin directory is set before the first player is constructed.
				BASSMediaPlayer.pluginDir = getDir("plugins", MODE_PRIVATE).path
				player = BASSMediaPlayer(
					playerCallback,
					TrackTitleFormatter.createPlayerConfig()
				)
				EqualizerController.restore()
			}
			lastChannel = radioList.currentChannel
			// The !! throws if the channel has no stream URL.
			var url = radioList.currentChannel.stream!!
			if (url.contains("loveradio.ru")
				|| url.contains("n340.com")
			) {
				// For these hosts a resolved part is appended. If the resolver yields null, the
				// method returns without playing and without taking the wake lock.
				val redirectUrl = StreamResolverUtils.resolve(streamResolver) ?: return
				url += redirectUrl
			}
			if (url.contains("planetradio.co.uk")
				|| url.contains("sharp-stream.com")
			) {
				// Appending the current time in milliseconds gives each connection to these hosts
				// a different URL.
				url += System.currentTimeMillis()
			}
			val prefs = PreferencesHolder.prefs
			// The proxy is a global BASS setting, so it is either set or cleared with null before
			// every play. Otherwise a proxy from an earlier call would stay in force.
			if (prefs.getBoolean("use_proxy", false)) {
				val proxyServer = prefs.getString("proxy_server", "") ?: ""
				BASS.BASS_SetConfigPtr(BASS.BASS_CONFIG_NET_PROXY, proxyServer)
				player?.play(url, "")
			} else {
				BASS.BASS_SetConfigPtr(BASS.BASS_CONFIG_NET_PROXY, null)
				player?.play(url, "")
			}
			// Taken once and held until a full stop or onDestroy; reconnects and channel switches
			// keep the same lock.
			if (wakeLock == null) {
				wakeLock = (getSystemService(POWER_SERVICE) as PowerManager).newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK,
					"radio:player_tag"
				)
				wakeLock?.acquire()
			}
		}
	}

	/**
	 * Full stop: state STOPPED, then releasePlayer with stop set and the 1000 ms stop duration.
	 */
	fun stopPlayer() {
		playbackState = playbackState.copy(state = PlayState.STOPPED)
		updateMediaMetadata()
		releasePlayer(true, true)
	}

	/**
	 * With stop=true, playback ends: stopRequested is set, status is reset, and lastChannel and
	 * the wake lock are dropped. With stop=false, only the stream is stopped and a retry is
	 * scheduled. isFromBackground picks the duration passed to stopStream, 1000 or 0.
	 */
	fun releasePlayer(stop: Boolean, isFromBackground: Boolean) {
		val duration = if (isFromBackground) 1000 else 0
		// Focus is abandoned only when fully held (2). If the system refuses, audioFocusState
		// stays 2.
		if (audioFocusState == 2) {
			val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
			val result = AudioManagerCompat.abandonAudioFocusRequest(audioManager, audioFocusRequest)
			if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				audioFocusState = 0
			}
		}
		synchronized(playerLock) {
			// Stopping the stream and changing state happen under playerLock, so they cannot
			// interleave with startStream.
			player?.stopStream(duration)
			if (stop) {
				stopRequested.set(true)
				// A pause stays PAUSED, so focus gain reconnects it and its notification goes.
				val paused = playbackState.state == PlayState.PAUSED
				setStoppedState()
				if (paused) playbackState = playbackState.copy(state = PlayState.PAUSED)
				lastChannel = null
				try {
					wakeLock?.release()
					wakeLock = null
				} catch (e: Exception) {
					e.printStackTrace()
				}
				if (playbackState.state == PlayState.PAUSED) {
					notificationHelper.dismissNotification()
				}
			} else {
				// Adds 0 to 99 ms of jitter, so the retry delay falls between 1000 and 1099 ms.
				scheduleReconnect(1000 + Random().nextInt(100))
			}
		}
	}

	/**
	 * Builds the session's PlaybackStateCompat from a raw state code and marks the session active
	 * on every call. States 1 and 2, and 7 (error, with its message), offer play, previous and
	 * next (52 = 4 + 16 + 32) plus close and shuffle. State 3 (playing) offers stop, pause,
	 * previous and next (51 = 1 + 2 + 16 + 32) with close and favorite. States 6 and 8 use 51 with
	 * close and shuffle. Any other code publishes a null state.
	 */
	fun setPlaybackState(errorMessage: String?, position: Long, state: Int) {
		mediaSession?.setActive(true)

		val closeAction = this.closeAction
		val shuffleAction = this.shuffleAction

		val playbackState: PlaybackStateCompat?

		if (state != 1 && state != 2) {
			if (state != 3) {
				if (state != 6 && state != 8) {
					if (state != 7) {
						playbackState = null
					} else {
						val actions = ArrayList<PlaybackStateCompat.CustomAction>()
						val elapsed = SystemClock.elapsedRealtime()

						actions.add(requireNotNull(closeAction) { "You may not add a null CustomAction to PlaybackStateCompat" })
						actions.add(requireNotNull(shuffleAction) { "You may not add a null CustomAction to PlaybackStateCompat" })

						playbackState = buildPlaybackState(
							state,
							0L,
							0L,
							1.0f,
							52L,
							0,
							errorMessage,
							elapsed,
							actions,
							-1L,
							null
						)
					}
				} else {
					val actions = ArrayList<PlaybackStateCompat.CustomAction>()
					val elapsed = SystemClock.elapsedRealtime()
					val buffer = 0L
					// Here the scaled position goes only to the buffered position; the playback
					// position stays 0.
					val timestamp = position * 100

					actions.add(requireNotNull(closeAction) { "You may not add a null CustomAction to PlaybackStateCompat" })
					actions.add(requireNotNull(shuffleAction) { "You may not add a null CustomAction to PlaybackStateCompat" })

					playbackState = buildPlaybackState(
						state,
						buffer,
						timestamp,
						1.0f,
						51L,
						0,
						null,
						elapsed,
						actions,
						-1L,
						null
					)
				}
			} else {
				val actions = ArrayList<PlaybackStateCompat.CustomAction>()
				// Example: position 5 gives 500 for both the position and the buffered position.
				val timestamp = position * 100
				val elapsed = SystemClock.elapsedRealtime()
				val custom = this.favoriteAction

				actions.add(requireNotNull(closeAction) { "You may not add a null CustomAction to PlaybackStateCompat" })
				actions.add(requireNotNull(custom) { "You may not add a null CustomAction to PlaybackStateCompat" })

				playbackState = buildPlaybackState(
					state,
					timestamp,
					timestamp,
					1.0f,
					51L,
					0,
					null,
					elapsed,
					actions,
					-1L,
					null
				)
			}
		} else {
			val actions = ArrayList<PlaybackStateCompat.CustomAction>()
			val elapsed = SystemClock.elapsedRealtime()

			actions.add(requireNotNull(closeAction) { "You may not add a null CustomAction to PlaybackStateCompat" })
			actions.add(requireNotNull(shuffleAction) { "You may not add a null CustomAction to PlaybackStateCompat" })

			playbackState = buildPlaybackState(
				state,
				0L,
				0L,
				1.0f,
				52L,
				0,
				null,
				elapsed,
				actions,
				-1L,
				null
			)
		}

		// An IllegalStateException from the session is logged and not rethrown.
		try {
			mediaSession?.setPlaybackState(playbackState)
		} catch (e: IllegalStateException) {
			e.printStackTrace()
		}
	}

	/**
	 * The limit is 10 attempts, or 40 with "keep trying" on. At the limit the counter resets, a
	 * runnable is posted to the main thread, and playback is fully stopped. Below it, each attempt
	 * posts a one-shot task to the main thread after the delay.
	 */
	fun scheduleReconnect(delay: Int) {
		// Each retry shows CONNECTING and records the current channel as lastChannel, so a play
		// tap on that channel during the retry stops it in handleIntent.
		playbackState = playbackState.copy(state = PlayState.CONNECTING)
		showConnecting()
		lastChannel = radioList.currentChannel
		val maxAttempts =
			if (PreferencesHolder.prefs.getBoolean("pref_keep_try_reconnect", false)) {
				40
			} else {
				10
			}
		// Example with the default limit: calls 1 to 10 raise the counter to 10 and each posts a
		// retry, and the 11th call resets it to 0 and stops. releasePlayer gets stop=true here, so
		// it does not call back into scheduleReconnect.
		if (reconnectAttempts >= maxAttempts) {
			reconnectAttempts = 0
			Handler(Looper.getMainLooper()).post(ServiceRunnable(this, 0))
			releasePlayer(true, false)
		} else {
			// The counter lives in the companion, so it outlives a service instance.
			reconnectAttempts++
			Handler(Looper.getMainLooper()).postDelayed(ServiceTask(this, 1), delay.toLong())
		}
	}

	/**
	 * A gain restores volume and resumes. A transient loss, with or without ducking, lowers volume
	 * to the configured duck level. A permanent loss pauses unless keep-playing is set.
	 */
	override fun onAudioFocusChange(focusChange: Int) {
		val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
		audioManager.mode
		when (focusChange) {
			AudioManager.AUDIOFOCUS_GAIN -> {
				audioFocusState = 2
				player?.let { player ->
					val volume = PreferencesHolder.prefs
						.getFloat("pref_eq_volume", 1f)
					player.setVolume(volume)
				}
				// A gain that follows a pause from permanent loss reconnects after 3000 ms.
				if (playbackState.state == PlayState.DUCKED) {
					playbackState = playbackState.copy(state = PlayState.PLAY)
				}
				if (playbackState.state == PlayState.PAUSED) {
					scheduleReconnect(3000)
				}
				updateMediaMetadata()
			}
			AudioManager.AUDIOFOCUS_LOSS,
			AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
			AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
				audioFocusState =
					if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ||
						focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
					) {
						1
					} else {
						0
					}
				// A transient loss ducks rather than pausing.
				if (audioFocusState != 0) {
					playbackState = playbackState.copy(state = PlayState.DUCKED)
					player?.let { player ->
						val systemVolume = PreferencesHolder.prefs.getFloat("pref_eq_volume", 1f)
						val ratio = PreferencesHolder
							.prefs.getInt("pref_audio_duck_level", 50) / 100f
						val relative = ratio * systemVolume
						player.setVolume(relative)
					}
					updateMediaMetadata()
				} else if (!PreferencesHolder.prefs.getBoolean(
						"pref_keep_play_lost_audio_focus",
						false
					)
				) {
					// pausePlayback leaves the state PAUSED, which the AUDIOFOCUS_GAIN branch
					// turns into a reconnect.
					pausePlayback(true)
				}
			}
			else -> {
				AppLog.warn(
					"RadioService", "onAudioFocusChange: Ignoring unsupported focusChange: ",
					focusChange
				)
			}
		}
	}

	/**
	 * playbackState lives in the companion, so it is reset even if this instance never started a
	 * session. Everything else exists only after startSession, and the lateinit notificationHelper
	 * would throw if read without it.
	 */
	override fun onDestroy() {
		playbackState = playbackState.copy(
			state = PlayState.STOPPED,
			title = "",
			artist = "",
			streamRequest = "",
			position = 0,
			duration = 0
		)
		if (sessionStarted) {
			instance = null
			scope.cancel()
			statusTimer?.let {
				it.cancel()
				statusTimer = null
			}
			unregisterReceiver(headsetReceiver)
			playbackState = playbackState.copy(
				state = PlayState.STOPPED,
				title = "",
				artist = "",
				streamRequest = ""
			)
			// Clearing the companion player makes the next startStream build a fresh one.
			player?.let { player ->
				player.release()
				RadioService.player = null
			}
			try {
				wakeLock?.release()
				wakeLock = null
			} catch (e: Exception) {
				e.printStackTrace()
			}
			// Leaves the foreground and cancels notification id 10, the same id that
			// startForeground and notify use.
			val notificationHelper = this.notificationHelper
			(notificationHelper.context as RadioService).stopForeground(true)
			(notificationHelper.notificationManager as NotificationManager).cancel(10)
			notificationHelper.notification = null
			mediaSession?.setActive(false)
			mediaSession?.release()
		}
		super.onDestroy()
	}

	/**
	 * Built in init from the action strings and localized names. setPlaybackState requires close
	 * and shuffle to be non-null, and favorite as well while playing.
	 */
	val closeAction: PlaybackStateCompat.CustomAction?

	val favoriteAction: PlaybackStateCompat.CustomAction?

	val shuffleAction: PlaybackStateCompat.CustomAction?

	init {
		// Reads MyApp.instance during construction, so the application object must be set before
		// the service is created. Empty names or actions throw IllegalArgumentException with the
		// builder's own messages.
		val closeName = MyApp.instance.getString(R.string.close)
		if (TextUtils.isEmpty(stopServiceAction)) {
			throw IllegalArgumentException("You must specify an action to build a CustomAction")
		}
		if (TextUtils.isEmpty(closeName)) {
			throw IllegalArgumentException("You must specify a name to build a CustomAction")
		}
		closeAction = PlaybackStateCompat.CustomAction.Builder(
			stopServiceAction, closeName, R.drawable.ic_action_close
		).build()

		val favoriteName = MyApp.instance.getString(R.string.add_to_favorites)
		if (TextUtils.isEmpty(addToFavoriteAction)) {
			throw IllegalArgumentException("You must specify an action to build a CustomAction")
		}
		if (TextUtils.isEmpty(favoriteName)) {
			throw IllegalArgumentException("You must specify a name to build a CustomAction")
		}
		favoriteAction = PlaybackStateCompat.CustomAction.Builder(
			addToFavoriteAction, favoriteName, R.drawable.ic_action_favorite_outline
		).build()

		// the next and previous actions are validated the same way
		val nextName = MyApp.instance.getString(R.string.tooltip_next)
		if (TextUtils.isEmpty(nextStreamAction)) {
			throw IllegalArgumentException("You must specify an action to build a CustomAction")
		}
		if (TextUtils.isEmpty(nextName)) {
			throw IllegalArgumentException("You must specify a name to build a CustomAction")
		}
		val prevName = MyApp.instance.getString(R.string.tooltip_prev)
		if (TextUtils.isEmpty(prevStreamAction)) {
			throw IllegalArgumentException("You must specify an action to build a CustomAction")
		}
		if (TextUtils.isEmpty(prevName)) {
			throw IllegalArgumentException("You must specify a name to build a CustomAction")
		}

		val shuffleName = MyApp.instance.getString(R.string.tooltip_random)
		if (TextUtils.isEmpty(randomStreamAction)) {
			throw IllegalArgumentException("You must specify an action to build a CustomAction")
		}
		if (TextUtils.isEmpty(shuffleName)) {
			throw IllegalArgumentException("You must specify a name to build a CustomAction")
		}
		shuffleAction = PlaybackStateCompat.CustomAction.Builder(
			randomStreamAction, shuffleName, R.drawable.ic_action_shuffle
		).build()
	}

	/**
	 * The last metadata handed to the session. It starts empty, so the first updateMediaMetadata
	 * always finds different keys and pushes.
	 */
	var metadata: MediaMetadataCompat = MediaMetadataCompat.Builder().build()

	/**
	 * Every start runs startSession, routes media buttons to the session, enters the foreground
	 * when asked, then handles the action.
	 */
	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		startSession()
		val session = mediaSession
		if (session != null && intent != null) {
			val action = intent.action
			// The key event goes to the session controller and then to mediaSessionCallback. The
			// intent still reaches handleIntent below, where this action matches nothing.
			if ("android.intent.action.MEDIA_BUTTON" == action) {
				if (intent.hasExtra("android.intent.extra.KEY_EVENT")) {
					val keyEvent = intent.getParcelableExtra<KeyEvent>("android.intent.extra.KEY_EVENT")
					session.controller.dispatchMediaButtonEvent(keyEvent)
				}
			}
		}
		// When fromBackground is set, the service calls startForeground with id 10. It uses the
		// stored notification, or buildFallback when that is missing or startForeground throws.
		if (intent != null && intent.getBooleanExtra("fromBackground", false)) {
			val notificationHelper = this.notificationHelper
			val service = notificationHelper.context as RadioService
			val notification = notificationHelper.notification as Notification?
			if (notification != null) {
				try {
					if (Build.VERSION.SDK_INT < 29) {
						service.startForeground(10, notification)
					} else {
						ForegroundHelper.startForeground(service, notification)
					}
				} catch (th: Throwable) {
					th.printStackTrace()
					service.startForeground(10, notificationHelper.buildFallback())
				}
			} else {
				service.startForeground(10, notificationHelper.buildFallback())
			}
		} else {
			AppLog.warn("RadioService", "NO FOREGROUND CHECKING", intent?.extras)
		}
		val serviceType: Int
		// A null intent or missing action stops the service if idle and returns START_NOT_STICKY.
		// Any intent with an action is handled, and START_STICKY is returned.
		if (intent == null || intent.action == null) {
			playbackState.state.toString()
			if (playbackState.state == PlayState.STOPPED) {
				stopSelf()
			}
			serviceType = START_NOT_STICKY
		} else {
			FirebaseCrashlytics.getInstance().log("onStartCommand ${intent.action}")
			handleIntent(intent, intent.action!!)
			serviceType = START_STICKY
		}
		return serviceType
	}

	companion object {

		/**
		 * Action strings are the package name plus a fixed suffix, and handleIntent matches them
		 * exactly.
		 */
		@JvmField
		val initAction: String = AppInfo.PACKAGE_NAME + ".ACTION_INIT"

		@JvmField
		val playStreamAction: String = AppInfo.PACKAGE_NAME + ".ACTION_PLAY_STREAM"

		@JvmField
		val autostartAction: String = AppInfo.PACKAGE_NAME + ".ACTION_AUTOSTART"

		@JvmField
		val nextStreamAction: String = AppInfo.PACKAGE_NAME + ".ACTION_PLAY_NEXT_STREAM"

		@JvmField
		val prevStreamAction: String = AppInfo.PACKAGE_NAME + ".ACTION_PLAY_PREV_STREAM"

		@JvmField
		val randomStreamAction: String = AppInfo.PACKAGE_NAME + ".ACTION_PLAY_RANDOM_STREAM"

		@JvmField
		val stopPlaybackAction: String = AppInfo.PACKAGE_NAME + ".ACTION_STOP_PLAYBACK"

		@JvmField
		val pausePlaybackAction: String = AppInfo.PACKAGE_NAME + ".ACTION_PAUSE_PLAYBACK"

		@JvmField
		val addToFavoriteAction: String = AppInfo.PACKAGE_NAME + ".ACTION_ADD_TO_FAVORITE"

		@JvmField
		val stopServiceAction: String = AppInfo.PACKAGE_NAME + ".ACTION_STOP_SERVICE"

		@JvmField
		val widgetUpdateAction: String = AppInfo.PACKAGE_NAME + ".ACTION_WIDGET_UPDATE"

		@JvmField
		val updateAction: String = AppInfo.PACKAGE_NAME + ".ACTION_UPDATE"

		@JvmField
		val eventStatusAction: String = AppInfo.PACKAGE_NAME + ".EVENT_STATUS"

		// The names the other parts send the actions under.
		@JvmField val ACTION_PLAY = playStreamAction
		@JvmField val ACTION_PLAY_CHANNEL = playStreamAction
		@JvmField val ACTION_START = autostartAction
		@JvmField val ACTION_NEXT = nextStreamAction
		@JvmField val ACTION_PREV = prevStreamAction
		@JvmField val ACTION_PREVIOUS = prevStreamAction
		@JvmField val ACTION_RANDOM = randomStreamAction
		@JvmField val ACTION_PAUSE = pausePlaybackAction
		@JvmField val ACTION_FAVORITE = addToFavoriteAction
		@JvmField val ACTION_STATUS_UPDATE = eventStatusAction

		/**
		 * Guards creation, playing and stopping of the shared player.
		 */
		@JvmField
		val playerLock: Any = Any()

		/**
		 * Shared status read by the notification and metadata builders. It starts holding only the
		 * list's current channel id and name.
		 */
		@JvmField
		var playbackState: PlayerStatus = RadioList.getInstance().run {
			PlayerStatus(
				channelId = currentChannel.id,
				channelName = currentChannel.name
			)
		}

		/**
		 * One player per process. It is created lazily in startStream, then released and cleared
		 * in onDestroy.
		 */
		@JvmField
		var player: BASSMediaPlayer? = null

		/** The running service, once its session has started. */
		@JvmField
		var instance: RadioService? = null

		/**
		 * Rebuilds the ongoing notification from playbackState on each call and posts it as id 10.
		 * It requires a started session: notificationHelper is lateinit and mediaSession is
		 * dereferenced with !!.
		 */
		@JvmStatic
		fun updateNotification(service: RadioService, largeIcon: Bitmap?, stateFlags: Int) {
			var icon = largeIcon
			// Bit 1 of stateFlags discards largeIcon, so the channel icon at size 300 is used.
			if ((stateFlags and 1) != 0) {
				icon = null
			}
			val notificationHelper = service.notificationHelper
			val context = notificationHelper.context as RadioService
			val status = playbackState
			val bitmap2 =
				icon ?: BitmapUtils.getChannelIcon(
					service.radioList.currentChannel, 300
				)
			val mediaSession = service.mediaSession
			val notificationManager = notificationHelper.notificationManager as NotificationManager
			val baseRemoteView = RemoteViews(context.packageName, R.layout.notification_template_base)
			notificationHelper.remoteViews = baseRemoteView
			val channelName = status.channelName
			val state = status.state
			val title = status.title
			val artist = status.artist

			baseRemoteView.setTextViewText(R.id.notification_base_line_one, channelName)
			baseRemoteView.setTextViewText(
				R.id.notification_base_line_two,
				title + (if (TextUtils.isEmpty(artist)) "" else " - $artist")
			)

			val resources = context.resources
			resources.getDimension(R.dimen.notification_big_icon_height)
			resources.getDimension(R.dimen.notification_big_icon_width)
			// A recycled bitmap is not handed to the RemoteViews; a drawable resource is set
			// instead.
			if (!bitmap2.isRecycled) {
				baseRemoteView.setImageViewBitmap(R.id.notification_base_image, bitmap2)
			} else {
				baseRemoteView.setImageViewResource(
					R.id.notification_expanded_base_image,
					R.drawable.default_image
				)
			}
			val notificationBuilder = NotificationCompat.Builder(context, "playback_channel_id")
			notificationBuilder.setSmallIcon(
				if (SleepTimer.running.get()) {
					R.drawable.bed
				} else {
					R.drawable.ic_stat_radio
				})
			// 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK and 67108864 is
			// PendingIntent.FLAG_IMMUTABLE.
			notificationBuilder.setContentIntent(
				PendingIntent.getActivity(
					context,
					0,
					Intent(context, RadioActivity::class.java).addFlags(268435456),
					67108864
				))
			notificationBuilder.setContentTitle(channelName)
			notificationBuilder.setContentText(
				title + (if (!TextUtils.isEmpty(artist)) " - $artist" else "")
			)
			notificationBuilder.setOngoing(true)
			val remoteViews = notificationHelper.remoteViews as RemoteViews
			notificationBuilder.setContent(remoteViews)
			notificationHelper.updateViews(remoteViews, state == PlayState.PLAY)
			notificationBuilder.setPriority(2)
			notificationBuilder.setCategory("service")
			// Lock-screen visibility follows the preference and is public by default.
			notificationBuilder.setVisibility(
				if (PreferencesHolder.prefs.getBoolean(
						"pref_enable_lockscreen_controls",
						true
					)
				) Notification.VISIBILITY_PUBLIC else Notification.VISIBILITY_PRIVATE)
			val mediaStyle = androidx.media.app.NotificationCompat.MediaStyle()
			mediaStyle.setMediaSession(mediaSession!!.sessionToken)
			// The indices follow the addAction order below: 0 close, 1 prev, 2 play or pause, 3
			// next, 4 favorite. The compact view therefore shows prev, play/pause and next.
			mediaStyle.setShowActionsInCompactView(1, 2, 3)
			notificationHelper.createActionIntent(5)
			notificationBuilder.setStyle(mediaStyle)
			notificationBuilder.setLargeIcon(bitmap2)
			notificationBuilder.addAction(
				R.drawable.ic_action_close,
				"close",
				notificationHelper.createActionIntent(5)
			)
			notificationBuilder.addAction(
				R.drawable.ic_action_prev,
				"prev",
				notificationHelper.createActionIntent(4)
			)
			// Only PLAY shows pause. Every other state, CONNECTING included, shows play.
			if (state == PlayState.PLAY) {
				notificationBuilder.addAction(
					R.drawable.ic_action_pause,
					"pause",
					notificationHelper.createActionIntent(2)
				)
			} else {
				notificationBuilder.addAction(
					R.drawable.ic_action_play,
					"play",
					notificationHelper.createActionIntent(1)
				)
			}
			notificationBuilder.addAction(
				R.drawable.ic_action_next,
				"next",
				notificationHelper.createActionIntent(3)
			)
			notificationBuilder.addAction(
				R.drawable.ic_action_favorite_outline,
				"add to favorite",
				notificationHelper.createActionIntent(6)
			)
			// The built notification is stored so that onStartCommand can reuse it for foreground
			// promotion.
			val notification = notificationBuilder.build()
			notificationHelper.notification = notification
			// Any failure while posting falls back to buildFallback under the same id.
			try {
				notificationManager.notify(10, notification)
			} catch (th: Throwable) {
				notificationManager.notify(10, notificationHelper.buildFallback())
			}

		}

		/**
		 * Bit 2 of flags zeroes the position. Every call in this class passes 6, which has that
		 * bit set.
		 */
		@JvmStatic
		fun updatePlaybackState(
			service: RadioService,
			state: Int,
			position: Long,
			flags: Int,
		) {
			service.setPlaybackState(
				null,
				if ((flags and 2) != 0) {
					0L
				} else {
					position
				},
				state
			)
		}

		/**
		 * Counts retries in scheduleReconnect, which resets it to 0 when the limit is reached.
		 */
		@JvmField
		var reconnectAttempts = 0

		/** The session state with these values; the compat library builds it only through its builder. */
		private fun buildPlaybackState(
			state: Int, position: Long, bufferedPosition: Long, speed: Float, actions: Long, errorCode: Int,
			errorMessage: CharSequence?, updateTime: Long, customActions: List<PlaybackStateCompat.CustomAction>,
			activeItemId: Long, extras: Bundle?
		): PlaybackStateCompat {
			// Custom actions are added in list order, so close always comes first in the session's
			// state.
			val builder = PlaybackStateCompat.Builder()
				.setState(state, position, speed, updateTime)
				.setBufferedPosition(bufferedPosition)
				.setActions(actions)
				.setErrorMessage(errorCode, errorMessage)
				.setActiveQueueItemId(activeItemId)
				.setExtras(extras)
			customActions.forEach { builder.addCustomAction(it) }
			return builder.build()
		}
	}
}
