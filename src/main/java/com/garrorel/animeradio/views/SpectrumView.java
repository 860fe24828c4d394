package com.garrorel.animeradio.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garrorel.animeradio.R;
import com.un4seen.bass.BASS;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import radio.callbacks.EmptyFFTCallback;
import radio.functions.Callback;
import radio.listeners.OnSeekChangeListener;

/**
 * View yang membaca data FFT dari BASS dan menggambar grafik spektrum audio berbentuk bar/rectangle.
 */
final public class SpectrumView extends View {
  public static final int ZERO = 0;

  // Jumlah bar yang digambar
  public final int barCount = 60;

  // Info terkait dengan sampel audio
  public int handle; // Handle channel BASS
  public final ByteBuffer fftBuffer;
  public final float[] fftData;

  // Paint yang berbeda untuk menggambar elemen yang berbeda
  public final Paint shadowPaint;
  public final Paint textPaint;
  public final Paint barPaint;
  public final Paint peakPaint;

  public final int[] peaks = new int[barCount]; // Nilai peak terakhir tiap bar
  public final float[] peakFallTimes = new float[barCount]; // Akumulasi waktu jatuhnya peak tiap bar

  // Terkait dengan animasi bar
  public int animBar = -1;
  public long animTime;
  public int animDir = 1; // Arah animasi, awalnya "Maju"
  public Callback onFFTData = new EmptyFFTCallback(); // Callback data FFT
  public int barsColor; // Warna default bar
  public int peaksColor; // Warna yang ditampilkan pada peaks
  public long lastFrameTime; // Waktu terakhir dari render bar sebelumnya
  public boolean seeking;
  public OnSeekChangeListener onSeek; // told of drags, which set the volume
  public float seekFraction;
  public int barAlpha; // Alpha bar
  public int width;
  public int height;

  /**
   * Konstruktor default, menginisialisasi (objek) Paints.
   *
   * @param context Context
   * @param attrs Atribut
   */
  public SpectrumView(Context context, AttributeSet attrs) {
    super(context, attrs);

    // 16384 bytes hold the 4096 floats that BASS_DATA_FFT8192 returns (4096 × 4 bytes); the float
    // view made below inherits this little-endian order.
    fftBuffer = ByteBuffer.allocateDirect(16384);
    fftBuffer.order(ByteOrder.LITTLE_ENDIAN);

    fftData = new float[4096];

    barsColor = getResources().getColor(R.color.colorAccent);
    peaksColor = getResources().getColor(R.color.colorAccent);

    textPaint = new Paint();
    textPaint.setColor(0xffffffff);
    textPaint.setTextSize(30f);

    barPaint = new Paint();
    barPaint.setColor(barsColor);
    barAlpha = 150;

    shadowPaint = new Paint();
    shadowPaint.setColor(Color.BLACK);
    shadowPaint.setAlpha(150);

    peakPaint = new Paint();
    peakPaint.setColor(peaksColor);
    peakPaint.setAlpha(200);

    // Minta view digambar ulang
    postInvalidate();
  }

  /*
   * BAGIAN KEDUA: GUI/GETTER + SETTER
   */

  public int getAnimDir() {
    return animDir;
  }

  public void setAnimDir(int animDir) {
    this.animDir = animDir;
  }

  public long getAnimTime() {
    return animTime;
  }

  public void setAnimTime(long animTime) {
    this.animTime = animTime;
  }

  public Callback getOnFFTData() {
    return onFFTData;
  }

  public void setOnFFTData(Callback onFFTData) {
    this.onFFTData = onFFTData;
  }

  /*
   * BAGIAN PERTAMA: METODE UNTUK GUI/INPUT/LISTENER
   */

  /**
   * Menggambar spektrum audio
   *
   * @param canvas Canvas
   */
  @Override public void onDraw(Canvas canvas) {
    // Dapatkan data untuk menggambar spektrum audio yang sedang diputar
    int ret = BASS.BASS_ChannelGetData(handle, fftBuffer, BASS.BASS_DATA_FFT8192);
    if (ret != -1) {
      // asFloatBuffer starts at position 0 and fills all 4096 bins, so every frame overwrites the
      // whole array.
      fftBuffer.asFloatBuffer().get(fftData);
    } else {
      // Tidak ada data
      Arrays.fill(fftData, 0);
    }

    int seekDrawBar = ZERO;
    // The last bar reached in seek mode, e.g. seekFraction 0.5 gives round(29.5) = 30.
    if (seeking) seekDrawBar = Math.round(seekFraction * (barCount - 1));
    // Integer step, e.g. width 1080 gives 18 px per bar; each bar is drawn 0.8 of that (14.4 px)
    // wide, leaving a gap.
    int barStep = (int) (width / barCount);
    long delta = System.currentTimeMillis() - lastFrameTime;

    // Interaktivitas dengan bar yang di seek/diseleksi
    if (animBar != -1) {
      animTime += delta;
      // Advance the highlighted bar one step after more than 25 ms, bouncing between the ends.
      if (animTime > 25) {
        animTime = 0;
        animBar += animDir;
        if (animBar >= barCount) {
          animBar = barCount - 1;
          animDir = -1;
        }
        if (animBar < 0) {
          animBar = ZERO;
          animDir = 1;
        }
      }
    }

    /*
     * Compute FFT data to make a graph, using logarithmic scaling
     */
    for(int i = 0; i < barCount; i++) {
      // Bar i maps to frequency f = 2^(9/59 * i + 5), from 32 Hz (i = 0) to 16384 Hz (i = 59); bin
      // = f * 8192 / 44100, e.g. 5 for i = 0 and 3043 for i = 59.
      int startI = (int) ((float) ((int) Math.pow(2.0, 9f / (barCount - 1) * i + 5f) * 8192) / 44100f);
      // f / 64, from 0 at the low end up to 256 for the last bar, whose window 3043 ± 128 stays
      // inside the 4096 bins.
      int bandsPerBar = (int) Math.pow(2.0, 9f / (barCount - 1) * i + 5f) / 64;

      float peakLevel;
      // Only wider bands (f of at least 192 Hz) take the maximum over a window; narrow ones read a
      // single bin.
      if(bandsPerBar > 2) {
        peakLevel = ZERO;
        for(int j = -bandsPerBar/2; j <= bandsPerBar/2; j++) {
          float peak = fftData[startI + j];
          if(peakLevel < peak) peakLevel = peak;
        }
      } else peakLevel = fftData[startI];

      // sqrt compresses the dynamic range; with the ×3 gain a bin of about 0.44 already reaches
      // full height.
      double level = Math.sqrt(peakLevel) * 3;

      int value = (int) (level * (height/2));
      if(value > height) value = height;
      barPaint.setAlpha(barAlpha);

      // If something have to be animated
      if (animBar != -1) {
          if (i == animBar) {
            value = height / 2;
            barPaint.setAlpha(barAlpha);
          } else {
            // Alpha follows the held peak, e.g. a peak at half height with barAlpha 150 gives 75.
            barPaint.setAlpha((int) ((float) peaks[i] / height * (float)barAlpha));
            value = peaks[i];
          }
      }

      // Drawing the seeked bar
      if (seeking) {
        if (i <= seekDrawBar)
          value = (int) ((float)i / barCount * height);
        else
          value = 0;
      }

      int startX =  i * barStep;
      // Despite the name this is the bottom y; bars grow upward from it.
      int stopX = height;

      // Gambar lingkup `Bar` (dengan Rect/Rectangle)
      canvas.drawRect(startX, stopX - value, startX + (float) (barStep * 0.8f), stopX, barPaint);

      // Gambar sorotan dengan warna peak kalau bar nya nyaris/hampir mencapai nilai penuh
      if(value >= 0.9f * height) {
        // The highlight runs from the bar top down to the line 5% below the top edge.
        canvas.drawRect(startX, stopX - value, startX + (float) (barStep * 0.8f),
            0.05f * height, peakPaint);
      }

      // Gambar titik/"peaks" dari tiap bar
      int peak = peaks[i];
      if(value > peak) {
        peaks[i] = value;
        // A new maximum restarts the fall so the cap holds before dropping.
        peakFallTimes[i] = 0;
      } else {
        if(peak >= 0.95f * height) {
          canvas.drawRect(startX, stopX - peak, startX + (float) (barStep * 0.8f),
              stopX - peak + 0.01f * height, peakPaint);
        } else {
          canvas.drawRect(startX, stopX - peak, startX + (float) (barStep * 0.8f),
              stopX - peak + 0.01f * height, barPaint);
        }
      }
      // Fall speed grows each frame (elapsed ms / 100), so caps accelerate; this must read
      // lastFrameTime before it is updated below.
      peakFallTimes[i] = peakFallTimes[i] + (System.currentTimeMillis() - lastFrameTime) / 100f;
      // Caps never sink below 1% of the height, keeping them visible.
      peaks[i] = (int) Math.max(peaks[i] - peakFallTimes[i], 0.01f * height);
    }

    lastFrameTime = System.currentTimeMillis();
    // Requesting the next frame here keeps the spectrum redrawing continuously.
    postInvalidate();
  }

  /** Empties the spectrum: no channel, no bars, no peaks. */
  public void clear() {
    handle = 0;
    animBar = -1;
    Arrays.fill(peaks, 0);
    Arrays.fill(peakFallTimes, 0);
    postInvalidate();
  }

  public void setOnSeekChangeListener(OnSeekChangeListener onSeek) {
    this.onSeek = onSeek;
  }

  public void setBuffering(int value) {
    // Tidak melakukan apa-apa
  }

  /**
   * Setter kostum, untuk menyetel handle dari audio yang sedang di play pada stream
   *
   * @param handle Handle channel BASS
   */
  public void setHandle(int handle) {
    // Returning early keeps a running bar animation when the same handle is set again.
    if (this.handle == handle) return; // Handle tidak berubah
    this.handle = handle;
    animBar = -1; // Hentikan animasi bar
    postInvalidate();
  }

  /*
   * BAGIAN KETIGA: SETTER + GETTER
   */

  /**
   * Kalau `View` diatur ulang ukurannya
   *
   * @param w Lebar/Width
   * @param h Tinggi/Height
   * @param oldW Lebar lama
   * @param oldH Tinggi lama
   */
  @Override public void onSizeChanged(int w, int h, int oldW, int oldH) {
    super.onSizeChanged(w, h, oldW, oldH);
    this.width = w;
    this.height = h;
  }

  /**
   * Kalau user menyentuh layar/screen
   *
   * @param event MotionEvent
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Without a listener the touch is not consumed.
    if (onSeek == null) return false;
    // The volume is the touch's share of the width; while dragging, bars rising to it show it.
    seekFraction = Math.max(0, Math.min(1, event.getX() / width));
    if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
      seeking = false;
      onSeek.onVolumeChanged(this, seekFraction);
    } else {
      if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
      seeking = true;
      onSeek.onVolumeChanging(this, seekFraction);
    }
    postInvalidate();
    return true;
  }

  public void setBarsColor(int barsColor) {
    this.barsColor = barsColor;
    barPaint.setColor(barsColor);
    // Kalau KUSTOM warna, atur alphanya ke nilai 220
    barAlpha = 220;
  }

  public void setPeaksColor(int peaksColor) {
    this.peaksColor = peaksColor;
    peakPaint.setColor(peaksColor);
    // Custom peaks are fully opaque, replacing the default 200.
    peakPaint.setAlpha(0xff);
  }
}
