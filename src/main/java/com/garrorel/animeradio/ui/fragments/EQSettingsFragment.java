/*
 * Equalizer settings screen: it restores every control from SharedPreferences, then both saves
 * each user change and pushes it to EqualizerController. The presets list the spinner shows is
 * ordered with the editable custom entry at index 0, then user presets (marked enabled), then the
 * flat curve, then nineteen built-in curves, so index checks throughout depend on that order.
 * Curve edits made in EQTuneView come back through tuneListener, which applies them and stores
 * them as the live curve. User presets are written under keys starting with "user_presets_". A
 * stream handle from the player status listener is passed to the tune view and kept across state
 * saves.
 */
package com.garrorel.animeradio.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import player.PlayerStatusListener;

import butterknife.BindView;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;
import butterknife.OnItemSelected;

import com.garrorel.animeradio.R;
import com.garrorel.animeradio.service.EqualizerController;
import com.garrorel.animeradio.views.EQTuneView;
import com.garrorel.animeradio.views.ValueSeekView;
import com.garrorel.basslib.player.config.EQPreset;

import base.BaseFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import utils.TintUtils;

import radio.listeners.EQChangeListener;
import radio.listeners.OnSeekListener;
import radio.listeners.TextValueChanger;
import radio.playback.PlayerStatus;
import radio.preferences.PreferencesHolder;

import audio.EqualizerEffects;

/**
 * Lifecycle runs through BaseFragment hooks: getLayoutResId supplies the layout, onFragmentReady
 * builds the controller and views, saveState and restoreState carry the stream handle, and
 * onViewDestroyed releases the controller.
 */
public class EQSettingsFragment extends BaseFragment {
    @BindView(R.id.spEQPresets)
    Spinner spEQPresets;
    @BindView(R.id.eqTuneView)
    EQTuneView eqTuneView;
    @BindView(R.id.sbPreamp)
    SeekBar sbPreamp;
    @BindView(R.id.sbBandwidth)
    SeekBar sbBandwidth;
    @BindView(R.id.sbLowShelf)
    SeekBar sbLowShelf;
    @BindView(R.id.sbHighShelf)
    SeekBar sbHighShelf;
    @BindView(R.id.cbCompressor)
    SwitchCompat cbCompressor;
    @BindView(R.id.cbEqualizer)
    SwitchCompat cbEqualizer;
    @BindView(R.id.seekVolumeView)
    ValueSeekView seekVolumeView;
    @BindView(R.id.seekBalanceView)
    ValueSeekView seekBalanceView;
    @BindView(R.id.tvBalance)
    TextView tvBalance;
    @BindView(R.id.btnVolUp)
    ImageButton btnVolUp;
    @BindView(R.id.btnVolDown)
    ImageButton btnVolDown;
    @BindView(R.id.btnBalanceLeft)
    ImageButton btnBalanceLeft;
    @BindView(R.id.btnBalanceRight)
    ImageButton btnBalanceRight;
    @BindView(R.id.btnResetBalance)
    ImageButton btnResetBalance;
    @BindView(R.id.btnNextPreset)
    ImageButton btnNextPreset;
    @BindView(R.id.btnPrevPreset)
    ImageButton btnPrevPreset;
    @BindView(R.id.btnSavePreset)
    ImageButton btnSavePreset;

    // Used to save/load settings
    SharedPreferences prefs;
    // Current preset
    EQPreset currentPreset;
    // Flat preset
    EQPreset flatPreset;
    // List of presets
    ArrayList<EQPreset> presets = new ArrayList<>();
    // Adapter for spinner
    PresetAdapter presetAdapter;
    /**
     * Created in onFragmentReady and released in onViewDestroyed, so it lives only as long as the
     * view; most effect changes below go through static EqualizerController methods instead of
     * this instance.
     */
    private EqualizerController equalizerController;
    // Handle of stream
    private int channelHandle = 0;

    /**
     * The arguments bundle is empty; the screen takes all of its state from preferences.
     */
    public static Fragment newInstance() {
        Fragment fragment = new EQSettingsFragment();
        Bundle arguments = new Bundle();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_eq_settings;
    }

    /**
     * prefs must be assigned before setupViews, because every control reads its starting value
     * from it; the controller is created with playerStatusListener so stream handles arrive
     * through that listener.
     */
    @Override
    protected void onFragmentReady(Bundle bundle) {
        setTitle(R.string.eq_settings_title);
        prefs = PreferencesHolder.prefs;

        equalizerController = new EqualizerController(requireContext(), playerStatusListener);
        equalizerController.setEnabled(true);

        setupViews();
    }

    @Override
    protected void onViewDestroyed() {
        equalizerController.release();
    }

    /**
     * A handle of 0 is what saveState stores when no stream was seen, and restoring it leaves the
     * tune view with that same 0.
     */
    @Override
    protected void restoreState(Bundle bundle) {
        channelHandle = bundle.getInt("outstate:channelHandle");
        eqTuneView.setHandle(channelHandle);
    }

    @Override
    protected void saveState(Bundle bundle) {
        bundle.putInt("outstate:channelHandle", channelHandle);
    }

    /**
     * The raw position is stored, so after user presets are added or removed the same number may
     * point at a different entry on the next load.
     */
    @OnItemSelected(R.id.spEQPresets)
    public void eqItemSelected(Spinner spinner, int position) {
        prefs.edit().putInt("pref_selected_eq", position).apply();

        // Index 0 is the custom entry: selecting it leaves the current curve as it is and only
        // allows saving it.
        if (position > 0) {
            applyPreset(presets.get(position));
            spinner.setContentDescription(getString(R.string.selected_preset_description, (presets.get(position)).name));
        } else {
            enableSavePreset();
        }
    }

    @OnCheckedChanged(R.id.cbEqualizer)
    public void onEqualizerChecked(CompoundButton cb, boolean checked) {
        prefs.edit().putBoolean("pref_eq_enabled", checked).apply();
        setEqualizerEnabled(checked);
    }

    @OnCheckedChanged(R.id.cbCompressor)
    public void onCompressorChecked(CompoundButton cb, boolean checked) {
        prefs.edit().putBoolean("pref_compressor_enabled", checked).apply();
        setCompressorEnabled(checked);
    }

    /**
     * setProgress(0) on each slider runs that slider's listener, so each zero is both saved to
     * preferences and applied to the effect, with no separate write here.
     */
    @OnClick(R.id.btnResetEQ)
    public void btnResetEQClick() {
        spEQPresets.setSelection(presets.indexOf(flatPreset));
        sbPreamp.setProgress(0);
        sbBandwidth.setProgress(0);
        cbCompressor.setChecked(false);
        sbHighShelf.setProgress(0);
        sbLowShelf.setProgress(0);
    }

    /**
     * Only the custom entry (index 0) or a user preset can be saved; built-in curves are left
     * alone here.
     */
    @OnClick(R.id.btnSavePreset)
    public void btnSavePreset() {
        int pos = spEQPresets.getSelectedItemPosition();

        if (pos == 0 || presets.get(pos).enabled) {

            if (!getBaseActivity().canSavePresets()) {
                Toast.makeText(requireContext(), R.string.preset_save_unavailable, Toast.LENGTH_SHORT).show();
                return;
            }

            // The custom entry is handed to the dialog as a new EQPreset, so naming it never
            // changes the index-0 entry; a user preset is passed as the list object itself so a
            // save updates it in place.
            if (!presets.get(pos).enabled) {
                showSavePresetDialog(new EQPreset(presets.get(pos)));
            } else {
                showSavePresetDialog(presets.get(pos));
            }
        }
    }

    @OnClick(R.id.btnBalanceLeft)
    public void btnBalanceLeftClick() {
        seekBalanceView.changePosition(-1);
    }

    @OnClick(R.id.btnBalanceRight)
    public void btnBalanceRightClick() {
        seekBalanceView.changePosition(+1);
    }

    /**
     * Position 50 is the centre of the balance scale, and 0.0f is the balance value that position
     * maps to in balanceChangeListener.
     */
    @OnClick(R.id.btnResetBalance)
    public void btnResetBalanceClick() {
        seekBalanceView.setPosition(50);
        prefs.edit().putFloat("pref_eq_balance", 0.0f).apply();
    }

    /**
     * Navigation wraps within indices 1 to count-1 and so skips the custom entry: from 1, or from
     * 0, it jumps to the last preset.
     */
    @OnClick(R.id.btnPrevPreset)
    public void onPrevPresetClick() {
        if (spEQPresets.getSelectedItemPosition() <= 1) {
            spEQPresets.setSelection(spEQPresets.getCount() - 1);
        } else {
            spEQPresets.setSelection(spEQPresets.getSelectedItemPosition() - 1);
        }
    }

    @OnClick(R.id.btnNextPreset)
    public void onNextPresetClick() {
        // From the last preset it wraps to 1, not 0, so the custom entry is again skipped.
        if (spEQPresets.getSelectedItemPosition() == spEQPresets.getCount() - 1)
            spEQPresets.setSelection(1);
        else
            spEQPresets.setSelection(spEQPresets.getSelectedItemPosition() + 1);
    }

    /**
     * Volume steps by 5 positions, which balanceChangeListener's counterpart volumeChangeListener
     * turns into 0.05 of gain.
     */
    @OnClick(R.id.btnVolDown)
    public void onBtnVolDownClick() {
        seekVolumeView.changePosition(-5);
    }

    @OnClick(R.id.btnVolUp)
    public void onBtnVolUpClick() {
        seekVolumeView.changePosition(5);
    }

    /**
     * Connects EQTuneView edits to the effect chain: previews only apply the curve, while final
     * changes also persist it and update the spinner entry being edited.
     */
    EQChangeListener tuneListener = new EQChangeListener() {
        @Override
        public void onPresetPreview(EQPreset preset, boolean finished) {
            // Preview curves are applied but not saved, so ending without a final change leaves
            // the stored curve as before.
            EqualizerController.applyPreset(preset);
        }

        @Override
        public void onPresetChanged(EQPreset preset, boolean custom) {
            EqualizerController.applyPreset(preset);
            // The live curve is always stored under "pref_eq_preset_", which
            // loadCurrentPresetIntoView reads on the next start.
            PreferencesHolder.putFloats(prefs, "pref_eq_preset_", preset.bandGains);
            // isAdded guards the spinner and button access, since the callback may arrive after
            // the fragment is detached.
            if (custom && isAdded()) {
                // check spinner
                EQPreset eqPreset = presets.get(spEQPresets.getSelectedItemPosition());
                // A user preset takes the edited gains directly, so the next save writes them out
                // under its name.
                if (eqPreset.enabled) {
                    btnSavePreset.setEnabled(true);
                    (eqPreset).bandGains = preset.bandGains;
                } else {
                    // A built-in or flat curve is never changed: the spinner moves to the custom
                    // entry, without animation, and that entry takes the new gains.
                    spEQPresets.setSelection(0, false);
                    btnSavePreset.setEnabled(true);
                    currentPreset.bandGains = preset.bandGains;
                }
            }
        }
    };

    // Preamp
    SeekBar.OnSeekBarChangeListener sliderPreampChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        // Progress is read back from the bar and divided by 100, so progress 35 becomes 0.35; this
        // also runs for setProgress calls such as the reset button's.
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            float val = seekBar.getProgress() / 100f;
            prefs.edit().putFloat("pref_eq_preamp", val).apply();
            setPreamp(val);
        }
    };

    // Low shelf
    SeekBar.OnSeekBarChangeListener sliderLowShelfChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            float val = seekBar.getProgress() / 100f;
            prefs.edit().putFloat("pref_eq_low_shelf", val).apply();
            setLowShelf(val);
        }
    };

    // High shelf
    SeekBar.OnSeekBarChangeListener sliderHighShelfChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            float val = seekBar.getProgress() / 100f;
            prefs.edit().putFloat("pref_eq_high_shelf", val).apply();
            setHighShelf(val);
        }
    };

    // Bandwidth
    SeekBar.OnSeekBarChangeListener sliderBandwidthChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        // Bandwidth alone is also given to the tune view, so the drawn curve matches the bandwidth
        // being applied.
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            float val = seekBar.getProgress() / 100f;
            eqTuneView.setBandWidth(val);
            prefs.edit().putFloat("pref_eq_bandwidth", val).apply();
            setBandwidth(val);
        }
    };

    /**
     * onSeeking applies volume while dragging; onSeek only saves the final value.
     */
    OnSeekListener volumeChangeListener = new OnSeekListener() {

        @Override
        public void onSeeking(int progress) {
            // The 0.01 floor keeps volume from ever reaching zero: position 0 gives 0.01, position
            // 80 gives 0.8.
            float val = Math.max(0.01f, progress / 100f);
            setVolume(val);
        }

        // The same floor is applied before saving, so the stored value matches what was last
        // applied.
        @Override
        public void onSeek(int progress) {
            float val = Math.max(0.01f, progress / 100f);
            prefs.edit().putFloat("pref_eq_volume", val).apply();
        }

    };

    /**
     * Maps the slider position onto a -1 to +1 balance: 0 gives -1, 50 gives 0, 75 gives 0.5, 100
     * gives +1.
     */
    OnSeekListener balanceChangeListener = new OnSeekListener() {

        @Override
        public void onSeeking(int progress) {
            float val = (progress / 100f) * 2f - 1f;
            setBalance(val);
        }

        @Override
        public void onSeek(int progress) {
            float val = (progress / 100f) * 2f - 1f;
            prefs.edit().putFloat("pref_eq_balance", val).apply();
        }

    };

    // Called when stream info is obtained
    PlayerStatusListener playerStatusListener = new PlayerStatusListener() {
        @Override
        public void onStatus(PlayerStatus status) {
            // A handle of 0 is ignored, so a status without a stream keeps the last known handle.
            if (status.getHandle() != 0) {
                channelHandle = status.getHandle();
                // The handle is always kept in the field, but the view is only updated while
                // attached; restoreState and setupViews pass the kept value on later.
                if (isAdded())
                    eqTuneView.setHandle(status.getHandle());
            }

        }
    };

    /**
     * The same accent colour is applied to the button icons, balance label, and both thumb and
     * track of all four sliders.
     */
    private void applyAccentColors() {
        tintButtons(getResources().getColor(R.color.accent));
        tvBalance.setTextColor(getResources().getColor(R.color.accent));
        sbPreamp.setThumbTintList(ColorStateList.valueOf(getResources().getColor(R.color.accent)));
        sbPreamp.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.accent)));
        sbBandwidth.setThumbTintList(ColorStateList.valueOf(getResources().getColor(R.color.accent)));
        sbBandwidth.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.accent)));
        sbHighShelf.setThumbTintList(ColorStateList.valueOf(getResources().getColor(R.color.accent)));
        sbHighShelf.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.accent)));
        sbLowShelf.setThumbTintList(ColorStateList.valueOf(getResources().getColor(R.color.accent)));
        sbLowShelf.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.accent)));
    }

    // Equalizer
    private void setupViews() {
        initToolbar();
        initBackButton();

        // The equalizer defaults to on and the compressor to off when nothing is stored.
        cbEqualizer.setChecked(prefs.getBoolean("pref_eq_enabled", true));

        cbCompressor.setChecked(prefs.getBoolean("pref_compressor_enabled", false));

        // Stored floats are scaled back by 100 to match the listener's division, so a saved 0.35
        // becomes progress 35. Listeners are attached only after setProgress so restoring a value
        // does not write it back or re-apply it.
        sbPreamp.setProgress(Math.round(prefs.getFloat("pref_eq_preamp", 0.0f) * 100f));
        sbPreamp.setOnSeekBarChangeListener(sliderPreampChangeListener);

        sbLowShelf.setProgress(Math.round(prefs.getFloat("pref_eq_low_shelf", 0.0f) * 100f));
        sbLowShelf.setOnSeekBarChangeListener(sliderLowShelfChangeListener);

        sbHighShelf.setProgress(Math.round(prefs.getFloat("pref_eq_high_shelf", 0.0f) * 100f));
        sbHighShelf.setOnSeekBarChangeListener(sliderHighShelfChangeListener);

        sbBandwidth.setProgress(Math.round(prefs.getFloat("pref_eq_bandwidth", 0.0f) * 100f));
        sbBandwidth.setOnSeekBarChangeListener(sliderBandwidthChangeListener);
        // Read directly from preferences rather than from the bar, since the bandwidth listener is
        // not yet running for the initial value.
        eqTuneView.setBandWidth(prefs.getFloat("pref_eq_bandwidth", 0.0f));

        // Volume defaults to 1.0, so a fresh install starts at position 100.
        seekVolumeView.setPosition(Math.round(prefs.getFloat("pref_eq_volume", 1.0f) * 100f));
        seekVolumeView.setOnSeekListener(volumeChangeListener);
        // Reverses the balance mapping: a stored -1 gives position 0, 0.5 gives position 75.
        seekBalanceView.setPosition(Math.round(prefs.getFloat("pref_eq_balance", 0.0f) * 50.0f + 50.0f));
        seekBalanceView.setOnSeekListener(balanceChangeListener);
        seekBalanceView.setTextValueChanger(new TextValueChanger() {
            @Override
            public String formatValue(int value) {
                // Values are shown relative to the centre: 73 shows "+23", 50 shows "0", 20 shows
                // "-30".
                if (value > 50)
                    return "+" + (value - 50);
                else
                    return String.valueOf(value - 50);
            }
        });

        // Presets must be loaded before the tune view gets its listener and curve, because the
        // spinner adapter and currentPreset it refers to are built here.
        loadPresets();
        eqTuneView.setHandle(channelHandle);
        eqTuneView.setEQChangeListener(tuneListener);

        // Shows the last stored live curve, which may differ from the selected preset if it was
        // edited after selection.
        loadCurrentPresetIntoView();

        applyAccentColors();
    }

    /**
     * Each icon is loaded again from resources before tinting, so each button gets its own tinted
     * drawable.
     */
    private void tintButtons(int tintColor) {
        btnVolDown.setImageDrawable(TintUtils.tint(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_volume_down), tintColor));
        btnVolUp.setImageDrawable(TintUtils.tint(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_volume_up), tintColor));
        btnBalanceLeft.setImageDrawable(TintUtils.tint(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_balance_left), tintColor));
        btnBalanceRight.setImageDrawable(TintUtils.tint(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_balance_right), tintColor));
        btnResetBalance.setImageDrawable(TintUtils.tint(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_balance_reset), tintColor));
        btnPrevPreset.setImageDrawable(TintUtils.tint(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_preset_prev), tintColor));
        btnNextPreset.setImageDrawable(TintUtils.tint(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_preset_next), tintColor));
        btnSavePreset.setImageDrawable(TintUtils.tint(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_preset_save), tintColor));
    }

    /**
     * Rebuilds the full list each time it runs; flatPreset and currentPreset are new objects
     * afterwards, and the ten values in each array are per-band gains.
     */
    private void loadPresets() {
        // Load all presets
        flatPreset = new EQPreset(getResources().getString(R.string.eq_preset_flat), new float[]{
                0.0f,
                0.0f,
                0.0f,
                0.0f,
                0.0f,
                0.0f,
                0.0f,
                0.0f,
                0.0f,
                0.0f
        });

        currentPreset = new EQPreset(getResources().getString(R.string.eq_preset_custom), new float[]{
                0.0f,
                0.0f,
                0.0f,
                0.0f,
                0.0f,
                0.0f,
                0.0f,
                0.0f,
                0.0f,
                0.0f
        });

        // Clearing first lets this run again without duplicating entries.
        presets.clear();
        // The custom entry must stay at index 0: selection, navigation and save logic all treat
        // index 0 specially.
        presets.add(currentPreset);
        // User presets go straight after the custom entry and before flat, which is the block
        // lastUserPresetIndex scans.
        loadUserPresets();
        // Flat is the first entry that is not a user preset, so it ends the user block.
        presets.add(flatPreset);
        presets.add(new EQPreset(getResources().getString(R.string.eq_preset_bright_bass), new float[]{
                0.36f,
                0.36f,
                0.22f,
                0.02f,
                0.16f,
                0.10f,
                0.26f,
                0.34f,
                0.32f,
                0.14f
        }));
        presets.add(new EQPreset(getResources().getString(R.string.eq_preset_bass_boost), new float[]{
                0.48f,
                0.34f,
                0.20f,
                0.12f,
                0.00f,
                0.00f,
                0.00f,
                0.00f,
                0.00f,
                0.00f
        }));
        presets.add(new EQPreset(getResources().getString(R.string.eq_preset_bass_cut), new float[]{
                -0.44f,
                -0.36f,
                -0.24f,
                -0.14f,
                0.00f,
                0.00f,
                0.00f,
                0.00f,
                0.00f,
                0.00f
        }));
        presets.add(new EQPreset(getResources().getString(R.string.eq_preset_mid_scoop), new float[]{
                0.38f,
                0.30f,
                0.16f,
                0.14f,
                -0.16f,
                -0.12f,
                0.00f,
                0.18f,
                0.24f,
                0.28f
        }));
        presets.add(new EQPreset(getResources().getString(R.string.eq_preset_low_presence), new float[]{
                0.26f,
                0.58f,
                0.40f,
                0.02f,
                0.16f,
                0.24f,
                0.40f,
                0.26f,
                0.12f,
                0.00f
        }));
        presets.add(new EQPreset(getResources().getString(R.string.eq_preset_warm), new float[]{
                0.38f,
                0.30f,
                0.12f,
                0.02f,
                0.34f,
                0.18f,
                0.06f,
                -0.20f,
                -0.38f,
                -0.42f
        }));
        presets.add(new EQPreset(getResources().getString(R.string.eq_preset_crisp), new float[]{
                0.26f,
                0.30f,
                0.12f,
                -0.08f,
                -0.26f,
                0.18f,
                0.00f,
                0.08f,
                0.30f,
                0.38f
        }));
        presets.add(new EQPreset(getResources().getString(R.string.eq_preset_deep_scoop), new float[]{
                0.38f,
                0.34f,
                0.06f,
                0.18f,
                -0.18f,
                -0.18f,
                0.12f,
                -0.12f,
                0.16f,
                0.34f
        }));
        presets.add(new EQPreset(getResources().getString(R.string.eq_preset_soft_scoop), new float[]{
                0.32f,
                0.22f,
                0.04f,
                0.16f,
                -0.12f,
                -0.14f,
                0.00f,
                0.10f,
                0.20f,
                0.32f
        }));
        presets.add(new EQPreset(getResources().getString(R.string.eq_preset_wide_scoop), new float[]{
                0.42f,
                0.22f,
                0.00f,
                0.06f,
                -0.12f,
                -0.14f,
                -0.12f,
                0.00f,
                0.20f,
                0.32f
        }));
        presets.add(new EQPreset(getResources().getString(R.string.eq_preset_loud), new float[]{
                0.54f,
                0.46f,
                0.00f,
                0.00f,
                -0.24f,
                0.00f,
                -0.12f,
                -0.50f,
                0.50f,
                0.08f
        }));
        presets.add(new EQPreset(getResources().getString(R.string.eq_preset_mid_focus), new float[]{
                -0.36f,
                -0.18f,
                0.00f,
                0.08f,
                0.34f,
                0.20f,
                0.00f,
                -0.18f,
                0.18f,
                0.08f
        }));
        presets.add(new EQPreset(getResources().getString(R.string.eq_preset_gentle_lift), new float[]{
                0.24f,
                0.12f,
                0.00f,
                0.14f,
                0.22f,
                0.10f,
                0.24f,
                0.30f,
                0.16f,
                0.28f
        }));
        presets.add(new EQPreset(getResources().getString(R.string.eq_preset_mid_boost), new float[]{
                -0.20f,
                -0.12f,
                0.00f,
                0.14f,
                0.30f,
                0.34f,
                0.16f,
                0.00f,
                -0.12f,
                -0.20f
        }));
        presets.add(new EQPreset(getResources().getString(R.string.eq_preset_sub_bass), new float[]{
                0.18f,
                0.60f,
                0.46f,
                0.08f,
                -0.18f,
                -0.12f,
                0.12f,
                0.20f,
                0.24f,
                0.30f
        }));
        presets.add(new EQPreset(getResources().getString(R.string.eq_preset_smile), new float[]{
                0.42f,
                0.36f,
                0.26f,
                0.08f,
                -0.06f,
                -0.18f,
                0.00f,
                0.14f,
                0.30f,
                0.46f
        }));
        presets.add(new EQPreset(getResources().getString(R.string.eq_preset_treble_boost), new float[]{
                0.00f,
                0.00f,
                0.00f,
                0.00f,
                0.00f,
                0.10f,
                0.24f,
                0.36f,
                0.44f,
                0.52f
        }));
        presets.add(new EQPreset(getResources().getString(R.string.eq_preset_treble_cut), new float[]{
                0.00f,
                0.00f,
                0.00f,
                0.00f,
                0.00f,
                -0.10f,
                -0.24f,
                -0.36f,
                -0.44f,
                -0.52f
        }));
        presets.add(new EQPreset(getResources().getString(R.string.eq_preset_upper_mid_boost), new float[]{
                -0.14f,
                -0.26f,
                -0.32f,
                0.06f,
                0.30f,
                0.38f,
                0.24f,
                0.06f,
                -0.04f,
                -0.16f
        }));

        // Create adapter
        presetAdapter = new PresetAdapter(requireContext(), presets);
        // The adapter wraps the same presets list, so later changes to the list only need
        // notifyDataSetChanged.
        spEQPresets.setAdapter(presetAdapter);

        // try to fetch preferences
        int selected = Math.min(prefs.getInt("pref_selected_eq", 0), presets.size() - 1);
        // The stored index is clamped to the list, so with no user presets (21 entries) a stored
        // 30 becomes 20.
        spEQPresets.setSelection(selected);
        // Same rule as eqItemSelected: saving is allowed for the custom entry or a user preset.
        if (selected == 0 || presets.get(selected).enabled)
            enableSavePreset();
        else
            disableSavePreset();
    }

    /**
     * Names come from the keys stored under the "user_presets_" prefix, and each name's gains are
     * read from "user_presets_" plus the name, falling back to EqualizerEffects defaults.
     */
    private void loadUserPresets() {
        Collection<String> presetNames = PreferencesHolder.getKeys(prefs, "user_presets_");
        for (String name : presetNames) {
            // The third argument marks each loaded entry as a user preset, which gives it bold
            // text and allows saving and deleting it.
            presets.add(new EQPreset(name, PreferencesHolder.getFloats(prefs, "user_presets_" + name, EqualizerEffects.EQ_DEFAULT_GAINS, 0.0f), true));
        }
    }

    /**
     * After a delete, the flat curve is selected and applied, and the user preset list is saved
     * again without the removed entry.
     */
    private void deletePreset(EQPreset preset) {
        // A copy of the custom entry is in no list: nothing is deleted and the curve stays.
        if (!presets.remove(preset))
            return;
        // The adapter has to be told before the selection changes, since indices after the removed
        // entry have shifted.
        presetAdapter.notifyDataSetChanged();
        spEQPresets.setSelection(presets.indexOf(flatPreset));
        applyPreset(flatPreset);
        // save
        persistUserPresets();
    }

    /**
     * The stored live curve is wrapped in an unnamed preset, and the tune view gets a separate
     * EQPreset built from it.
     */
    public void loadCurrentPresetIntoView() {
        EQPreset eqPreset = new EQPreset("", PreferencesHolder.getFloats(prefs, "pref_eq_preset_", EqualizerEffects.EQ_DEFAULT_GAINS, 0.0f));
        eqTuneView.setPreset(new EQPreset(eqPreset));
    }

    /**
     * Rewrites the stored gains of each user preset and then the full name list, so the order in
     * the list is the order saved.
     */
    private void persistUserPresets() {
        List<String> user_presets = new ArrayList<>();
        for (EQPreset preset : presets) {
            if (preset.enabled) {
                user_presets.add(preset.name);
                PreferencesHolder.putFloats(prefs, "user_presets_" + preset.name, preset.bandGains);
            }
        }
        // The name list and each preset's gains share the "user_presets_" prefix; loadUserPresets
        // depends on this layout.
        PreferencesHolder.putStringList(prefs, "user_presets_", user_presets);
    }

    /**
     * Marks the preset as a user preset, inserts it after the last user preset when it is not yet
     * in the list, and always saves again.
     */
    private void addUserPreset(String name, EQPreset eqPreset) {
        eqPreset.enabled = true;
        // A name differing only in case keeps the same object; any other name produces a new
        // enabled copy, so an entry already in the list keeps its old name.
        if (!eqPreset.name.equalsIgnoreCase(name)) {
            EQPreset tmpPreset = new EQPreset(eqPreset, true);
            tmpPreset.name = name;
            eqPreset = tmpPreset;
        }
        // If the preset is already listed, only the gains are saved again by persistUserPresets
        // below.
        if (!presets.contains(eqPreset)) {
            eqPreset.name = name;
            // With two user presets at 1 and 2, lastUserPresetIndex returns 2 and the new one goes
            // to 3, pushing flat to 4.
            presets.add(lastUserPresetIndex() + 1, eqPreset);
            presetAdapter.notifyDataSetChanged();
            // Called again after the insert, it now returns the new preset's index, 3 in the
            // example above.
            spEQPresets.setSelection(lastUserPresetIndex());
        }
        persistUserPresets();
    }

    /**
     * Returns the index of the last user preset by finding the first entry from 1 on that is not
     * one; with none, flat at 1 makes it return 0.
     */
    private int lastUserPresetIndex() {
        for (int i = 1; i < presets.size(); i++) {
            if (!presets.get(i).enabled)
                return i - 1;
        }
        return 0;
    }

    /**
     * The view gets a new EQPreset built from the entry, not the list entry itself, and the save
     * button follows whether the entry is a user preset.
     */
    public void applyPreset(EQPreset preset) {
        eqTuneView.setPreset(new EQPreset(preset));
        if (preset.enabled)
            enableSavePreset();
        else
            disableSavePreset();
    }

    /**
     * Lowered alpha gives a visible disabled state beside setEnabled.
     */
    private void disableSavePreset() {
        btnSavePreset.setEnabled(false);
        btnSavePreset.setAlpha(0.5f);
    }

    private void enableSavePreset() {
        btnSavePreset.setEnabled(true);
        btnSavePreset.setAlpha(1.0f);
    }

    /**
     * Each of the six effect setters forwards to EqualizerController with its own fixed negative
     * id, and no two share an id.
     */
    public void setPreamp(float value) {
        EqualizerController.setEffect(-1, value);
    }

    public void setLowShelf(float value) {
        EqualizerController.setEffect(-5, value);
    }

    public void setHighShelf(float value) {
        EqualizerController.setEffect(-6, value);
    }

    public void setBandwidth(float value) {
        EqualizerController.setEffect(-2, value);
    }

    public void setVolume(float value) {
        EqualizerController.setEffect(-3, value);
    }

    public void setBalance(float value) {
        EqualizerController.setEffect(-4, value);
    }

    public void setCompressorEnabled(boolean enable) {
        EqualizerController.setCompressor(enable);
    }

    public void setEqualizerEnabled(boolean enable) {
        EqualizerController.setEqualizer(enable);
    }

    /**
     * Save and delete share one dialog; both act on the preset passed in, which for the custom
     * entry is a copy.
     */
    private void showSavePresetDialog(EQPreset eqPreset) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());

        // Set title
        builder.setTitle(R.string.save_preset_title);

        // Inflate layout
        View dialogLayout = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_preset_name, (ViewGroup) getView(), false);

        // Set custom view
        final EditText nameInput = dialogLayout.findViewById(R.id.et_preset_name);
        // A user preset offers its current name so saving without editing updates it in place.
        nameInput.setText(eqPreset.enabled ? eqPreset.name : "New preset");
        builder.setView(dialogLayout);

        // Set positive button
        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String name = nameInput.getText().toString();
                // The name is taken as typed, with no trimming or empty-name check.
                addUserPreset(name, eqPreset);
            }
        });

        // Set negative button
        builder.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // For a copy of the custom entry this does nothing, as the note in deletePreset
                // explains.
                deletePreset(eqPreset);
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Resource id 0 is passed because both row views are inflated here from item_eq_preset.
     */
    private class PresetAdapter extends ArrayAdapter<EQPreset> {

        LayoutInflater inflater = null;

        public PresetAdapter(Context context, List<EQPreset> presets) {
            super(context, 0, presets);
            // The inflater is taken from the adapter's own context, set by the super call above.
            inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * A recycled row is reused when given; name and weight are reset every time because a
         * reused row may show another preset.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = inflater.inflate(R.layout.item_eq_preset, null);
            }

            EQPreset preset = getItem(position);
            ((TextView) v.findViewById(R.id.tv_preset_name)).setText(preset.name);
            // User presets are shown in bold so they stand out from the built-in curves.
            if (preset.enabled)
                ((TextView) v.findViewById(R.id.tv_preset_name)).setTypeface(null, Typeface.BOLD);
            else
                ((TextView) v.findViewById(R.id.tv_preset_name)).setTypeface(null, Typeface.NORMAL);
            return v;
        }

        /**
         * The closed spinner row uses the same layout and bold rule as the drop-down rows.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;

            if (v == null) {
                v = inflater.inflate(R.layout.item_eq_preset, null);
            }

            EQPreset preset = getItem(position);
            ((TextView) v.findViewById(R.id.tv_preset_name)).setText(preset.name);
            if (preset.enabled)
                ((TextView) v.findViewById(R.id.tv_preset_name)).setTypeface(null, Typeface.BOLD);
            else
                ((TextView) v.findViewById(R.id.tv_preset_name)).setTypeface(null, Typeface.NORMAL);
            return v;
        }

    }

}
