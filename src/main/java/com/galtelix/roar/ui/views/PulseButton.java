/*
 * Custom view that draws a state-dependent background image, and while selected and pulsing also
 * draws three expanding, fading wave images behind it plus an optional counter number. init takes
 * the view's background, which must be a StateListDrawable, and draws it itself, while
 * onCreateDrawableState forwards the view's state to it. startPulse runs a Handler loop that
 * advances frame and redraws about 15 times a second. The loop ends on stopPulse,
 * setEnabled(false) or detaching. onSizeChanged sets how far the waves grow.
 */
package com.galtelix.roar.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.uc.alchemy.R;

public class PulseButton extends View {

    private static final int[] STATE_SELECTED_ATTRS = { -android.R.attr.state_selected };

    private static final int[] STYLEABLE_ATTRS = {android.R.attr.textSize, android.R.attr.textColor, android.R.attr.padding };

    private float textSize;

    private int textColor;

    private int padding;

    private StateListDrawable backgroundDrawable;

    private Handler pulseHandler;

    private Bitmap waveBitmap;

    private int intrinsicWidth;

    private int intrinsicHeight;

    private int width;

    private int height;

    private Rect waveBounds;

    private Paint wavePaint;

    /**
     * Advanced by the pulse loop; onDraw only uses it modulo 22.
     */
    private int frame;

    /**
     * Per-frame growth of a wave's scale, set in onSizeChanged.
     */
    private float waveScale;

    private boolean pulsing;

    /**
     * Text size in pixels after setCounterValue shrank it to fit; used to place the baseline.
     */
    private float counterTextSize;

    private Paint textPaint;

    private int counterValue;

    /**
     * @param context - Button context
     */
    public PulseButton(Context context) {
        this(context, null);
    }

    /**
     * Another constructor for the button
     *
     * @param context - button context.
     * @param attrs   - button attributes
     */
    public PulseButton(final Context context, final AttributeSet attrs) {
        this(context, attrs, -1);
    }

    /**
     * Constructor for pulse button.
     *
     * @param context  - view context.
     * @param attrs    - view attributes.
     * @param defStyle - default view style.
     */
    public PulseButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // The background is taken from the view and then cleared, so the platform does not draw it
        // and onDraw decides when it appears; a background that is not a StateListDrawable throws
        // here.
        backgroundDrawable = (StateListDrawable) getBackground();
        setBackground(null);
        TypedArray ta = context.obtainStyledAttributes(attrs, STYLEABLE_ATTRS);
        // Attributes that are not set give -1.
        textSize = ta.getDimensionPixelSize(0, -1);
        textColor = ta.getColor(1, -1);
        padding = ta.getDimensionPixelSize(2, -1);
        ta.recycle();
        intrinsicWidth = backgroundDrawable.getIntrinsicWidth();
        intrinsicHeight = backgroundDrawable.getIntrinsicHeight();
        // Bounds start at padding yet reach intrinsic size plus twice the padding, so the drawable
        // is intrinsic size plus one padding wide: with 100 and 10 it spans 10 to 120.
        backgroundDrawable.setBounds(padding, padding, intrinsicWidth + (padding * 2), intrinsicHeight + (padding * 2));
        waveBounds = backgroundDrawable.copyBounds();
        // The compound assignment truncates back to int: with padding 10, left becomes 15, and top
        // becomes 10 + 5.88, truncated to 15.
        waveBounds.left += padding / 2f;
        waveBounds.top += padding / 1.7f;

        textPaint = new TextPaint();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(textColor);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, textSize, metrics));
        waveBitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.geo_wave)).getBitmap();
        wavePaint = new Paint();
        wavePaint.setAntiAlias(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.width = w;
        this.height = h;
        // Ratio of view size to intrinsic size, minus 1, spread over 66 frames. With a 130-pixel
        // view and a 100-pixel intrinsic width, waveScale is 0.3 / 66, and a wave at frame 65 is
        // drawn at about 1.295 times.
        waveScale = (Math.max((float) width / intrinsicWidth, (float) height / intrinsicHeight) - 1) / 66;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A disabled view draws nothing; a selected view that is not pulsing also draws nothing,
        // and an unselected one draws only the background.
        if (!isEnabled()) {
            return;
        }
        if (isSelected()) {
            if (pulsing) {
                int tempFrame = frame % 22;
                for (int i = 0; i < 3; i++) {
                    // Three waves offset by 22 frames cover frames 0 to 65, so one restarts as
                    // another reaches the edge.
                    int currentFrame = 22 * i + tempFrame;
                    float scale = 1 + currentFrame * waveScale;
                    canvas.save();
                    canvas.scale(scale, scale, (float) width / 2, (float) height / 2);
                    // Alpha falls as the wave grows: frame 0 gives 255 - 7.7, about 247, and frame
                    // 63 gives 255 - 170 = 85.
                    int alpha = (int) (255f - 255f / (66 - currentFrame) * 2f);
                    wavePaint.setAlpha(alpha);
                    canvas.drawBitmap(waveBitmap, waveBounds.left, waveBounds.top, wavePaint);
                    canvas.restore();
                }
                // The background is drawn after the waves so it sits on top of them.
                backgroundDrawable.draw(canvas);
                if (counterValue > 0) {
                    canvas.drawText(Integer.toString(counterValue), width / 2f, height / 2f + counterTextSize / 3f, textPaint);
                }
            }

        } else {
            backgroundDrawable.draw(canvas);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Size ignores the measure specs: it is the background bounds plus padding on each side,
        // e.g. 110 + 20 = 130.
        setMeasuredDimension(backgroundDrawable.getBounds().width() + padding * 2,
                backgroundDrawable.getBounds().height() + padding * 2);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        // The field is null until init runs, so earlier calls only return the state.
        if (backgroundDrawable != null) {
            backgroundDrawable.setState(drawableState);
        }

        return drawableState;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Makes the background's selected look follow at once.
        refreshDrawableState();
    }

    /**
     * Zero is ignored and keeps the previous value. Otherwise the size steps down one pixel at a
     * time from textSize until the number is narrower than 90% of the intrinsic width.
     */
    public void setCounterValue(int value) {
        if (value != 0) {
            counterValue = value;
            String number = Integer.toString(counterValue);
            textPaint.setTextSize(textSize);
            float needTextSize = textPaint.measureText(number, 0, number.length());
            counterTextSize = textSize;
            while (needTextSize + intrinsicWidth * .1f >= intrinsicWidth) {
                counterTextSize--;
                textPaint.setTextSize(counterTextSize);
                needTextSize = textPaint.measureText(number, 0, number.length());
            }
        }
    }

    public void startPulse() {
        // A running loop is stopped first so two handlers never advance frame together.
        if (pulseHandler != null && pulsing) {
            stopPulse();
        }
        pulsing = true;
        frame = 0;
        // The Handler binds to the calling thread's looper, so startPulse must run on a thread
        // that has one.
        pulseHandler = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                super.dispatchMessage(msg);
                if (pulsing) {
                    invalidate();
                    frame++;
                    // 1000 / 15 is 66 ms in integer division, about 15 frames per second; the loop
                    // ends once pulsing is false.
                    sendMessageDelayed(obtainMessage(), 1000 / 15);
                }
            }
        };
        pulseHandler.sendMessageDelayed(pulseHandler.obtainMessage(), 1000 / 15);
    }

    public void stopPulse() {
        pulsing = false;
        if (pulseHandler != null) {
            // Removing queued messages ends the loop even if a tick was already pending.
            pulseHandler.removeCallbacksAndMessages(null);
            pulseHandler = null;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (!enabled) {
            stopPulse();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopPulse();
        super.onDetachedFromWindow();
    }
}
