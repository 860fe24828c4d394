/*
 * Builds the settings screen from settings_view and keeps its controls in step with the AnimeRadio
 * preferences and the music stream volume. bindUI attaches each listener first and only then loads
 * stored values into the controls, so the loading itself runs the listeners. Selecting the stored
 * player radio button sets the equalizer's visibility, and loadEQ, called from bindEQ, can push
 * stored band gains to the EQUpdateListener. Equalizer sliders work in progress 0..100, mapped to
 * gains from -15 to +15 and stored per band as eq_param_N.
 */
package com.garrorel.animeradio.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garrorel.animeradio.R;
import com.garrorel.animeradio.adapters.EQUpdateListener;

public class SettingsView extends RelativeLayout {
	
	SharedPreferences prefs;
	EQUpdateListener eqUpdateListener;
	AudioManager audioManager;
	/**
	 * Width of the gain span: progress 0 maps to -15 and 100 to +15, so 75 gives 0.75*30-15 = 7.5.
	 */
	private final float eqGainRange = 15f*2f;
	
	/**
	 * The preferences and the audio manager must be set before bindUI, which reads both.
	 */
	public SettingsView(Context context, EQUpdateListener listener) {
		super(context);
		this.eqUpdateListener = listener; 
		
		LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.settings_view,this);		
		setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		measure(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		prefs = context.getSharedPreferences("AnimeRadio", Context.MODE_PRIVATE);
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);		
		bindUI();
	}

	private void bindUI() {
		
		((SeekBar)findViewById(R.id.sbReconnectAttemps)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The count is saved only when the drag ends; the label alone follows each
				// intermediate step.
				prefs.edit().putInt("reconnect_attemps", seekBar.getProgress()).commit();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				((TextView)findViewById(R.id.tvReconnectAttamps)).setText(getContext().getString(R.string.reconnect_attemps) + " " + progress);
			}
		});
		
		((SeekBar)findViewById(R.id.sbReconnectAttemps)).setProgress(prefs.getInt("reconnect_attemps", 5));
		
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		SeekBar sbVolume = (SeekBar)findViewById(R.id.sbVolume);
		// The maximum follows the stream's own maximum, so each progress step is one volume index.
		sbVolume.setMax(maxVolume);
		sbVolume.setProgress(curVolume);
		sbVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Also runs for programmatic changes, since fromUser is ignored; flags 0 changes
				// the volume without showing the system volume panel.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
			}
		});
		
		CheckBox cbStopPlaybackUnplugged = (CheckBox)findViewById(R.id.cbStopPlaybackUnplugged);
		// Stopping on unplug defaults to on; autostart below defaults to off.
		cbStopPlaybackUnplugged.setChecked(prefs.getBoolean("stopIfUnplugged", true));
		cbStopPlaybackUnplugged.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				prefs.edit().putBoolean("stopIfUnplugged", isChecked).commit();
			}
		});
		
		CheckBox cbAutostartLastRadio = (CheckBox)findViewById(R.id.cbAutostartLastRadio);
		cbAutostartLastRadio.setChecked(prefs.getBoolean("autostart", false));
		cbAutostartLastRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				prefs.edit().putBoolean("autostart", isChecked).commit();
			}
		});
		
		
		((RadioButton)findViewById(R.id.rbBASS)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Radio buttons report both unchecking and checking; only the checked side acts,
				// so each switch writes use_ffmpeg once.
				if (isChecked) {
					showEQ();
					prefs.edit().putBoolean("use_ffmpeg", false).commit();
				}
			}
		});
		
		((RadioButton)findViewById(R.id.rbDefaultPlayer)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					hideEQ();
					prefs.edit().putBoolean("use_ffmpeg", true).commit();
				}
			}
		});
		
		// Selected after both radio listeners exist, so selecting it also runs that button's
		// listener and sets the equalizer's visibility; with nothing saved, BASS is chosen.
		if (prefs.getBoolean("use_ffmpeg", false)) {
			((RadioButton)findViewById(R.id.rbDefaultPlayer)).setChecked(true);
		} else {
			((RadioButton)findViewById(R.id.rbBASS)).setChecked(true);
		}
		
		bindEQ();
	}

	protected void hideEQ() {
		findViewById(R.id.llEqualizer).setVisibility(GONE);		
	}

	protected void showEQ() {
		findViewById(R.id.llEqualizer).setVisibility(VISIBLE);
	}

	/**
	 * Re-reads the stream's maximum and current volume into the slider; the resulting progress
	 * change also passes through the slider's listener, which writes the same volume back.
	 */
	public void updateVolume() {
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		SeekBar sbVolume = (SeekBar)findViewById(R.id.sbVolume);
		sbVolume.setMax(maxVolume);
		sbVolume.setProgress(curVolume);
	}

	
	/**
	 * Shared by all ten band sliders; the band is told apart by the slider's tag, not by which
	 * slider fired.
	 */
	SeekBar.OnSeekBarChangeListener eqChangeListener = new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {			
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			
			// Each band slider's tag must hold a decimal string such as "3"; any other tag throws
			// here.
			int line = Integer.parseInt((String)seekBar.getTag());
			float gain = ((float)progress / 100f) * eqGainRange - 15f;
			// Stored on every change, including changes made by loadEQ and resetEQ, whether or not
			// the equalizer is enabled.
			prefs.edit().putFloat("eq_param_" + line, gain).commit();  
			
			// Gains are forwarded only while eq_enabled is on; the preference defaults to true.
			if (prefs.getBoolean("eq_enabled", true)) {
				eqUpdateListener.onChangeEQ(line, gain);				
			}
		}
	};
	
	/**
	 * Listeners are attached before loadEQ, so the loaded positions pass through eqChangeListener
	 * just like user moves.
	 */
	private void bindEQ() {
		((SeekBar)findViewById(R.id.sb32)).setOnSeekBarChangeListener(eqChangeListener);
		((SeekBar)findViewById(R.id.sb64)).setOnSeekBarChangeListener(eqChangeListener);
		((SeekBar)findViewById(R.id.sb125)).setOnSeekBarChangeListener(eqChangeListener);
		((SeekBar)findViewById(R.id.sb250)).setOnSeekBarChangeListener(eqChangeListener);
		((SeekBar)findViewById(R.id.sb500)).setOnSeekBarChangeListener(eqChangeListener);
		((SeekBar)findViewById(R.id.sb1000)).setOnSeekBarChangeListener(eqChangeListener);
		((SeekBar)findViewById(R.id.sb2000)).setOnSeekBarChangeListener(eqChangeListener);
		((SeekBar)findViewById(R.id.sb4000)).setOnSeekBarChangeListener(eqChangeListener);
		((SeekBar)findViewById(R.id.sb8000)).setOnSeekBarChangeListener(eqChangeListener);
		((SeekBar)findViewById(R.id.sb16000)).setOnSeekBarChangeListener(eqChangeListener);
		loadEQ();
		
		findViewById(R.id.btnReset).setOnClickListener(btnResetClickListener);
		
		((CheckBox)findViewById(R.id.cbEqualizer)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.edit().putBoolean("eq_enabled", isChecked).commit();
				eqUpdateListener.onEQEnabled(isChecked);
			}
		});
		((CheckBox)findViewById(R.id.cbEqualizer)).setChecked(prefs.getBoolean("eq_enabled", true));
		
		
	}
	
	/**
	 * Inverse of the listener's mapping, progress = (gain + 15) / 30 * 100, truncated: a stored
	 * 7.5 gives 75 and the default 0 gives 50. IDs sb32..sb16000 read keys eq_param_0..9 in that
	 * order.
	 */
	public void loadEQ() {
		((SeekBar)findViewById(R.id.sb32)).setProgress((int) (((prefs.getFloat("eq_param_" + 0, 0f) + 15f) / 30f)*100f));
		((SeekBar)findViewById(R.id.sb64)).setProgress((int) (((prefs.getFloat("eq_param_" + 1, 0f) + 15f) / 30f)*100f));
		((SeekBar)findViewById(R.id.sb125)).setProgress((int) (((prefs.getFloat("eq_param_" + 2, 0f) + 15f) / 30f)*100f));
		((SeekBar)findViewById(R.id.sb250)).setProgress((int) (((prefs.getFloat("eq_param_" + 3, 0f) + 15f) / 30f)*100f));
		((SeekBar)findViewById(R.id.sb500)).setProgress((int) (((prefs.getFloat("eq_param_" + 4, 0f) + 15f) / 30f)*100f));
		((SeekBar)findViewById(R.id.sb1000)).setProgress((int) (((prefs.getFloat("eq_param_" + 5, 0f) + 15f) / 30f)*100f));
		((SeekBar)findViewById(R.id.sb2000)).setProgress((int) (((prefs.getFloat("eq_param_" + 6, 0f) + 15f) / 30f)*100f));
		((SeekBar)findViewById(R.id.sb4000)).setProgress((int) (((prefs.getFloat("eq_param_" + 7, 0f) + 15f) / 30f)*100f));
		((SeekBar)findViewById(R.id.sb8000)).setProgress((int) (((prefs.getFloat("eq_param_" + 8, 0f) + 15f) / 30f)*100f));
		((SeekBar)findViewById(R.id.sb16000)).setProgress((int) (((prefs.getFloat("eq_param_" + 9, 0f) + 15f) / 30f)*100f));
	}	
		
	OnClickListener btnResetClickListener = new OnClickListener() {		
		@Override
		public void onClick(View v) {
			resetEQ();			
		}
	};
	
	/**
	 * Progress 50 maps to gain 50/100*30-15 = 0 for every band; each slider that moves passes
	 * through eqChangeListener, which stores and forwards the flat gain.
	 */
	private void resetEQ() {
		((SeekBar)findViewById(R.id.sb32)).setProgress(50);
		((SeekBar)findViewById(R.id.sb64)).setProgress(50);
		((SeekBar)findViewById(R.id.sb125)).setProgress(50);
		((SeekBar)findViewById(R.id.sb250)).setProgress(50);
		((SeekBar)findViewById(R.id.sb500)).setProgress(50);
		((SeekBar)findViewById(R.id.sb1000)).setProgress(50);
		((SeekBar)findViewById(R.id.sb2000)).setProgress(50);
		((SeekBar)findViewById(R.id.sb4000)).setProgress(50);
		((SeekBar)findViewById(R.id.sb8000)).setProgress(50);
		((SeekBar)findViewById(R.id.sb16000)).setProgress(50);
	}
}
