/*
 * Lets the user choose a sleep-timer length in minutes with a seek bar or preset buttons, then
 * starts or cancels the shared SleepTimer. The bar's progress holds the chosen value, and the
 * label, saved state, Set button and toast all read it through getMinutes. Set starts the timer
 * with the minutes converted to milliseconds, saves that value as turnoff_time and remembers the
 * minutes as prefs_last_timer, which sets the bar next time. Cancel stops the timer and writes 0
 * to turnoff_time. Both buttons then dismiss the dialog.
 */
package com.garrorel.animeradio.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.garrorel.animeradio.R;

import radio.playback.SleepTimer;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import radio.preferences.PreferencesHolder;

public class SleepTimeDialog extends DialogFragment implements SeekBar.OnSeekBarChangeListener {

    @BindView(R.id.sbTime) SeekBar sbTime;
    @BindView(R.id.tvTimeValue) TextView tvTimeValue;

    private void resetTimer() {
        SleepTimer.INSTANCE.cancel();
        PreferencesHolder.prefs.edit().putLong("turnoff_time", 0).apply();
        Toast.makeText(getContext(), R.string.timer_cancelled, Toast.LENGTH_SHORT).show();
    }

    // Seek bar progress starts at 0 for one minute
    private int getMinutes() {
        // For example, progress 9 gives 10 minutes.
        return 1 + sbTime.getProgress();
    }

    public static SleepTimeDialog newInstance() {
        SleepTimeDialog dialog = new SleepTimeDialog();
        Bundle bundle = new Bundle();
        dialog.setArguments(bundle);
        return dialog;
    }

    private void startTimer(int time) {
        // Here time is in milliseconds, while the toast text takes its minutes from the bar
        // through getMinutes.
        SleepTimer.INSTANCE.start(getContext(), (long) time);
        PreferencesHolder.prefs.edit().putLong("turnoff_time", (long) time).apply();
        Toast.makeText(getContext(), getString(R.string.timer_set_prefix) + " " + getMinutes() + " " + getString(R.string.minutes), Toast.LENGTH_SHORT).show();
    }

    private void updateTimeLabel() {
        tvTimeValue.setText(getMinutes() + " " + getString(R.string.minutes));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.sleep_time_dialog, container, false);
        ButterKnife.bind(this, layout);

        sbTime.setOnSeekBarChangeListener(this);
        // Saved state from recreation comes before the last used value. The default of 10 minutes
        // becomes progress 9.
        if (savedInstanceState != null)
            sbTime.setProgress(savedInstanceState.getInt("outstate:time", 10) - 1);
        else
            sbTime.setProgress(PreferencesHolder.prefs.getInt("prefs_last_timer", 10) - 1);

        // The label is set explicitly, because the listener only runs if the progress actually
        // changed.
        updateTimeLabel();
        return layout;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("outstate:time", getMinutes());
    }

    @OnClick(R.id.btnCancel)
    public void btnCancelClick() {
        resetTimer();
        // Any exception from dismiss is ignored, so the timer is already cancelled even when the
        // dialog cannot close.
        try {
            dismiss();
        } catch (Exception ignored) { }
    }

    @OnClick(R.id.btnSet)
    public void btnSetClick() {
        if (getMinutes() > 0) {
            // For example, 10 minutes becomes 10 * 60 * 1000 = 600000 ms.
            startTimer(getMinutes() * 60 * 1000);
            PreferencesHolder.prefs.edit().putInt("prefs_last_timer", getMinutes()).apply();
        }
        try {
            dismiss();
        } catch (Exception ignored) { }
    }

    @OnClick({R.id.btnTime1, R.id.btnTime2, R.id.btnTime3, R.id.btnTime4, R.id.btnTime5, R.id.btnTime6})
    public void btnTimeClick(Button sender) {
        // Each preset button's tag holds its minute count as a string. Setting progress to n - 1
        // fires onProgressChanged, which updates the label.
        int n = Integer.valueOf((String) sender.getTag());
        sbTime.setProgress(n - 1);
    }

    // Show the dialog without a title bar
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        updateTimeLabel();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
