/*
 * Checks the equaliser screen against the live player. Playback.start plays from an IcyServer,
 * open taps the EQ button and returns the fragment placed in the container, and gain reads back
 * the gain BASS holds for a band's effect. The single test walks through presets, the enable box,
 * a custom curve drawn by touch, saving presets, volume and balance. It then reopens the screen
 * and replaces the player to see that the settings are kept. Saving happens with the pro SKU in
 * BaseActivity.googleBilling's purchased set, which tearDown empties again.
 */
package com.garrorel.animeradio.ui.fragments;

import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.garrorel.animeradio.IcyServer;
import com.garrorel.animeradio.Playback;
import com.garrorel.animeradio.R;
import com.garrorel.animeradio.RadioActivity;
import com.garrorel.animeradio.service.RadioService;
import com.un4seen.bass.BASS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import radio.base.BaseActivity;

@RunWith(RobolectricTestRunner.class)
public class EQSettingsFragmentTest {

    private IcyServer server;
    private RadioActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new IcyServer("Artist - Title");
        Playback.start(server);
        activity = Robolectric.buildActivity(RadioActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // The purchased set is static, so a SKU left in it would carry into later tests.
        BaseActivity.googleBilling.getPurchased().clear();
        Playback.stop();
        server.close();
    }

    @Test
    public void presetsBandsVolumeAndBalanceReachThePlayerAndStay() {
        EQSettingsFragment eq = open();
        click(eq.btnNextPreset);
        click(eq.btnNextPreset);
        // Two steps on from the starting preset give bright bass, with band 0 at 0.36 × 15 = 5.4
        // dB; one step back gives flat, at 0.
        assertEquals(0.36f * 15, gain(0), 1e-4);           // bright bass
        click(eq.btnPrevPreset);
        assertEquals(0, gain(0), 1e-4);                    // flat
        click(eq.btnNextPreset);
        // Turning the equaliser off zeroes the band, and turning it on restores the preset's 5.4
        // dB.
        eq.cbEqualizer.setChecked(false);
        assertEquals(0, gain(0), 1e-4);
        eq.cbEqualizer.setChecked(true);
        assertEquals(0.36f * 15, gain(0), 1e-4);

        // a drag to the top of the last band gives +15 dB, a custom curve saved as "Mine"
        touch(eq, MotionEvent.ACTION_DOWN);
        touch(eq, MotionEvent.ACTION_UP);
        // Band 9 ends at +15 dB, and the preset spinner moves to position 0.
        assertEquals(15, gain(9), 1e-4);
        assertEquals(0, eq.spEQPresets.getSelectedItemPosition());
        // The pro SKU is added to the purchased set before the save button is pressed.
        BaseActivity.googleBilling.getPurchased().add(activity.getString(R.string.google_pro_sku));
        click(eq.btnSavePreset);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_preset_name)).setText("Mine");
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));

        // One press each: the volume drops to 0.95 and the balance sets mono to 0.02.
        click(eq.btnVolDown);
        click(eq.btnBalanceRight);
        assertEquals(0.95f, RadioService.player.getEqualizer().volume, 1e-4);
        assertEquals(0.02f, RadioService.player.getEqualizer().mono, 1e-4);

        // reopened, the screen shows what was set; a new player gets it too
        activity.getSupportFragmentManager().popBackStack();
        eq = open();
        assertEquals("Mine", eq.presets.get(eq.spEQPresets.getSelectedItemPosition()).name);
        // The volume bar shows the volume times 100, so 95 for 0.95.
        assertEquals(95, eq.seekVolumeView.getPosition());
        // With the player released and cleared, ACTION_NEXT has the service build a new one, which
        // must carry the saved band gain, volume and balance.
        RadioService.player.release();
        RadioService.player = null;
        Playback.send(new Intent(RadioService.ACTION_NEXT));
        assertEquals(15, RadioService.player.getEqualizer().gains[9], 1e-4);
        assertEquals(0.95f, RadioService.player.getEqualizer().volume, 1e-4);
        assertEquals(0.02f, RadioService.player.getEqualizer().mono, 1e-4);

        // a preset saved with an empty name: the screen still opens, with it among the presets
        click(eq.btnSavePreset);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_preset_name)).setText("");
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        activity.getSupportFragmentManager().popBackStack();
        eq = open();
        // Only enabled presets are listed, and the empty-named one follows Mine.
        assertEquals(List.of("Mine", ""), eq.presets.stream().filter(p -> p.enabled).map(p -> p.name).collect(Collectors.toList()));
    }

    private EQSettingsFragment open() {
        // The click idles 50 ms, so the fragment transaction has run before the lookup.
        click(activity.findViewById(R.id.btnEQ));
        return (EQSettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The gain the player set on the band's BASS effect, in dB. */
    private static float gain(int band) {
        BASS.BASS_DX8_PARAMEQ params = new BASS.BASS_DX8_PARAMEQ();
        // bandFx holds the BASS effect handle for each band; BASS_FXGetParameters fills the DX8
        // parametric EQ struct from it.
        BASS.BASS_FXGetParameters(RadioService.player.getEqualizer().bandFx[band], params);
        return params.fGain;
    }

    private static void touch(EQSettingsFragment eq, int action) {
        long now = SystemClock.uptimeMillis();
        // Idles 20 ms after each touch so the view's handling has run before the next step.
        eq.eqTuneView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, eq.eqTuneView.getWidth() - 1, 0, 0));
        idle(20);
    }

    private static void click(View view) {
        view.performClick();
        idle(50);
    }

    private static void idle(long ms) {
        // Advances the main looper by the given time, running the tasks due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
