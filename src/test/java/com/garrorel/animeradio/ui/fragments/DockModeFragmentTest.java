/*
 * Checks the dock screen while a real stream plays from an IcyServer. Playback.start sets up
 * playback, the activity's floating button opens DockModeFragment in the container, and setUp
 * waits for PLAY. Requests the screen sends to RadioService are only recorded by the shadow
 * application. playSent takes the next one, checks its station and hands it to the service with
 * Playback.send. idle runs the main looper's tasks due within the next second, and settle waits
 * out the service's status tick before a swipe.
 */
package com.garrorel.animeradio.ui.fragments;

import static com.garrorel.animeradio.Fixtures.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrorel.animeradio.Fixtures;
import com.garrorel.animeradio.IcyServer;
import com.garrorel.animeradio.Playback;
import com.garrorel.animeradio.R;
import com.garrorel.animeradio.RadioActivity;
import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.animeradio.service.RadioService;
import com.garrorel.animeradio.views.SpectrumView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

import radio.playback.PlayState;
import radio.preferences.PreferencesHolder;

@RunWith(RobolectricTestRunner.class)
public class DockModeFragmentTest {

    /**
     * Started services are recorded here instead of being run, which lets the tests read, peek at
     * and clear them.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    private IcyServer server;
    private RadioList list;
    private DockModeFragment dock;

    @Before
    public void setUp() throws Exception {
        server = new IcyServer("Artist - Title");
        list = Playback.start(server);
        RadioActivity activity = Robolectric.buildActivity(RadioActivity.class).setup().get();
        // The dock fragment appears in the container only once the looper has run the transaction,
        // hence the idle before the lookup.
        activity.findViewById(R.id.ivFAB).performClick();
        idle();
        dock = (DockModeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        await(() -> RadioService.playbackState.getState() == PlayState.PLAY);
        idle();
    }

    @After
    public void tearDown() throws Exception {
        Playback.stop();
        server.close();
    }

    @Test
    public void carouselButtonsTitlesAndBackgroundFollowTheStations() throws Exception {
        RadioChannel first = list.getList().get(0);
        // The carousel has one card for each station in the list.
        assertEquals(list.getList().size(), dock.rvStations.getAdapter().getItemCount());
        assertEquals(first.name, ((TextView) centreItem().findViewById(R.id.tvName)).getText().toString());
        await(() -> dock.tvTrackTitle.getText().toString().equals("Artist - Title"));
        assertEquals(first.name, dock.tvStationTitle.getText().toString());

        // a swipe two stations on plays the one centred
        settle();
        app.clearStartedServices();
        // Two card widths plus 5 px brings the third card to the centre; awaitQuietly then waits
        // for the play request the swipe sends.
        dock.rvStations.smoothScrollBy(2 * centreItem().getWidth() + 5, 0);
        Fixtures.awaitQuietly(() -> app.peekNextStartedService() != null);
        RadioChannel third = list.getList().get(2);
        playSent(third);
        assertEquals(third.name, ((TextView) centreItem().findViewById(R.id.tvName)).getText().toString());
        assertEquals(third.name, dock.tvStationTitle.getText().toString());
        // the background is its blurred logo, and the spectrum takes the logo's colour
        int logo = 0xff3f51b5;
        Bitmap blurred = ((BitmapDrawable) ((ImageView) dock.vsBackground.getCurrentView()).getDrawable()).getBitmap();
        // The centre pixel of the background must equal the logo colour exactly, while the
        // spectrum colour need only come within 8 per channel.
        assertEquals(logo, blurred.getPixel(blurred.getWidth() / 2, blurred.getHeight() / 2));
        assertClose(logo, dock.spectrumView.barsColor);
        click(centreItem());
        // Tapping the centred card requests that same station.
        assertEquals(third.id, app.getNextStartedService().getIntExtra("channelId", -1));

        click(dock.btnNext);
        // Next from the third station is whatever getNextChannel returns, and previous then goes
        // back to the third.
        playSent(list.getNextChannel(third));
        click(dock.btnPrev);
        playSent(third);
        click(dock.btnRandom);
        // For random, only the kind of request is checked, because the station it picks is not
        // fixed.
        assertEquals(RadioService.ACTION_PLAY_CHANNEL, app.getNextStartedService().getAction());
        click(dock.btnStop);
        assertEquals(RadioService.stopPlaybackAction, app.getNextStartedService().getAction());
        settle();
        click(dock.btnAddToFavorites);
        // Starring swaps the two favourite buttons: remove becomes visible and add is gone.
        assertTrue(list.getChannel(third.id).isFavorite);
        assertEquals(View.VISIBLE, dock.btnRemoveFromFavorites.getVisibility());
        assertEquals(View.GONE, dock.btnAddToFavorites.getVisibility());
        // the starred station moved first in the list: the carousel centres it there, and a swipe back plays the card centred
        assertEquals(third.name, centreName());
        app.clearStartedServices();
        // One card width plus 5 px back; the request sent must name whichever card ends up
        // centred.
        dock.rvStations.smoothScrollBy(-centreItem().getWidth() - 5, 0);
        Fixtures.awaitQuietly(() -> app.peekNextStartedService() != null);
        assertEquals(centreName(), list.getChannel(app.getNextStartedService().getIntExtra("channelId", -1)).name);
    }

    @Test
    public void spectrumDrawsTheStreamAndADragSetsTheVolume() {
        SpectrumView spectrum = dock.spectrumView;
        // The view draws from the same stream handle as the service's playback state.
        assertEquals(RadioService.playbackState.getHandle(), spectrum.handle);
        Canvas canvas = new Canvas(Bitmap.createBitmap(spectrum.getWidth(), spectrum.getHeight(), Bitmap.Config.ARGB_8888));
        spectrum.draw(canvas);   // the first frame only starts the clock the peaks fall by
        spectrum.draw(canvas);
        // the 1 kHz tone at 16 kHz falls on bar 42 of the view's 44.1 kHz scale; low bars stay low
        int top = 0;
        // Finds the bar with the highest peak; a tie keeps the lower index.
        for (int i = 0; i < spectrum.barCount; i++)
            if (spectrum.peaks[i] > spectrum.peaks[top])
                top = i;
        // A delta of 1 allows bar 41, 42 or 43.
        assertEquals(42, top, 1);
        assertTrue(spectrum.peaks[top] > spectrum.getHeight() / 2);
        // Bar 10 must stay under a tenth of the view's height.
        assertTrue(spectrum.peaks[10] < spectrum.getHeight() / 10);

        // The touch's x as a share of the width becomes the volume: halfway gives 0.5.
        drag(spectrum, MotionEvent.ACTION_DOWN, 0.5f);
        assertEquals(0.5f, RadioService.player.getEqualizer().volume, 0.01);
        drag(spectrum, MotionEvent.ACTION_UP, 0.25f);
        assertEquals(0.25f, RadioService.player.getEqualizer().volume, 0.01);
        // After the release the volume is also saved under pref_eq_volume, read here with a
        // default of 1.
        assertEquals(0.25f, PreferencesHolder.prefs.getFloat("pref_eq_volume", 1), 0.01);
    }

    private View centreItem() {
        // Picks the child whose horizontal middle, in the RecyclerView's own coordinates, is
        // closest to its centre. The earlier child wins a tie, and an empty carousel fails the
        // assert.
        View centre = null;
        for (int i = 0; i < dock.rvStations.getChildCount(); i++) {
            View child = dock.rvStations.getChildAt(i);
            if (centre == null || Math.abs(mid(child) - dock.rvStations.getWidth() / 2f) < Math.abs(mid(centre) - dock.rvStations.getWidth() / 2f))
                centre = child;
        }
        assertNotNull(centre);
        return centre;
    }

    private String centreName() {
        return ((TextView) centreItem().findViewById(R.id.tvName)).getText().toString();
    }

    private static float mid(View v) {
        return (v.getLeft() + v.getRight()) / 2f;
    }

    /** The screen asked the service to play the station: the service gets the request and plays it. */
    private void playSent(RadioChannel station) throws InterruptedException {
        Intent sent = app.getNextStartedService();
        // A missing channelId reads as -1 and fails the check.
        assertEquals(station.id, sent.getIntExtra("channelId", -1));
        Playback.send(sent);
        // Waits for both the station and the PLAY state before running the looper.
        await(() -> RadioService.playbackState.getChannelId() == station.id && RadioService.playbackState.getState() == PlayState.PLAY);
        idle();
    }

    private static void drag(View view, int action, float fraction) {
        long now = SystemClock.uptimeMillis();
        // x is the fraction of the width; for example, 0.25 of a 400 px view is 100 px. y stays at
        // 10.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, fraction * view.getWidth(), 10, 0));
    }

    private static void assertClose(int expected, int actual) {
        // Shifts 0, 8 and 16 pick out blue, green and red, each allowed to differ by 8; alpha is
        // not compared.
        for (int shift = 0; shift < 24; shift += 8)
            assertEquals(expected >> shift & 0xff, actual >> shift & 0xff, 8);
    }

    private void click(View view) {
        // Each click runs the looper for a second, so posted work is done before the next assert.
        view.performClick();
        idle();
    }

    /** The service's status tick (each 500 ms) has sent the last status, so no re-centring cuts into a swipe. */
    private static void settle() throws InterruptedException {
        // 600 ms is longer than one 500 ms tick.
        Thread.sleep(600);
        idle();
    }

    private static void idle() {
        // Advances the paused main looper by 1000 ms, running every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }
}
