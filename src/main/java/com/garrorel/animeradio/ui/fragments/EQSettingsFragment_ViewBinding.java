/*
 * Wires an EQSettingsFragment to its inflated layout. Each required view is found under source and
 * stored in a fragment field; the preset spinner reports selections to eqItemSelected, the two
 * switches report checked changes, and nine buttons call their click handlers. Views that carry
 * listeners are kept here as well, because btnResetEQ has no fragment field. unbind clears the
 * fragment fields, removes every listener and leaves the binding unusable; it may be called once.
 */
package com.garrorel.animeradio.ui.fragments;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garrorel.animeradio.R;
import com.garrorel.animeradio.views.EQTuneView;
import com.garrorel.animeradio.views.ValueSeekView;

/**
 * Binds the views of EQSettingsFragment and routes their clicks, switch changes and preset
 * selection to its handlers. The views with listeners are kept so unbind can detach them.
 */
public class EQSettingsFragment_ViewBinding implements Unbinder {
    /**
     * Set by the constructor and nulled by unbind, which uses the null as its already-cleared
     * marker.
     */
    private EQSettingsFragment target;

    /**
     * There are twelve listener-carrying views: the spinner, the two switches and nine buttons.
     * Each is kept as a plain View and cast back to its listener type in unbind.
     */
    private View spEQPresetsView;
    private View cbEqualizerView;
    private View cbCompressorView;
    private View btnResetEQView;
    private View btnSavePresetView;
    private View btnBalanceLeftView;
    private View btnBalanceRightView;
    private View btnResetBalanceView;
    private View btnPrevPresetView;
    private View btnNextPresetView;
    private View btnVolDownView;
    private View btnVolUpView;

    /**
     * Any id missing under source, or bound to the wrong widget type, throws IllegalStateException
     * here, named after the field or method in the description. A changed layout id or widget type
     * must therefore be matched in the fragment.
     */
    public EQSettingsFragment_ViewBinding(final EQSettingsFragment target, View source) {
        this.target = target;

        View view;
        // Views with no listener are found and cast in one step; tvBalance must be a TextView and
        // the two seek views must be ValueSeekView.
        target.eqTuneView = Utils.findRequiredViewAsType(source, R.id.eqTuneView, "field 'eqTuneView'", EQTuneView.class);
        target.sbPreamp = Utils.findRequiredViewAsType(source, R.id.sbPreamp, "field 'sbPreamp'", SeekBar.class);
        target.sbBandwidth = Utils.findRequiredViewAsType(source, R.id.sbBandwidth, "field 'sbBandwidth'", SeekBar.class);
        target.sbLowShelf = Utils.findRequiredViewAsType(source, R.id.sbLowShelf, "field 'sbLowShelf'", SeekBar.class);
        target.sbHighShelf = Utils.findRequiredViewAsType(source, R.id.sbHighShelf, "field 'sbHighShelf'", SeekBar.class);
        target.seekVolumeView = Utils.findRequiredViewAsType(source, R.id.seekVolumeView, "field 'seekVolumeView'", ValueSeekView.class);
        target.seekBalanceView = Utils.findRequiredViewAsType(source, R.id.seekBalanceView, "field 'seekBalanceView'", ValueSeekView.class);
        target.tvBalance = Utils.findRequiredViewAsType(source, R.id.tvBalance, "field 'tvBalance'", TextView.class);
        // The spinner is cast twice: to Spinner for the field and to AdapterView for the listener.
        view = Utils.findRequiredView(source, R.id.spEQPresets, "field 'spEQPresets' and method 'eqItemSelected'");
        target.spEQPresets = Utils.castView(view, R.id.spEQPresets, "field 'spEQPresets'", Spinner.class);
        spEQPresetsView = view;
        ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // castParam checks that parent is a Spinner before eqItemSelected sees it, and
                // throws IllegalStateException otherwise. Only position is passed on; the row view
                // and id are dropped. A Spinner also reports its initial selection once it is laid
                // out, so eqItemSelected runs without a user choice too.
                target.eqItemSelected(Utils.castParam(parent, "onItemSelected", 0, "eqItemSelected", 0, Spinner.class), position);
            }

            // When the selection becomes empty, the fragment gets no call.
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Checked changes are not debounced, unlike clicks. They fire on any change of state,
        // including setChecked from the fragment's own code, so setting the switch in code also
        // calls onEqualizerChecked.
        view = Utils.findRequiredView(source, R.id.cbEqualizer, "field 'cbEqualizer' and method 'onEqualizerChecked'");
        target.cbEqualizer = Utils.castView(view, R.id.cbEqualizer, "field 'cbEqualizer'", SwitchCompat.class);
        cbEqualizerView = view;
        ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                target.onEqualizerChecked(button, checked);
            }
        });
        // As with the equalizer switch, any real change of cbCompressor's state, by the user or in
        // code, reaches onCompressorChecked.
        view = Utils.findRequiredView(source, R.id.cbCompressor, "field 'cbCompressor' and method 'onCompressorChecked'");
        target.cbCompressor = Utils.castView(view, R.id.cbCompressor, "field 'cbCompressor'", SwitchCompat.class);
        cbCompressorView = view;
        ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                target.onCompressorChecked(button, checked);
            }
        });
        // btnResetEQ has no fragment field; only this binding holds it, and its handler takes no
        // arguments.
        view = Utils.findRequiredView(source, R.id.btnResetEQ, "method 'btnResetEQClick'");
        btnResetEQView = view;
        // Each click listener here drops a repeat click that arrives before the posted re-enable
        // of the previous accepted click has run, so a quick double tap triggers one reset.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.btnResetEQClick();
            }
        });
        // The handler shares the field's name, btnSavePreset; a method and a field may share a
        // name in Java, so they do not clash.
        view = Utils.findRequiredView(source, R.id.btnSavePreset, "field 'btnSavePreset' and method 'btnSavePreset'");
        target.btnSavePreset = Utils.castView(view, R.id.btnSavePreset, "field 'btnSavePreset'", ImageButton.class);
        btnSavePresetView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.btnSavePreset();
            }
        });
        view = Utils.findRequiredView(source, R.id.btnBalanceLeft, "field 'btnBalanceLeft' and method 'btnBalanceLeftClick'");
        target.btnBalanceLeft = Utils.castView(view, R.id.btnBalanceLeft, "field 'btnBalanceLeft'", ImageButton.class);
        btnBalanceLeftView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.btnBalanceLeftClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.btnBalanceRight, "field 'btnBalanceRight' and method 'btnBalanceRightClick'");
        target.btnBalanceRight = Utils.castView(view, R.id.btnBalanceRight, "field 'btnBalanceRight'", ImageButton.class);
        btnBalanceRightView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.btnBalanceRightClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.btnResetBalance, "field 'btnResetBalance' and method 'btnResetBalanceClick'");
        target.btnResetBalance = Utils.castView(view, R.id.btnResetBalance, "field 'btnResetBalance'", ImageButton.class);
        btnResetBalanceView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.btnResetBalanceClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.btnPrevPreset, "field 'btnPrevPreset' and method 'onPrevPresetClick'");
        target.btnPrevPreset = Utils.castView(view, R.id.btnPrevPreset, "field 'btnPrevPreset'", ImageButton.class);
        btnPrevPresetView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onPrevPresetClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.btnNextPreset, "field 'btnNextPreset' and method 'onNextPresetClick'");
        target.btnNextPreset = Utils.castView(view, R.id.btnNextPreset, "field 'btnNextPreset'", ImageButton.class);
        btnNextPresetView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onNextPresetClick();
            }
        });
        // The volume buttons are wired like the others: one debounced click gives one handler
        // call, and a held button gives no repeats.
        view = Utils.findRequiredView(source, R.id.btnVolDown, "field 'btnVolDown' and method 'onBtnVolDownClick'");
        target.btnVolDown = Utils.castView(view, R.id.btnVolDown, "field 'btnVolDown'", ImageButton.class);
        btnVolDownView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onBtnVolDownClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.btnVolUp, "field 'btnVolUp' and method 'onBtnVolUpClick'");
        target.btnVolUp = Utils.castView(view, R.id.btnVolUp, "field 'btnVolUp'", ImageButton.class);
        btnVolUpView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onBtnVolUpClick();
            }
        });
    }

    /**
     * Clears in this order: the marker first, then the fragment's fields, then the listeners.
     * Because of this order, a second call throws before touching anything.
     */
    @Override
    public void unbind() {
        EQSettingsFragment target = this.target;
        // A second unbind fails here instead of calling setOnClickListener on views that were
        // already set to null below.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // From here on, fragment code that reads these fields sees null, so handlers that run
        // later must not rely on them.
        target.spEQPresets = null;
        target.eqTuneView = null;
        target.sbPreamp = null;
        target.sbBandwidth = null;
        target.sbLowShelf = null;
        target.sbHighShelf = null;
        target.cbCompressor = null;
        target.cbEqualizer = null;
        target.seekVolumeView = null;
        target.seekBalanceView = null;
        target.tvBalance = null;
        target.btnVolUp = null;
        target.btnVolDown = null;
        target.btnBalanceLeft = null;
        target.btnBalanceRight = null;
        target.btnResetBalance = null;
        target.btnNextPreset = null;
        target.btnPrevPreset = null;
        target.btnSavePreset = null;

        ((AdapterView<?>) spEQPresetsView).setOnItemSelectedListener(null);
        spEQPresetsView = null;
        ((CompoundButton) cbEqualizerView).setOnCheckedChangeListener(null);
        cbEqualizerView = null;
        ((CompoundButton) cbCompressorView).setOnCheckedChangeListener(null);
        cbCompressorView = null;
        // Each button's click listener is removed before its reference is dropped, so no click
        // after unbind reaches the fragment.
        btnResetEQView.setOnClickListener(null);
        btnResetEQView = null;
        btnSavePresetView.setOnClickListener(null);
        btnSavePresetView = null;
        btnBalanceLeftView.setOnClickListener(null);
        btnBalanceLeftView = null;
        btnBalanceRightView.setOnClickListener(null);
        btnBalanceRightView = null;
        btnResetBalanceView.setOnClickListener(null);
        btnResetBalanceView = null;
        btnPrevPresetView.setOnClickListener(null);
        btnPrevPresetView = null;
        btnNextPresetView.setOnClickListener(null);
        btnNextPresetView = null;
        btnVolDownView.setOnClickListener(null);
        btnVolDownView = null;
        btnVolUpView.setOnClickListener(null);
        btnVolUpView = null;
    }
}
