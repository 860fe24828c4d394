package com.garrorel.animeradio;

import android.content.Intent;

import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.animeradio.service.RadioService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/** Plays the stations from a local IcyServer through RadioService, as the screens ask it to. */
public class Playback {

    private static final List<ServiceController<RadioService>> services = new ArrayList<>();

    /** A fresh app whose stations all stream from the server, playing the first once its stream is open. */
    public static RadioList start(IcyServer server) throws InterruptedException {
        RadioList list = Fixtures.freshApp();
        for (RadioChannel channel : list.getList())
            channel.stream = server.url();
        send(new Intent(RadioService.ACTION_PLAY).putExtra("channelId", list.getList().get(0).id));
        Fixtures.await(() -> RadioService.playbackState.getHandle() != 0);
        return list;
    }

    /** The service as Android starts it with this intent. */
    public static void send(Intent intent) {
        services.add(Robolectric.buildService(RadioService.class, intent).create().startCommand(0, 1));
    }

    /** Destroys the services started (their status timers stop) and leaves a fresh app. */
    public static void stop() {
        for (ServiceController<RadioService> service : services)
            service.destroy();
        services.clear();
        Fixtures.freshApp();
    }
}
