/*
 * Drives RadioService under Robolectric against a local Icy stream server, checking the
 * media-browser tree, play, pause and stop sent as start intents, the notification and audio-focus
 * handling. Each test gets a new temporary plugin directory, a server that announces the track
 * "Artist - Title", and a reloaded station list with one extra custom channel pointing at that
 * server, whose id the play intents carry. Commands go through onStartCommand and then a drain of
 * the main looper. Results that arrive later are polled with Fixtures.await until the shared
 * PlayerStore state or the media session reaches the expected value.
 */
package com.garrorel.radioapp.service

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.os.Looper
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationCompat
import androidx.media.Results
import com.garrorel.animeradio.Fixtures
import com.garrorel.animeradio.IcyServer
import com.garrorel.animeradio.data.RadioList
import com.garrorel.basslib.player.BASSMediaPlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import radio.playback.PlayState
import radio.player.PlayerStore
import java.nio.file.Files
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RadioServiceTest {

    private lateinit var server: IcyServer
    private lateinit var controller: ServiceController<RadioService>
    private lateinit var service: RadioService
    private var stationId = 0L

    @Before
    fun setUp() {
        // A new temporary directory is set as the player's plugin directory before the service is
        // built.
        BASSMediaPlayer.pluginDir = Files.createTempDirectory("plugins").toString()
        server = IcyServer("Artist - Title")
        val list = Fixtures.reloadRadioList()
        // The channel is appended, so last() in the next line is the one just added, and its id
        // becomes the stationsId extra of every play intent.
        list.addChannel("Local", server.url())
        stationId = list.customChannels.last().id.toLong()
        // create() runs onCreate, so mediaSession and the active player exist before any test
        // sends a command.
        controller = Robolectric.buildService(RadioService::class.java).create()
        service = controller.get()
    }

    @After
    fun tearDown() {
        controller.destroy()
        server.close()
    }

    /**
     * Runs every task queued on the main looper, where Robolectric holds posted work, so a
     * command's effects are visible before the assertions.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Blocks through Fixtures.await until the condition holds, for results that arrive off the
     * main looper, such as a stream finishing its connection.
     */
    private fun await(what: String, condition: () -> Boolean) = Fixtures.await { condition() }

    private fun start(action: String, extras: Intent.() -> Unit = {}) {
        // The caller's block is applied to the intent before it is sent, e.g. to add stationsId;
        // flags are 0 and the start id is 1.
        service.onStartCommand(Intent(service, RadioService::class.java).setAction(action).apply(extras), 0, 1)
        idle()
    }

    private fun playLocal() {
        start(RadioService.playStreamAction) { putExtra("stationsId", stationId) }
        // Waits for both the PLAY status and the server's title, so later steps see a connected
        // stream whose metadata has already arrived.
        await("playing") { PlayerStore.state.status == PlayState.PLAY && PlayerStore.state.title == "Artist - Title" }
    }

    private fun children(parentId: String): List<String> {
        // Results collects what onLoadChildren sends; after idling, sent holds the list, and the
        // !! fails the test if nothing was sent.
        val result = Results<MutableList<MediaItem>>()
        service.onLoadChildren(parentId, result)
        idle()
        return result.sent!!.map { it.description.title.toString() }
    }

    @Test
    fun browserGetsRootsGroupsAndStations() {
        // Null hints give the normal browse root, which advertises search; passing the suggested
        // extra selects the suggested root instead.
        val root = service.onGetRoot("client", 0, null)!!
        assertEquals("RootCategoryId", root.rootId)
        assertTrue(root.extras!!.getBoolean("android.media.browse.SEARCH_SUPPORTED"))
        val suggested = Bundle().apply { putBoolean("android.service.media.extra.SUGGESTED", true) }
        assertEquals("SuggestedRootId", service.onGetRoot("client", 0, suggested)!!.rootId)

        // The expected titles are the Fixtures station list plus the custom group holding the
        // channel added in setUp; the suggested root holds only the current channel.
        assertEquals(listOf("Custom stations", "J-Pop", "Anime OST", "Retro", "Stations"), children("RootCategoryId"))
        assertEquals(listOf("J-Pop Powerplay", "Kawaii Beats"), children("1"))
        assertEquals(listOf(RadioList.getInstance().currentChannel.name), children("SuggestedRootId"))
    }

    @Test
    fun playStreamPlaysTheStationAndPauseAndCloseAct() {
        playLocal()
        val session = service.mediaSession!!.controller
        // The metadata title follows the stream's Icy title, while the artist field carries the
        // station name, "Local".
        await("metadata") { service.currentMetadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE) == "Artist - Title" }
        assertEquals("Local", service.currentMetadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
        assertEquals(PlaybackStateCompat.STATE_PLAYING, session.playbackState.state)
        val manager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // 1000 is the id the service posts its notification under; the title is the station and
        // the text is the track.
        val notification = shadowOf(manager).getNotification(1000)
        assertEquals("Local", notification.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("Artist - Title", notification.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString())

        // the track went to the program's history, and the favourite action marks it
        start(RadioService.ACTION_FAVORITE)
        assertTrue(RadioList.getInstance().lastHistoryItem.isFavorite)

        start(RadioService.pausePlaybackAction)
        assertEquals(PlayState.PAUSED, PlayerStore.state.status)
        // Pausing also drops the stream, so the server's client count falls to zero; both checks
        // share one poll because both change asynchronously.
        await("paused") { session.playbackState.state == PlaybackStateCompat.STATE_PAUSED && server.clients() == 0 }

        start(RadioService.stopServiceAction)
        // isStoppedBySelf shows that stopServiceAction ends the service through stopSelf.
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun pauseOrStopWhileConnectingLeavesTheSessionPausedOrStoppedAndNoStream() {
        val play = Intent(service, RadioService::class.java).setAction(RadioService.playStreamAction).putExtra("stationsId", stationId)
        // hold(true) keeps the server from answering, so each play stays in STATE_CONNECTING long
        // enough to be interrupted.
        server.hold(true)
        // Each pair is an interrupting action and the session state it must set at once.
        for ((action, state) in listOf(RadioService.pausePlaybackAction to PlaybackStateCompat.STATE_PAUSED, RadioService.stopPlaybackAction to PlaybackStateCompat.STATE_STOPPED)) {
            start(RadioService.playStreamAction) { putExtra("stationsId", stationId) }
            await("connecting") { service.mediaSession!!.controller.playbackState.state == PlaybackStateCompat.STATE_CONNECTING }
            start(action)
            // This is checked right after the command with no await, so the session state must
            // change synchronously.
            assertEquals(state, service.mediaSession!!.controller.playbackState.state)
        }
        server.hold(false)
        // Releasing the hold lets the held connections finish, and none may stay attached
        // afterwards.
        await("held streams let go") { server.clients() == 0 }
        // play and pause in the same instant (the player's lock held, so the pause comes before the
        // connecting thread runs): the connection's late events and stream are let go
        server.request = null
        // Holding the player's private lock through reflection blocks the connecting thread, so
        // both commands (start ids 2 and 3) and the looper drain run before it can proceed.
        synchronized(BASSMediaPlayer::class.java.getDeclaredField("lock").apply { isAccessible = true }.get(RadioService.activePlayer)!!) {
            service.onStartCommand(play, 0, 2)
            service.onStartCommand(Intent(play).setAction(RadioService.pausePlaybackAction), 0, 3)
            idle()
        }
        // The connection still reaches the server once the lock is released, yet no client is
        // left, and the session stays paused despite its late events.
        await("let go") { server.request != null && server.clients() == 0 }
        idle()
        assertEquals(PlaybackStateCompat.STATE_PAUSED, service.mediaSession!!.controller.playbackState.state)
    }

    @Test
    fun focusLossDucksOrPausesAndGainRestoresOrReconnects() {
        playLocal()
        // The listener comes from the last focus request the service made, so the calls below
        // reach the service's own handler.
        val focus = shadowOf(service.getSystemService(Context.AUDIO_SERVICE) as AudioManager).lastAudioFocusRequest.listener
        val equalizer = RadioService.activePlayer!!.equalizer

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        // Half a second of looper time lets any posted volume change run: ducking sets the volume
        // to 0.5, and gain restores 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue(PlayerStore.state.ducked)
        assertEquals(0.5f, equalizer.volume, 0.01f)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertFalse(PlayerStore.state.ducked)
        assertEquals(1f, equalizer.volume, 0.01f)

        // Full loss pauses and drops the stream; the next gain counts as reconnect attempt 1, and
        // the count returns to 0 once playing resumes.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        idle()
        assertEquals(PlayState.PAUSED, PlayerStore.state.status)
        await("stream let go") { server.clients() == 0 }
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        idle()
        assertEquals(1, RadioService.reconnectAttempts)
        await("reconnected") { PlayerStore.state.status == PlayState.PLAY }
        assertEquals(0, RadioService.reconnectAttempts)

        // the server is gone: the last attempt fails, the service gives up, and the session reads stopped
        RadioService.reconnectAttempts = 9
        server.close()
        await("given up") { PlayerStore.state.status == PlayState.STOPPED }
        idle()
        // After the idle, the session has followed PlayerStore to STOPPED.
        assertEquals(PlaybackStateCompat.STATE_STOPPED, service.mediaSession!!.controller.playbackState.state)
    }
}
