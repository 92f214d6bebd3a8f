/*
 * Custom view that shows a countdown: a progress layer of its background fills as seconds pass,
 * and the number of seconds left is drawn in the center. start resets progress and runs a
 * one-second timer on its own thread that raises progress until it passes max, then reports
 * completion. stop or detaching ends the timer. Callback receives start, stop and completion
 * events, and the running flag is shared between the caller and the timer thread.
 */
package com.galtelix.roar.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.uc.alchemy.R;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Custom view with animated progress indicator.
 */

public class RecordProgressView extends View {
    private static final String TAG = RecordProgressView.class.getSimpleName();
    private Drawable progressDrawable;
    private int viewWidth;
    private int viewHeight;
    private int max;
    private int progress;
    /**
     * Timer of the current run; stop clears it, but completion leaves it set.
     */
    private ScheduledExecutorService executor;
    private TextPaint textPaint;
    private Rect textBounds;
    private Callback callback;

    /**
     * Read by the timer thread and set by start and stop, so a stop takes effect at the next tick.
     */
    private AtomicBoolean running = new AtomicBoolean();

    public RecordProgressView(Context context) {
        this(context, null);
    }

    public RecordProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public RecordProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        textPaint = new TextPaint();
        textBounds = new Rect();
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The background must be a LayerDrawable with a layer whose id is android.R.id.progress;
        // that layer's size sets the view size.
        progressDrawable = ((LayerDrawable) getBackground()).findDrawableByLayerId(android.R.id.progress);
        progressDrawable.setLevel(0);
        viewWidth = progressDrawable.getIntrinsicWidth();
        viewHeight = progressDrawable.getIntrinsicHeight();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RecordProgressViewStyle);
        // setMax comes before setTextSize so the text bounds are measured on the real max value; a
        // missing max or progress gives -1.
        setMax(a.getInt(R.styleable.RecordProgressViewStyle_android_max, -1));
        setProgress(a.getInt(R.styleable.RecordProgressViewStyle_android_progress, -1));
        setTextColor(a.getColor(R.styleable.RecordProgressViewStyle_android_textColor, -1));
        setTextSize(a.getDimension(R.styleable.RecordProgressViewStyle_android_textSize, 12));
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Level runs from 0 to 10000: max 30 and progress 12 give 0.4, level 4000 and the text 18.
        // A max of zero or less keeps the level at 0.
        float progress = max > 0 ? (float) this.progress / max : 0;
        progressDrawable.setLevel((int) (progress * 10000));
        super.onDraw(canvas);
        // Half the measured text height is added to the baseline so the digits sit about centered
        // vertically.
        canvas.drawText(String.valueOf(max - this.progress), viewWidth >> 1, (viewHeight >> 1) + (textBounds.height() >> 1), textPaint);
    }

    public void setMax(int max) {
        this.max = max;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        // postInvalidate lets the timer thread call this.
        postInvalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
    }

    public void setTextSize(float size) {
        textPaint.setTextSize(size);
        // Bounds are measured on the max value's digits, so a later setMax does not update them.
        String text = String.valueOf(max);
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(viewWidth, viewHeight);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void start() {
        running.set(true);
        // The shown count restarts at max.
        setProgress(0);
        // A timer still running from an earlier start is ended first.
        if (executor != null) executor.shutdownNow();
        final ScheduledExecutorService timerExecutor = Executors.newSingleThreadScheduledExecutor();
        executor = timerExecutor;
        Runnable timer = new Runnable() {
            // The first tick, after one second, sets progress to 1. With max 3, ticks set 1, 2 and
            // 3; after the third, elapsedSeconds is 4, so onComplete runs.
            int elapsedSeconds = 1;

            @Override
            public void run() {

                if (running.get()) {
                    setProgress(elapsedSeconds);
                    elapsedSeconds++;
                    if (elapsedSeconds > max) {
                        running.set(false);
                        if (callback != null) {
                            // onComplete runs on the timer thread, not the UI thread.
                            callback.onComplete();
                        }
                        // The executor field stays set after completion, so a later stop() still
                        // calls onStop. The timer ends its own executor, whatever the field holds.
                        timerExecutor.shutdownNow();
                    }
                }
            }
        };
        timerExecutor.scheduleWithFixedDelay(timer, 1, 1, TimeUnit.SECONDS);
        if (callback != null) {
            // onStart runs on the caller's thread right after scheduling.
            callback.onStart();
        }
    }

    public void stop() {
        running.set(false);
        // onStop fires only while a timer is set, so repeated stops report once.
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
            if (callback != null) {
                callback.onStop();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    public interface Callback {
        void onStart();

        void onStop();

        void onComplete();
    }
}
