/*
 * Drives RadioService by calling onStartCommand and its callbacks directly, with three local
 * stations served by an IcyServer that sends the title Artist - Title. Results are read from
 * static fields on RadioService (playbackState, player and reconnectAttempts) and from the shadows
 * of the notification manager, toasts and the application's started services. Because that state
 * is static, setUp and tearDown both call Fixtures.freshApp. tearDown destroys the service before
 * it closes the server.
 */
package com.garrorel.animeradio.service;

import static com.garrorel.animeradio.Fixtures.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.view.KeyEvent;

import androidx.media.Results;

import com.garrorel.animeradio.Fixtures;
import com.garrorel.animeradio.IcyServer;
import com.garrorel.animeradio.data.HistoryItem;
import com.garrorel.animeradio.data.RadioList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.List;

import radio.playback.PlayState;
import radio.preferences.PreferencesHolder;

@RunWith(RobolectricTestRunner.class)
public class RadioServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private IcyServer server;
    private RadioList list;
    private RadioService service;
    /**
     * Kept so tearDown can run the service's destroy step.
     */
    private ServiceController<RadioService> controller;

    @Before
    public void setUp() throws Exception {
        list = Fixtures.freshApp();
        server = new IcyServer("Artist - Title");
        // The custom stations take ids from 10000 in the order added. Local 1 is 10000, and the
        // Gone station, added fourth in the reconnect test, is 10003.
        list.addChannel("Local 1", server.url());
        list.addChannel("Local 2", server.url());
        list.addChannel("Local 3", server.url());
        // create() runs onCreate only; commands are then delivered through send.
        controller = Robolectric.buildService(RadioService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        controller.destroy();
        Fixtures.freshApp();
        server.close();
    }

    private void send(String action, int channelId) {
        // startId is 1 and flags are 0 for every call; actions that take no station get a
        // channelId of -1.
        service.onStartCommand(new Intent(app, RadioService.class).setAction(action).putExtra("channelId", channelId), 0, 1);
    }

    private PlayState state() {
        return RadioService.playbackState.getState();
    }

    private void playLocal1() throws InterruptedException {
        // The state turns CONNECTING inside onStartCommand, but PLAY and the parsed metadata come
        // later, so the test polls with await.
        send(RadioService.ACTION_PLAY_CHANNEL, 10000);
        assertEquals(PlayState.CONNECTING, state());
        await(() -> state() == PlayState.PLAY && "Title".equals(RadioService.playbackState.getArtist()));
    }

    @Test
    public void playingAChannelShowsTheTrackEverywhereAndASecondPlayStopsIt() throws Exception {
        playLocal1();
        MediaMetadataCompat metadata = service.getMetadata();
        assertEquals("Artist - Title", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals("Local 1", metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        // The playback notification is posted under id 10, and its text carries the stream title.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10);
        assertEquals("Artist - Title", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        HistoryItem last = list.getLastHistoryItem();
        // The history row splits the stream title into artist and track and records the channel
        // id.
        assertEquals("Artist|Title|10000", last.artist + "|" + last.track + "|" + last.channelId);

        send(RadioService.ACTION_PLAY_CHANNEL, 10000);
        assertEquals(PlayState.STOPPED, state());

        // a second tap while the station is still connecting stops it: its stream is let go when it opens
        server.hold(true);
        server.request = null;
        send(RadioService.ACTION_PLAY_CHANNEL, 10000);
        // Polls every 10 ms for up to 500 rounds, about 5 s, until the server has received the
        // stream request, so the second tap lands while the station is connecting.
        for (int i = 0; i < 500 && server.request == null; i++)
            Thread.sleep(10);
        send(RadioService.ACTION_PLAY_CHANNEL, 10000);
        server.hold(false);
        // Once no client is left on the server, the connection opened after the second tap has
        // been closed.
        await(() -> server.clients() == 0);
        assertEquals(PlayState.STOPPED, state());
    }

    @Test
    public void nextPreviousRandomPauseStopAndFavouriteTrack() throws Exception {
        // The search narrows the list to the three Local stations, so next, previous and random
        // move among them.
        list.setSearchText("local");
        playLocal1();
        send(RadioService.ACTION_NEXT, -1);
        assertEquals("Local 2", list.getCurrentChannel().name);
        // Moving to another station reconnects, so the state is back to CONNECTING.
        assertEquals(PlayState.CONNECTING, state());
        send(RadioService.ACTION_PREV, -1);
        assertEquals("Local 1", list.getCurrentChannel().name);
        send(RadioService.ACTION_RANDOM, -1);
        assertNotEquals("Local 1", list.getCurrentChannel().name);
        await(() -> state() == PlayState.PLAY);

        send(RadioService.ACTION_FAVORITE, -1);
        // The favourite action stars the last history row and confirms it with a toast.
        assertEquals("The track is added to favorites", ShadowToast.getTextOfLatestToast());
        assertTrue(list.getLastHistoryItem().isFavorite);

        send(RadioService.ACTION_PAUSE, -1);
        assertEquals(PlayState.PAUSED, state());
        // The stop action makes the service stop itself, which its shadow reports.
        send(RadioService.stopPlaybackAction, -1);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void mediaButtonsAndNoisyAudioReachTheService() {
        MediaButtonIntentReceiver receiver = new MediaButtonIntentReceiver();
        // Going by the two tables, play/pause maps to ACTION_PLAY and the stop key maps to
        // ACTION_PAUSE.
        int[][] keys = {{KeyEvent.KEYCODE_MEDIA_NEXT}, {KeyEvent.KEYCODE_MEDIA_PREVIOUS}, {KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE}, {KeyEvent.KEYCODE_MEDIA_STOP}};
        String[] actions = {RadioService.ACTION_NEXT, RadioService.ACTION_PREV, RadioService.ACTION_PLAY, RadioService.ACTION_PAUSE};
        for (int i = 0; i < keys.length; i++) {
            receiver.onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keys[i][0])));
            // getNextStartedService removes the intent it returns, so each check sees only the one
            // from this key press.
            assertEquals(actions[i], shadowOf(app).getNextStartedService().getAction());
        }
        receiver.onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT)));
        // A key-up event starts nothing.
        assertEquals(null, shadowOf(app).getNextStartedService());
        receiver.onReceive(app, new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // Audio becoming noisy, as when headphones are unplugged, sends a pause.
        assertEquals(RadioService.ACTION_PAUSE, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void focusLossDucksOrPausesAndGainRestores() throws Exception {
        playLocal1();
        // A duckable loss halves the equaliser volume to 0.5, and a gain brings it back to 1.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(PlayState.DUCKED, state());
        assertEquals(0.5f, RadioService.player.getEqualizer().volume, 0.001f);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(PlayState.PLAY, state());
        assertEquals(1f, RadioService.player.getEqualizer().volume, 0.001f);

        PreferencesHolder.prefs.edit().putBoolean("pref_keep_play_lost_audio_focus", true).apply();
        // With pref_keep_play_lost_audio_focus set, a full loss leaves playback running.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(PlayState.PLAY, state());
        PreferencesHolder.prefs.edit().putBoolean("pref_keep_play_lost_audio_focus", false).apply();
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(PlayState.PAUSED, state());
        // Pausing on a loss also removes notification 10.
        assertEquals(null, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10));
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // Regaining focus after a pause reconnects, passing through CONNECTING before PLAY.
        assertEquals(PlayState.CONNECTING, state());
        await(() -> state() == PlayState.PLAY);
    }

    @Test
    public void aFailingStreamReconnectsUntilTheLimit() throws Exception {
        int port;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so the station's connections are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        list.addChannel("Gone", "http://127.0.0.1:" + port + "/stream");
        PreferencesHolder.prefs.edit().putBoolean("pref_keep_try_reconnect", true).apply();
        RadioService.reconnectAttempts = 9;
        send(RadioService.ACTION_PLAY_CHANNEL, 10003);
        // The counter, set to 9, must climb to 11 with the state still CONNECTING while
        // pref_keep_try_reconnect is on.
        await(() -> RadioService.reconnectAttempts == 11);
        assertEquals(PlayState.CONNECTING, state());

        PreferencesHolder.prefs.edit().putBoolean("pref_keep_try_reconnect", false).apply();
        // With the preference off, the service gives up: the state becomes STOPPED, the counter
        // resets to 0 and a toast reports the failure.
        await(() -> state() == PlayState.STOPPED);
        assertEquals(0, RadioService.reconnectAttempts);
        assertEquals("Can't connect to the station", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void browserListsGroupsThenStations() {
        Results<List<MediaBrowserCompat.MediaItem>> groups = new Results<>();
        // The root id AnimeRadio yields the groups, each browsable; sent holds the list the
        // service returned.
        service.onLoadChildren("AnimeRadio", groups);
        assertEquals("Custom stations", groups.sent.get(0).getDescription().getTitle());
        assertTrue(groups.sent.get(0).isBrowsable());
        Results<List<MediaBrowserCompat.MediaItem>> stations = new Results<>();
        // A group id yields its stations, which are not browsable.
        service.onLoadChildren("1", stations);
        assertEquals("J-Pop Powerplay", stations.sent.get(0).getDescription().getTitle());
        assertFalse(stations.sent.get(0).isBrowsable());
    }
}
