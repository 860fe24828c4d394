/*
 * Draws a live 90-bar spectrum of a BASS channel behind ten vertical equalizer sliders and lets
 * the user drag the sliders to change the gains of an EQPreset. onDraw reads FFT data for the
 * channel set by setHandle and draws bars with decaying peak markers. It then eases the sliders
 * toward the preset's gains, labels bands and gains, and posts another invalidate, so drawing
 * repeats continuously. onTouchEvent picks a band on press, maps the finger's height to a level in
 * -1..1 and passes it to updateLevel, which writes it into the preset and can push the preset to
 * EqualizerController.
 */
package com.garrorel.animeradio.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garrorel.animeradio.R;
import com.garrorel.animeradio.service.EqualizerController;
import com.garrorel.basslib.player.config.EQPreset;
import com.un4seen.bass.BASS;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;

import radio.listeners.EQChangeListener;
import radio.utils.BitmapUtils;

public class EQTuneView extends View {
    /**
     * Ten labels, one per slider column in the order of preset.bandGains, drawn along the top.
     */
    public static final String[] BAND_LABELS;

    public int width;
    public int height;
    /**
     * BASS channel handle read in onDraw; while it is 0 the spectrum is drawn flat.
     */
    public int channel;
    /**
     * Between frames this holds the end time of the previous frame. Inside onDraw it briefly holds
     * this frame's elapsed milliseconds for the slider easing. It starts at 0, so the first frame
     * sees an elapsed time equal to the whole clock value.
     */
    public long lastFrameTime;
    public final int bandCount = 10;
    /**
     * Per bar, the pixel height of the falling peak marker, pushed up whenever the bar rises past
     * it.
     */
    public final float[] peaks = new float[90];
    /**
     * Per bar, the pixels the peak drops each frame; grows by elapsed/100 every frame and returns
     * to 0 when the bar lifts the peak.
     */
    public final float[] peakVelocities = new float[90];
    /**
     * Displayed slider positions, in the same -1..1 units as the gains, eased toward
     * preset.bandGains in onDraw.
     */
    public final float[] sliderLevels = new float[90];
    public boolean dragging = false;
    public EQChangeListener listener = null;
    public float touchLevel = 0.0F;
    public float displayLevel = 0.0F;
    public final float barGap;
    public final float handleRadius;
    public final float lineThickness;
    public final float minHandleRadius;
    public final float labelMargin;
    public final float padding;
    /**
     * The handle's half-width is bandWidth * handleRadius but never below minHandleRadius; with
     * the default 0.1 and a 7dp radius that gives 0.7dp, so the 2dp minimum wins.
     */
    public float bandWidth = 0.1F;
    public EQPreset preset;
    public final Rect textBounds;
    /**
     * Index 0..9 of the slider being dragged, chosen on touch-down.
     */
    public int selectedBand;
    public final int accentColor;
    public final int primaryColor;
    public final int fftSize;
    public final ByteBuffer dataBuffer;
    public final float[] spectrumData;
    public final Paint barPaint;
    public final Paint peakPaint;
    public Paint sliderPaint;
    public final Paint handlePaint;
    public final Paint labelPaint;
    public final Paint titlePaint;

    public EQTuneView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.preset = new EQPreset();
        this.textBounds = new Rect();
        this.selectedBand = 0;
        this.barGap = BitmapUtils.dpToPx(1.0F);
        this.handleRadius = BitmapUtils.dpToPx(7.0F);
        this.lineThickness = BitmapUtils.dpToPx(1.0F);
        this.minHandleRadius = BitmapUtils.dpToPx(2.0F);
        BitmapUtils.dpToPx(25.0F);
        this.labelMargin = BitmapUtils.dpToPx(16.0F);
        this.padding = BitmapUtils.dpToPx(30.0F);
        this.accentColor = this.getResources().getColor(R.color.colorAccent);
        this.primaryColor = this.getResources().getColor(R.color.colorPrimary);
        this.fftSize = 4096;
        // 16384 bytes hold 4096 floats, exactly fftSize, so the float view read in onDraw fills
        // spectrumData.
        this.dataBuffer = ByteBuffer.allocateDirect(16384);
        ByteBuffer fftBuffer = this.dataBuffer;
        fftBuffer.order(null);
        this.spectrumData = new float[this.fftSize];
        this.barPaint = new Paint();
        this.barPaint.setColor(this.accentColor);
        this.barPaint.setAlpha(100);
        this.peakPaint = new Paint();
        this.peakPaint.setColor(this.accentColor);
        this.sliderPaint = new Paint();
        this.sliderPaint.setColor(-1);
        this.sliderPaint.setAlpha(80);
        this.sliderPaint.setTextSize(BitmapUtils.dpToPx(12.0F));
        this.sliderPaint.setFlags(1);
        this.sliderPaint = new Paint();
        this.sliderPaint.setColor(1157627903);
        this.sliderPaint.setTextSize(BitmapUtils.dpToPx(12.0F));
        this.sliderPaint.setFlags(1);
        this.handlePaint = new Paint();
        this.handlePaint.setColor(this.accentColor);
        this.handlePaint.setTextSize(BitmapUtils.dpToPx(12.0F));
        this.handlePaint.setFlags(1);
        this.labelPaint = new Paint();
        this.labelPaint.setColor(this.accentColor);
        this.labelPaint.setTextSize(BitmapUtils.dpToPx(10.0F));
        this.labelPaint.setFlags(1);
        this.titlePaint = new Paint();
        this.titlePaint.setColor(this.primaryColor);
        this.titlePaint.setTextSize(BitmapUtils.dpToPx(15.0F));
        this.titlePaint.setFlags(1);
        this.postInvalidate();
    }

    /**
     * Writes the level into the selected band's gain and both touch fields, then may push the
     * whole preset to EqualizerController; onTouchEvent passes moving as true only for moves.
     */
    public final void updateLevel(float level, boolean moving) {
        this.touchLevel = level;
        this.displayLevel = level;
        this.preset.bandGains[this.selectedBand] = level;
        if (!moving || Math.abs(level - level) > 0.01F) {
            EQPreset eqPreset = this.preset;
            EqualizerController.applyPreset(eqPreset);
        }

    }

    public float getSlidersHeight() {
        // Sliders span the view height minus padding at top and bottom, centred on height/2; for
        // example, 600px tall with 60px padding gives 480px.
        return this.height - this.padding * 2.0F;
    }

    public float getSpectrumHeight() {
        // Spectrum bars rise at most half the slider span, measured up from the bottom padding.
        return this.getSlidersHeight() / 2.0F;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        long now = System.currentTimeMillis();
        long elapsed = now - this.lastFrameTime;
        // Kept here for the slider easing further down; the real timestamp is written back at the
        // end of onDraw.
        this.lastFrameTime = elapsed;
        // float FFT data, 8192 samples
        if (this.channel == 0 || BASS.BASS_ChannelIsActive(this.channel) != 1
                || BASS.BASS_ChannelGetData(this.channel, this.dataBuffer, -2147483643) == -1) {
            // No channel, a channel state other than 1, or a failed read sets every bin to zero,
            // so the bars drop and the peaks sink instead of freezing.
            Arrays.fill(this.spectrumData, 0.0F);
        } else {
            FloatBuffer floats = this.dataBuffer.asFloatBuffer();
            floats.get(this.spectrumData);
        }

        if (this.dragging) {
            Math.round(this.touchLevel * (float) 89);
        }

        // 90 bars share the width; each is drawn 0.8 of its step wide, leaving a gap.
        float barStep = this.width / (float) 90;

        float x;
        for (int bar = 0; bar < 90; ++bar) {
            // bar frequencies grow exponentially from 2^5 to 2^14 Hz
            double exponent = 0.101123594F * bar + 5.0F;
            // Maps the bar's frequency to an FFT bin for 8192 points at 44100 Hz: bar 0 is 32 Hz,
            // giving 8192*32/44100 ≈ 5.9, so bin 5, and bar 89 is near 16384 Hz, giving bin 3043.
            int bin = (int) (8192.0F * (float) ((int) Math.pow(2.0, exponent)) / 44100.0F);
            // When spread exceeds 2, the bar takes the largest value in bins bin-spread/2 to
            // bin+spread/2; spread is frequency/64, which passes 2 from 192 Hz, and near 16384 Hz
            // it is about 256, so the window still stays within the 4096 bins read.
            int spread = (int) (Math.pow(2.0, exponent) / (double) 64);
            float magnitude;
            if (spread > 2) {
                int offset = -spread / 2;

                for (magnitude = 0.0F; offset <= spread / 2; ++offset) {
                    float sample = this.spectrumData[bin + offset];
                    if (magnitude < sample) {
                        magnitude = sample;
                    }
                }
            } else {
                magnitude = this.spectrumData[bin];
            }

            // The square root lifts quiet bins: a magnitude of 0.01 gives 0.15 of the spectrum
            // height, and 4/9 or more fills it after the clamp.
            float barHeight = (float) (3.0 * Math.sqrt(magnitude) * (this.getSpectrumHeight() / 2.0F));
            if (barHeight > this.getSpectrumHeight()) {
                barHeight = this.getSpectrumHeight();
            }

            float top;
            if (barHeight >= this.getSpectrumHeight() - this.barGap) {
                x = (float) bar * barStep;
                top = (float) this.height;
                canvas.drawRect(x, top - barHeight - this.padding, (float) bar * barStep + barStep * 0.8F,
                        top - this.padding, this.barPaint);
            } else {
                x = (float) bar * barStep;
                top = (float) this.height;
                canvas.drawRect(x, top - barHeight - this.padding, (float) bar * barStep + barStep * 0.8F,
                        top - this.padding, this.barPaint);
            }

            // A bar above its peak lifts the peak and resets its fall speed, and no marker is
            // drawn that frame; a peak at the top uses peakPaint and lower peaks use the bar
            // colour.
            if (barHeight > this.peaks[bar]) {
                this.peaks[bar] = barHeight;
                this.peakVelocities[bar] = 0.0F;
            } else if (this.peaks[bar] >= this.getSpectrumHeight() - this.barGap) {
                x = (float) bar * barStep;
                top = (float) this.height - this.padding - this.peaks[bar];
                canvas.drawRect(x, top, (float) bar * barStep + barStep * 0.8F, top + this.barGap,
                        this.peakPaint);
            } else {
                x = (float) bar * barStep;
                top = (float) this.height - this.padding - this.peaks[bar];
                canvas.drawRect(x, top, (float) bar * barStep + barStep * 0.8F, top + this.barGap,
                        this.barPaint);
            }

            // peak markers fall faster the longer they hang
            this.peakVelocities[bar] = this.peakVelocities[bar] + (float) elapsed / 100.0F;
            float[] peakArray = this.peaks;
            // The peak never falls below 1% of the spectrum height and is truncated to whole
            // pixels; with 16ms frames its speed grows by 0.16px each frame.
            peakArray[bar] = (float) ((int) Math.max(peakArray[bar] - this.peakVelocities[bar],
                    this.getSpectrumHeight() * 0.01F));
        }

        long frameTime = this.lastFrameTime;
        x = this.height / 2.0F;
        float halfLine = this.lineThickness / 2.0F;
        // Horizontal zero line at mid-height, where a gain of 0 sits.
        canvas.drawRect(0.0F, x - halfLine, this.width + this.labelMargin, x + halfLine, this.sliderPaint);

        int band;
        for (band = 0; band < 10; ++band) {
            float level;
            if (this.dragging && this.selectedBand == band) {
                this.sliderLevels[band] = this.preset.bandGains[band];
            } else {
                // Moves each slider a fraction of the way to its gain, computed as elapsed time
                // capped at 30ms divided by 100: a 16ms frame covers 16% of the remaining gap, and
                // a slow frame at most 30%. The dragged band snaps to its gain instead.
                float step = (float) Math.min(30L, frameTime) / 100.0F;
                float[] levels = this.sliderLevels;
                levels[band] = levels[band] + step * (this.preset.bandGains[band] - this.sliderLevels[band]);
            }

            level = this.sliderLevels[band];
            int columnWidth = this.width / this.bandCount;
            // Column centres use the integer columnWidth: at width 1005, columns are 100px wide,
            // band 3 sits at x 350, and 5px stay unused at the right.
            x = (float) columnWidth / 2.0F + (float) columnWidth * (float) band;
            canvas.drawRect(x - halfLine, this.height / 2.0F - this.getSlidersHeight() / 2.0F, x + halfLine,
                    this.height / 2.0F + this.getSlidersHeight() / 2.0F, this.sliderPaint);
            float handleWidth = Math.max(this.minHandleRadius, this.bandWidth * this.handleRadius);
            // The dragged handle is drawn at displayLevel, with a larger circle in sliderPaint
            // behind it, and the others at their eased level; the bar runs from the centre line to
            // the handle, upward for positive levels.
            if (this.dragging && this.selectedBand == band) {
                canvas.drawRect(x - handleWidth, this.height
                        / 2 - this.getSlidersHeight() / 2.0F * this.displayLevel, handleWidth + x, this.height / 2.0F,
                        this.handlePaint);
                canvas.drawCircle(x, this.height
                        / 2 - this.getSlidersHeight() / 2.0F * this.displayLevel, this.handleRadius * 2.0F,
                        this.sliderPaint);
                canvas.drawCircle(x, this.height
                        / 2 - this.getSlidersHeight() / 2.0F * this.displayLevel, this.handleRadius,
                        this.handlePaint);
            } else {
                canvas.drawRect(x - handleWidth, this.height
                        / 2 - this.getSlidersHeight() / 2.0F * level, handleWidth + x, this.height / 2.0F,
                        this.handlePaint);
                canvas.drawCircle(x, this.height
                        / 2 - this.getSlidersHeight() / 2.0F * level, this.handleRadius, this.handlePaint);
            }
        }

        for (band = 0; band < 10; ++band) {
            String label = BAND_LABELS[band];
            int columnWidth = this.width / this.bandCount;
            this.labelPaint.getTextBounds(label, 0, label.length(), this.textBounds);
            x = (float) columnWidth / 2.0F + (float) columnWidth * (float) band - this.labelPaint.measureText(label) / 2.0F;
            canvas.drawText(label, x, this.textBounds.height() / 2.0F + this.padding / 2.0F, this.labelPaint);
        }

        for (band = 0; band < 10; ++band) {
            // Gains in -1..1 show as ±15 dB with a sign and one decimal, so 0.5 becomes "+7.5";
            // only the first column gets the unit.
            String gainText = String.format("%+.1f", this.preset.bandGains[band] * (float) 15);
            if (band == 0) {
                gainText += "dB";
            }
            int columnWidth = this.width / this.bandCount;
            this.labelPaint.getTextBounds(gainText, 0, gainText.length(), this.textBounds);
            x = (float) columnWidth / 2.0F + (float) columnWidth * (float) band - this.labelPaint.measureText(gainText) / 2.0F;
            canvas.drawText(gainText, x, (float) this.height
                    - this.padding / 2.0F + this.textBounds.height() / 2.0F, this.labelPaint);
        }

        // Stores the timestamp for the next frame's elapsed time; postInvalidate then makes onDraw
        // run again without any external trigger.
        this.lastFrameTime = System.currentTimeMillis();
        this.postInvalidate();
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.width = w;
        this.height = h;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Without a listener the view takes no touches and returns false.
        if (this.listener == null) {
            return false;
        } else {
            if (this.getParent() != null) {
                // Keeps a scrolling parent from taking over the vertical drag.
                this.getParent().requestDisallowInterceptTouchEvent(true);
            }

            int action = event.getAction();
            int touchX = (int) event.getX();
            // Maps the finger's height to a level clamped to -1..1: with height 600 and a 480px
            // slider span, y 180 gives (300-180)/240 = 0.5, and any point beyond the span clamps
            // to ±1.
            float level = Math.max(-1.0F, Math.min(1.0F, (this.height / 2.0F - event.getY())
                    / (this.getSlidersHeight() / 2.0F)));
            // On press, picks the band whose column holds x. A touch right of the last column, in
            // the remainder of the integer division, goes to band 9, and a touch matching no
            // column falls back to band 0. The band then stays fixed for the rest of the drag.
            if (action == 0) {
                this.dragging = true;
                int band = 0;

                while (true) {
                    if (band >= 10) {
                        band = 0;
                        break;
                    }

                    int columnWidth = this.width / this.bandCount;
                    float halfColumn = (float) columnWidth / 2.0F;
                    float center = (float) band * (float) columnWidth + halfColumn;
                    if (((float) touchX >= center - halfColumn && (float) touchX <= halfColumn + center)
                            || (band == 9 && (float) touchX > center + halfColumn)) {
                        break;
                    }

                    ++band;
                }

                this.selectedBand = band;
                this.updateLevel(level, false);
                this.invalidate();
                return true;
            }

            // On up or cancel the final gain is pushed and the listener told.
            if (action == 1 || action == 3) {
                this.updateLevel(level, false);
                // Cleared after the update, so later frames ease this slider again instead of
                // snapping it.
                this.dragging = false;
                this.touchLevel = 0.0F;
                EQChangeListener changeListener = this.listener;
                EQPreset currentPreset = this.preset;
                changeListener.onPresetChanged(currentPreset, true);
                this.invalidate();
                return true;
            }

            // A move updates the band chosen on press, wherever the finger has slid horizontally.
            if (action == 2) {
                this.updateLevel(level, true);
                this.invalidate();
                return true;
            }

            // Any other action only redraws, and the event is still consumed.
            this.invalidate();
        }

        return true;
    }

    public void setBandWidth(float bandWidth) {
        this.bandWidth = bandWidth;
        this.postInvalidate();
    }

    /** Shows the preset's gains, which the sliders ease to, and tells the listener to keep them. */
    public void setPreset(EQPreset preset) {
        this.preset = preset;
        if (this.listener != null) {
            this.listener.onPresetChanged(preset, false);
        }
        this.postInvalidate();
    }

    public void setEQChangeListener(EQChangeListener listener) {
        this.listener = listener;
    }

    public void setHandle(int handle) {
        // Only a new handle causes a redraw; setting 0 flattens the spectrum.
        if (this.channel != handle) {
            this.channel = handle;
            this.postInvalidate();
        }
    }

    static {
        String[] labels = new String[] { "32Hz", "64", "125", "250", "500", "1KHz", "2K", "4K", "8K", "16Khz" };
        BAND_LABELS = labels;
    }

}
