/*
 * Runs BASSMediaPlayer against a local IcyServer and checks the callbacks it makes to its
 * PlayerListener. The listener appends a short name for each callback to a shared events list and
 * keeps the stream handle from onStreamCreated. Tests can then assert the order and count of
 * events and query BASS directly with that handle. await polls while idling the main looper so
 * callbacks posted there get delivered. The config's 500 ms prebuffer and 1500 ms stall timeout
 * are the values the stall test measures against.
 */
package com.garrorel.basslib.player;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Parcel;

import com.garrorel.animeradio.IcyServer;
import com.garrorel.basslib.player.config.EQPreset;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASS_FX;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import audio.EqualizerEffects;
import audio.PlayerConfig;
import playback.IcyTextDecoder;
import playback.PlayerListener;

@RunWith(RobolectricTestRunner.class)
public class BASSMediaPlayerTest {

    /**
     * Callbacks and the test thread both use the list, so it is synchronized. Iterating it, as
     * count does, still needs the list's own lock.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Volatile so the handle written in onStreamCreated is seen by the test thread reading it
     * later.
     */
    private volatile int handle;
    private IcyServer server;
    private BASSMediaPlayer player;

    private final PlayerListener listener = new PlayerListener() {
        public void onConnecting() { events.add("connecting"); }
        public void onStreamCreated(int h) { handle = h; events.add("created"); }
        public void onBufferProgress(int percent) { events.add("progress"); }
        public void onPlaybackStarted(int h) { events.add("started"); }
        public void onMetadata(String title, String author) { events.add(title + "|" + author); }
        public void onStreamEnded() { events.add("ended"); }
        public void onStopped() { events.add("stopped"); }
        public void onError(int errorCode) { events.add("error"); }
        public void onReleased() { events.add("released"); }
    };

    @Before
    public void setUp() throws Exception {
        // A fresh empty temporary directory is set as the plugin directory before the player is
        // built.
        BASSMediaPlayer.pluginDir = Files.createTempDirectory("plugins").toString();
        // The title starts with a non-ASCII letter to check that metadata reaches the listener
        // decoded, as Ärtist|Title.
        server = new IcyServer("\u00c4rtist - Title");
        PlayerConfig config = new PlayerConfig();
        config.prebuffer = 500;
        config.stallTimeout = 1500;
        player = new BASSMediaPlayer(listener, config);
    }

    @After
    public void tearDown() throws Exception {
        player.release();
        server.close();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // Each round advances the looper by 100 ms and sleeps 20 ms of real time so network
        // threads can progress. After 10 s the assertion fails and prints the events seen so far.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out, events: " + events, System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private void await(String event) throws InterruptedException {
        await(() -> events.contains(event));
    }

    private int count(String event) {
        synchronized (events) {
            return Collections.frequency(events, event);
        }
    }

    private void playUntilStarted() throws InterruptedException {
        player.play(server.url(), "TestAgent");
        await("started");
    }

    @Test
    public void playBuffersStartsAndReportsTitles() throws Exception {
        playUntilStarted();
        // The first three events must be connecting, created and progress, in that order. The
        // subList is copied before comparing.
        assertEquals(List.of("connecting", "created", "progress"), new ArrayList<>(events.subList(0, 3)));
        assertTrue(server.request.contains("User-Agent: TestAgent"));
        await("\u00c4rtist|Title");
        server.setTitle("Next - Song");
        await("Next|Song");

        // with a proxy set, the stream is asked for through it
        player.getConfig().proxy = "127.0.0.1:" + URI.create(server.url()).getPort();
        player.configureBass();
        try {
            player.play("http://stream.invalid/live", "TestAgent");
            await(() -> server.request.startsWith("GET http://stream.invalid/live "));
        } finally {
            BASS.BASS_SetConfigPtr(BASS.BASS_CONFIG_NET_PROXY, null);
        }
    }

    @Test
    public void icyTextKeepsTextThatIsNotUtf8() {
        // Café ! must come back unchanged.
        assertEquals("Caf\u00e9 !", IcyTextDecoder.decode("Caf\u00e9 !"));
    }

    @Test
    public void endedStreamReportsEnd() throws Exception {
        playUntilStarted();
        server.end();
        await("ended");
    }

    @Test
    public void unreachableUrlReportsError() throws Exception {
        int port;
        // Binding port 0 yields a free port, which is closed again so nothing listens there.
        // Playing it must report error and never created.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        player.play("http://127.0.0.1:" + port + "/", "");
        await("error");
        assertFalse(events.contains("created"));
    }

    @Test
    public void stalledStreamReportsErrorAfterStallTimeout() throws Exception {
        playUntilStarted();
        // The time is taken just before the stall, and error must arrive no sooner than the 1500
        // ms stall timeout.
        long stalled = System.currentTimeMillis();
        server.stall();
        await("error");
        assertTrue(System.currentTimeMillis() - stalled >= 1500);
    }

    @Test
    public void stopAndReleaseFreeTheStream() throws Exception {
        playUntilStarted();
        // stopped is asserted without waiting, so it is reported before stopPlayback returns. The
        // channel must be inactive, and the server must see its client disconnect.
        player.stopPlayback(false);
        assertTrue(events.contains("stopped"));
        assertEquals(BASS.BASS_ACTIVE_STOPPED, BASS.BASS_ChannelIsActive(handle));
        await(() -> server.clients() == 0);
        player.release();
        assertTrue(events.contains("released"));
    }

    @Test
    public void effectsAndPresetReachBass() throws Exception {
        playUntilStarted();
        // The ids map to asserted results. At 0.5, -1 gives a volume of 1.5 and -2 a pitch shift
        // of 1.25. At 0.3, -3 sets VOLDSP to 0.3. At 1, -4 mixes both outputs from the same
        // source, which the test checks as 3, 3. At 0.5, -5 gives a reverb mix of -6.02 and -6 an
        // echo wet-dry of 25. Band 2 at 0.5 gives a gain of 7.5.
        player.applyEffect(-1, 0.5f);
        player.applyEffect(-2, 0.5f);
        player.applyEffect(-3, 0.3f);
        player.applyEffect(-4, 1f);
        player.applyEffect(-5, 0.5f);
        player.applyEffect(-6, 0.5f);
        player.applyEffect(2, 0.5f);
        EqualizerEffects eq = player.getEqualizer();
        assertEquals(1.5f, params(player.getStreamEffects().fx, new BASS_FX.BASS_BFX_VOLUME()).fVolume, 1e-4f);
        assertEquals(1.25f, params(eq.pitchFx, new BASS_FX.BASS_BFX_PITCHSHIFT()).fPitchShift, 1e-4f);
        BASS.FloatValue volume = new BASS.FloatValue();
        assertTrue(BASS.BASS_ChannelGetAttribute(handle, BASS.BASS_ATTRIB_VOLDSP, volume));
        assertEquals(0.3f, volume.value, 1e-4f);
        assertArrayEquals(new int[]{3, 3}, params(eq.monoFx, new BASS_FX.BASS_BFX_MIX()).lChannel);
        assertEquals(-6.02f, params(eq.reverbFx, new BASS.BASS_DX8_REVERB()).fReverbMix, 0.01f);
        assertEquals(25f, params(eq.echoFx, new BASS.BASS_DX8_ECHO()).fWetDryMix, 1e-4f);
        assertEquals(7.5f, params(eq.bandFx[2], new BASS.BASS_DX8_PARAMEQ()).fGain, 1e-4f);

        // Band gains here scale by 15 dB: 1 becomes 15, -0.2 becomes -3, and band 2, unset in the
        // preset, drops from 7.5 to 0. The Parcel is rewound to position 0 before reading so the
        // round trip starts at the written data and keeps the enabled flag.
        float[] gains = new float[EqualizerEffects.bandCount];
        gains[0] = 1f;
        gains[9] = -0.2f;
        EQPreset preset = new EQPreset("p", gains, true);
        Parcel parcel = Parcel.obtain();
        preset.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertTrue(EQPreset.CREATOR.createFromParcel(parcel).enabled);
        player.setEqualizerPreset(preset);
        assertEquals(15f, params(eq.bandFx[0], new BASS.BASS_DX8_PARAMEQ()).fGain, 1e-4f);
        assertEquals(0f, params(eq.bandFx[2], new BASS.BASS_DX8_PARAMEQ()).fGain, 1e-4f);
        assertEquals(-3f, params(eq.bandFx[9], new BASS.BASS_DX8_PARAMEQ()).fGain, 1e-4f);
    }

    /**
     * Fills the given struct from BASS and returns it. The assertion fails if BASS rejects the
     * effect handle.
     */
    private static <T> T params(int fx, T params) {
        assertTrue(BASS.BASS_FXGetParameters(fx, params));
        return params;
    }

    @Test
    public void playWhileConnectingDropsTheOlderConnection() throws Exception {
        // hold keeps the server from answering, so both plays stay connecting with two clients
        // open. After release, only one stream is created and one client remains, so the older
        // connection was dropped.
        server.hold(true);
        player.play(server.url(), "");
        player.play(server.url(), "");
        await(() -> server.clients() == 2 && count("connecting") == 2);
        server.hold(false);
        await(() -> events.contains("created") && server.clients() == 1);
        assertEquals(1, count("created"));
    }
}
