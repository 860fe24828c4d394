/*
 * Places home-screen widgets through Robolectric's ShadowAppWidgetManager while RadioService plays
 * from a local IcyServer, and checks what PlayWidgetProvider draws and sends. The test first waits
 * until the service's playback state holds the artist from the stream title, so the widget is
 * drawn from a status that already has the track. It then checks the buttons' service intents, the
 * artwork page when a bitmap is cached, and the redraw after a stop broadcast. tearDown stops
 * playback before closing the server.
 */
package com.garrorel.animeradio.widget;

import static com.garrorel.animeradio.Fixtures.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.garrorel.animeradio.IcyServer;
import com.garrorel.animeradio.Playback;
import com.garrorel.animeradio.R;
import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.animeradio.service.RadioService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

import radio.images.AppComponents;
import radio.playback.PlayState;

@RunWith(RobolectricTestRunner.class)
public class PlayWidgetProviderTest {

    private IcyServer server;

    @Before
    public void setUp() throws Exception {
        // The server announces Artist - Title as its stream title, and the widget's title line
        // must show it whole.
        server = new IcyServer("Artist - Title");
    }

    @After
    public void tearDown() throws Exception {
        Playback.stop();
        server.close();
    }

    @Test
    public void showsTheStationAndTrackSendsTheActionsAndFollowsTheStatus() throws Exception {
        RadioChannel station = Playback.start(server).getList().get(0);
        await(() -> "Artist".equals(RadioService.playbackState.getTitle()));
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        int id = widgets.createWidget(PlayWidgetProvider.class, R.layout.widget_small);
        View widget = widgets.getViewFor(id);
        assertEquals("Artist - Title", text(widget, R.id.tvTitle));
        assertEquals(station.name, text(widget, R.id.tvInfo));
        // While the station plays, the Play button is hidden.
        assertEquals(View.GONE, widget.findViewById(R.id.btnPlay).getVisibility());

        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.clearStartedServices();
        // The two arrays are paired by index, so btnPlay must send ACTION_PLAY, and so on. Each
        // click must start RadioService by explicit component.
        int[] buttons = {R.id.btnPlay, R.id.btnPause, R.id.btnNext, R.id.btnPrev};
        String[] actions = {RadioService.ACTION_PLAY, RadioService.ACTION_PAUSE, RadioService.ACTION_NEXT, RadioService.ACTION_PREVIOUS};
        for (int i = 0; i < buttons.length; i++) {
            widget.findViewById(buttons[i]).performClick();
            Intent sent = app.getNextStartedService();
            assertEquals(actions[i], sent.getAction());
            assertEquals(RadioService.class.getName(), sent.getComponent().getClassName());
        }

        // with the track's artwork, each widget placed shows the artwork page
        AppComponents.getInstance().getMemoryCache().put(server.url() + "_artwork", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 2; i++)
            assertEquals(1, ((ViewFlipper) widgets.getViewFor(widgets.createWidget(PlayWidgetProvider.class, R.layout.widget_small)).findViewById(R.id.flipper)).getDisplayedChild());
        AppComponents.getInstance().getMemoryCache().remove(server.url() + "_artwork");

        // the service stops: its status broadcast redraws the widget
        Playback.send(new Intent(RadioService.stopPlaybackAction));
        // Idling the main looper delivers the status broadcast. In the stopped layout the title
        // falls back to the station name, Play shows again, and the info line is gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlayState.STOPPED, PlayWidgetProvider.currentStatus.getState());
        widget = widgets.getViewFor(id);
        assertEquals(station.name, text(widget, R.id.tvTitle));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.btnPlay).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.tvInfo).getVisibility());
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }
}
