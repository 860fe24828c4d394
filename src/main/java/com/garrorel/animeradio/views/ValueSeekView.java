/*
 * A horizontal seek bar that draws a thin track, a fill up to the current value and a rounded
 * bubble holding the value as text. Drags go through setFraction, which reports onSeeking and
 * moves the drawn value at once, while setPosition clamps an integer, sets only targetValue and
 * lets onDraw ease the fill toward it. onDraw keeps requesting frames until the eased value
 * settles. Each change of position or formatter rebuilds the content description from
 * descriptionPrefix and the formatted position.
 */
package com.garrorel.animeradio.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garrorel.animeradio.R;

import radio.listeners.OnSeekListener;
import radio.listeners.TextValueChanger;
import radio.utils.BitmapUtils;

public class ValueSeekView extends View {
    public final String descriptionPrefix;
    public float width;
    public float height;
    public final float padding =
            BitmapUtils.dpToPx(16);
    public final float cornerRadius =
            BitmapUtils.dpToPx(7);
    public final float barHeight =
            BitmapUtils.dpToPx(2);

    public OnSeekListener onSeekListener = null;
    public TextValueChanger textValueChanger = null;
    public float displayedValue = 0;
    public float targetValue = 0;
    public boolean settled = false;

    public float animatedValue = 0;
    public long lastFrameTime;

    public int position;
    public int maxValue = 100;

    public final Paint trackPaint;
    public final Paint fillPaint;
    public final Paint textPaint;
    public final Paint thumbPaint;

    public final int accentColor;
    public final int primaryColor;

    public final Rect textBounds = new Rect();
    public final RectF bubbleRect = new RectF();

    public ValueSeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        BitmapUtils.dpToPx(25);
        descriptionPrefix = getContentDescription() != null
                ? getContentDescription().toString() : "";

        accentColor = getResources().getColor(R.color.colorAccent);
        primaryColor = getResources().getColor(R.color.colorPrimary);

        trackPaint = new Paint();
        trackPaint.setColor(0x44ffffff);
        trackPaint.setTextSize(BitmapUtils.dpToPx(12));
        trackPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        fillPaint = new Paint();
        fillPaint.setColor(accentColor);
        fillPaint.setTextSize(BitmapUtils.dpToPx(12));
        fillPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        textPaint = new Paint();
        textPaint.setColor(primaryColor);
        textPaint.setTextSize(BitmapUtils.dpToPx(15));
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        thumbPaint = new Paint();
        thumbPaint.setColor(primaryColor);
        thumbPaint.setTextSize(BitmapUtils.dpToPx(15));
        thumbPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Set value seek bar
     * @param fraction Nilai dari seek bar
     */
    public final void setFraction(float fraction) {
        // Changes of 0.01 or less are ignored, so displayedValue 0.50 and fraction 0.505 leave
        // everything as is; otherwise with maxValue 100 a fraction of 0.37 reports and stores
        // position 37.
        if (Math.abs(displayedValue - fraction) > 0.01f) {
            onSeekListener.onSeeking((int) (maxValue * fraction));

            displayedValue = fraction;
            targetValue = fraction;
            animatedValue = fraction;
            position = (int) (maxValue * displayedValue);
        }
    }

    /**
     * Kalau ukuran/sizenya diatur ulang (resized)
     * @param w Lebar/Width
     * @param h Tinggi/Height
     * @param oldW Lebar lama
     * @param oldH Tinggi lama
     */
    @Override public final void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // Width is the track length between the side paddings: w 400 with padding 40 gives 320.
        width = (float) w - (padding * 2);
        height = (float) h;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Menggambar seek bar beserta teks nilainya
     * @param canvas Canvas
     */
    @Override public final void onDraw(Canvas canvas) {
        long currentTime = System.currentTimeMillis();

        // Elapsed time is capped at 30 ms, which also covers the first frame when lastFrameTime is
        // still 0, so each frame closes at most 30% of the gap: target 1.0, animated 0.5 and 30 ms
        // give 0.65.
        long ellapsed = Math.min(30, currentTime - lastFrameTime);

        float dist = targetValue - animatedValue;
        // Settled is judged before this frame's step, so one more frame is drawn after the gap
        // falls below 0.001.
        settled = Math.abs(dist) < 0.001f;
        animatedValue += ((float) ellapsed / (float) 100) * dist;

        // track
        canvas.drawRect(padding, (height / 2) - barHeight / 2,
                width + padding, (height / 2) + barHeight / 2, trackPaint);

        // fill
        canvas.drawRect(padding, (float) (height / 2) - barHeight / 2,
                width * animatedValue + padding, (float) (height / 2) + barHeight / 2, fillPaint);

        // text
        String text = textValueChanger != null
                ? textValueChanger.formatValue(position) : String.valueOf(position);
        // Every character becomes '0', so the bubble is sized by the text's length and not by its
        // glyphs; a single character is widened to "00" as a minimum width.
        String toBeDisplayed = text.replaceAll(".", "0");
        if (toBeDisplayed.length() == 1) {
            toBeDisplayed = "00";
        }
        String toBeMeasured = text.replaceAll(".", "0");
        if (toBeMeasured.length() == 1) {
            toBeMeasured = "00";
        }
        textPaint.getTextBounds(toBeDisplayed, 0, toBeMeasured.length(), textBounds);
        bubbleRect.set(textBounds);
        // Text bounds sit on the baseline with a negative top, so scaling top by 1.5 raises the
        // bubble while scaling right widens it.
        bubbleRect.right *= 1.5f;
        bubbleRect.top *= 1.5f;
        // The bubble is centred on the fill's end but clamped so it never starts left of 0 or runs
        // past the right padding.
        bubbleRect.offsetTo(
                Math.max(0, Math.min(padding * 2 + width - bubbleRect.width(), padding + width * animatedValue - bubbleRect.width() / 2)),
                (height / 2) - bubbleRect.height() / 2);
        canvas.drawRoundRect(bubbleRect, cornerRadius, cornerRadius, fillPaint);
        // The baseline is the vertical centre plus half the text height, which centres the digits
        // in the bubble.
        canvas.drawText(text, bubbleRect.centerX() - textPaint.measureText(text) / 2, (height / 2) + textBounds.height() / 2f, textPaint);

        lastFrameTime = System.currentTimeMillis();
        if (!settled) postInvalidate();
    }

    /**
     * Atur/Set bar posisi secara default (0 - 100)
     * @param position Posisi dari bar
     */
    public void setPosition(int position) {
        final int maxValue = this.maxValue;
        // Out-of-range input is clamped: 130 with maxValue 100 becomes 100 and targetValue 1.0.
        final int value = Math.max(0, Math.min(position, maxValue));
        targetValue = (float) value / (float) maxValue;
        this.position = value;
        this.maxValue = maxValue;
        postInvalidate();
        // onSeeking is reported before onSeek, and only when a listener is set.
        if (onSeekListener != null) {
            onSeekListener.onSeeking(value);
            onSeekListener.onSeek(value);
        }
        updateContentDescription();
    }

    /**
     * Kalau user menyentuh bar
     * @param event MotionEvent
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (onSeekListener == null) return false;

        final float x = event.getX();
        final float y = event.getY();

        // The fraction uses the full view width, padding included, and never drops below 0.01.
        final float pressedFraction = Math.min(1, Math.max(0.01f, event.getX() / getWidth()));

        // Only moves and the final up or cancel change the value; a down event just redraws.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            setFraction(pressedFraction);
            postInvalidate();
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL
                || event.getAction() == MotionEvent.ACTION_UP) {
            setFraction(pressedFraction);

            // The release reports the final integer value, e.g. fraction 0.42 with maxValue 100
            // gives 42.
            onSeekListener.onSeek((int) (maxValue * pressedFraction));
            // Resetting displayedValue means the next setFraction passes its 0.01 check unless the
            // new fraction is within 0.01 of zero.
            displayedValue = 0;
            updateContentDescription();

            postInvalidate();
        } else {
            postInvalidate();
        }

        return true;
    }

    /** Moves the position by delta, as setPosition does. */
    public void changePosition(int delta) {
        setPosition(position + delta);
    }

    public void setOnSeekListener(OnSeekListener onSeekListener) {
        this.onSeekListener = onSeekListener;
    }

    public void setColor(int color) {
        fillPaint.setColor(color);
    }

    public void setTextValueChanger(TextValueChanger textValueChanger) {
        this.textValueChanger = textValueChanger;
        updateContentDescription();
    }

    public final void updateContentDescription() {
        // Without a prefix from the layout's content description, the formatted position is placed
        // into the tooltip_position string resource.
        if (descriptionPrefix.isEmpty()) {
            setContentDescription(getContext().getString(R.string.tooltip_position, textValueChanger != null ?
                    textValueChanger.formatValue(position) : String.valueOf(position)));
        } else {
            setContentDescription(descriptionPrefix + " " + (textValueChanger != null ?
                    textValueChanger.formatValue(position) : String.valueOf(position)));
        }
    }
}
