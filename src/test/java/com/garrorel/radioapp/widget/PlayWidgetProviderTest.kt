/*
 * Drives the radioapp PlayWidgetProvider through AppWidgetManager update broadcasts under
 * Robolectric and checks the widget view that gets drawn. Widget 7 is bound at a wide size, and
 * its buttons are clicked to capture the service intents they start. Those intents are then fed to
 * a created RadioService so the widget follows station changes through
 * PlayWidgetProvider.playbackStatus. Two custom channels share one local Icy server URL, so only
 * the station title tells them apart. Last, a bitmap is cached under the artwork key, and widgets
 * 8 and 9 must each show the flipper's second child.
 */
package com.garrorel.radioapp.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.widget.ViewFlipper
import com.garrorel.animeradio.Fixtures
import com.garrorel.animeradio.IcyServer
import com.garrorel.animeradio.R
import com.garrorel.basslib.player.BASSMediaPlayer
import com.garrorel.radioapp.service.RadioService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import radio.images.AppComponents
import java.nio.file.Files
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayWidgetProviderTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: IcyServer
    /**
     * Only built here; create() runs mid-test after the button intents are captured, and tearDown
     * destroys the controller.
     */
    private val service = Robolectric.buildService(RadioService::class.java)

    @Before
    fun setUp() {
        BASSMediaPlayer.pluginDir = Files.createTempDirectory("plugins").toString()
        server = IcyServer("Artist - Title")
        // Robolectric hands an explicit broadcast to every receiver whose filter matches (Android only to
        // the one named), so the program version's widget receiver is taken out of this test.
        shadowOf(app).registeredReceivers.map { it.broadcastReceiver }
            .filterIsInstance<com.garrorel.animeradio.widget.PlayWidgetProvider>().forEach { app.unregisterReceiver(it) }
    }

    @After
    fun tearDown() {
        service.destroy()
        server.close()
    }

    /**
     * Polls through Fixtures.await until the condition holds.
     */
    private fun await(what: String, condition: () -> Boolean) = Fixtures.await { condition() }

    @Test
    fun updateShowsTheStationWiresTheButtonsAndFollowsTheStatus() {
        val list = Fixtures.reloadRadioList()
        list.addChannel("Local A", server.url())
        list.addChannel("Local B", server.url())
        // The first added channel is made current, so Next moves to "Local B" and Prev returns to
        // "Local A".
        list.currentChannel = list.customChannels[0]
        val manager = AppWidgetManager.getInstance(app)
        // Lets bindAppWidgetIdIfAllowed succeed.
        shadowOf(manager).setAllowedToBindAppWidgets(true)
        val provider = ComponentName(app, PlayWidgetProvider::class.java)
        // A wide, short size; the button-visibility checks below are made at this size.
        val wide = Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 400)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 80)
        }
        manager.bindAppWidgetIdIfAllowed(7, provider, wide)
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(7)))
        // The update draws asynchronously, so the test polls until the view exists.
        await("widget drawn") { shadowOf(manager).getViewFor(7) != null }
        val view = shadowOf(manager).getViewFor(7)
        fun text(id: Int) = view.findViewById<TextView>(id).text.toString()
        assertEquals("Local A", text(R.id.tvTitle))
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.btnPlay).visibility)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.btnRandom).visibility)

        val sent = mutableMapOf<Int, Intent>()
        for (button in listOf(R.id.btnPlay, R.id.btnPause, R.id.btnNext, R.id.btnPrev, R.id.btnRandom, R.id.btnFavorite)) {
            view.findViewById<View>(button).performClick()
            // Each click starts a service, and nextStartedService returns them in click order;
            // mutableMapOf keeps insertion order, so values line up with the button list.
            sent[button] = shadowOf(app).nextStartedService
        }
        assertEquals(
            listOf(RadioService.ACTION_PLAY, RadioService.ACTION_PAUSE, RadioService.playNextAction, RadioService.playPrevAction,
                RadioService.playRandomAction, RadioService.addToFavoriteAction),
            sent.values.map { it.action })
        assertTrue(sent.values.all { it.component!!.className == RadioService::class.java.name })

        // the service plays the next (then previous, next) station; the widget ends on the last status each time
        service.create()
        for ((button, station) in listOf(R.id.btnNext to "Local B", R.id.btnPrev to "Local A", R.id.btnNext to "Local B")) {
            service.get().onStartCommand(sent[button], 0, 1)
            // The title empties while connecting and then carries the stream's title, so waiting
            // for both shows the status came from this switch.
            await("connecting received") { PlayWidgetProvider.playbackStatus.title.isEmpty() }
            await("title received") { PlayWidgetProvider.playbackStatus.title == "Artist - Title" }
            // Real time passes so the widget's redraw after the status change lands before the
            // view is read.
            Thread.sleep(1000)
            assertEquals("Artist - Title", text(R.id.tvInfo))
            // Both channels play the same server, so only tvTitle differs between them.
            assertEquals(station, text(R.id.tvTitle))
        }
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.btnPause).visibility)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.btnRandom).visibility)

        // with the track's artwork, each widget placed shows the artwork page
        AppComponents.instance.memoryCache.put(server.url() + "_artwork", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        for (id in 8..9) {
            manager.bindAppWidgetIdIfAllowed(id, provider, wide)
            app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
            // Child 1 is the artwork page; the safe calls keep polling while the widget is not
            // drawn yet.
            await("artwork page") { shadowOf(manager).getViewFor(id)?.findViewById<ViewFlipper>(R.id.flipper)?.displayedChild == 1 }
        }
        // Removed so the shared memory cache does not carry the bitmap into other tests.
        AppComponents.instance.memoryCache.remove(server.url() + "_artwork")
    }
}
