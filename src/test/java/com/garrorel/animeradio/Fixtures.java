package com.garrorel.animeradio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.garrorel.animeradio.data.RadioList;
import com.garrorel.animeradio.service.RadioService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import radio.playback.PlayState;
import radio.player.PlayerStore;
import radio.playback.PlayerStatus;

/** Shared test helpers. */
public class Fixtures {

    /** Drops the RadioList singleton, so the next getInstance() loads everything again. */
    public static RadioList reloadRadioList() {
        try {
            Field f = RadioList.class.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return RadioList.getInstance();
    }

    /** A fresh station list and no player, status or service left from an earlier test. */
    public static RadioList freshApp() {
        if (RadioService.player != null)
            RadioService.player.release();
        RadioService.player = null;
        RadioService.instance = null;
        RadioService.reconnectAttempts = 0;
        RadioList list = reloadRadioList();
        com.garrorel.radioapp.service.RadioService.Companion radioapp = com.garrorel.radioapp.service.RadioService.Companion;
        if (radioapp.getActivePlayer() != null)
            radioapp.getActivePlayer().release();
        radioapp.setActivePlayer(null);
        radioapp.setReconnectAttempts(0);
        PlayerStore.INSTANCE.getStateFlow().setValue(new PlayerStore.State());
        RadioService.playbackState = new PlayerStatus(PlayState.STOPPED, list.getCurrentChannel().id,
                list.getCurrentChannel().name, "", "", "", false, 0, 0, 0);
        return list;
    }

    /** Runs the main looper until the condition holds, or 5 s have passed on its clock. */
    public static void awaitQuietly(BooleanSupplier condition) {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++)
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper until the condition holds (30 s at most: a start buffers 5 s of stream). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
