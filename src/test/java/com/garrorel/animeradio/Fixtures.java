package com.garrorel.animeradio;

import com.garrorel.animeradio.data.RadioList;

import java.lang.reflect.Field;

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
}
