/*
 * Turns touch gestures into changes on the model that an ArController supplies. A single tap goes
 * to the model with the view size for hit testing, a double tap resets scale and rotation, a
 * one-finger drag rotates by the scroll distance, a two-finger twist passes its angle as the third
 * rotate argument, and a pinch scales. Pinch state lives in scale for the current pinch and zoom
 * for earlier ones. Scrolls are ignored while scale differs from 1, so drags and pinches don't act
 * together. The class serves as listener for both a GestureDetector and a ScaleGestureDetector,
 * and onDown resets the down point and the twist baseline for each gesture.
 */
package com.galtelix.roar.ui.browser;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.galtelix.roar.controller.ArController;
import com.galtelix.roar.model.RoarModel;
import com.galtelix.roar.model.data.IClickableRoarObject;

public class RoarGestureListener extends GestureDetector.SimpleOnGestureListener
        implements ScaleGestureDetector.OnScaleGestureListener {

    private static final String TAG = "a";
    /**
     * Must be set before any gesture arrives, because the callbacks dereference it without a null
     * check.
     */
    private ArController provider;
    private float downX;
    private float downY;
    private float secondDownY;

    private int yOffset;

    private float scale = 1;
    // The zoom that earlier pinches left; each new pinch multiplies it.
    private float zoom = 1;

    /**
     * Twist angle recorded at the first two-finger scroll of a gesture; Float.MAX_VALUE means no
     * value is recorded yet, and onDown and onScale reset it to that.
     */
    private float lastAngle;
    private float secondDownX;
    /**
     * Handed to the model on a single tap.
     */
    private IClickableRoarObject.ActionCallback actionCallback;

    public void setProvider(ArController provider) {
        this.provider = provider;
    }

    public void setActionCallback(IClickableRoarObject.ActionCallback actionCallback) {
        this.actionCallback = actionCallback;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        Log.d(TAG, "onDoubleTap");
        RoarModel model = provider.getModel();
        if (model != null) {
            // Scale 1 and zero rotation restore the starting pose; scale and zoom are reset too,
            // so the next pinch starts from 1.
            model.scale(1);
            model.rotate(0, 0, 0);
            scale = 1;
            zoom = 1;
            return true;
        }
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        Log.d(TAG, "onSingleTapConfirmed");
        RoarModel model = provider.getModel();
        if (model != null) {
            // The provider's width and height let the model map the tap point into its view.
            model.onTouch(provider.getWidth(), provider.getHeight(), e.getX(), e.getY() + yOffset,
                    actionCallback);
            return true;
        }
        return false;
    }

    // Angle in degrees between the vectors (x1, y1) and (x2, y2).
    private float angleBetween(float x1, float y1, float x2, float y2) {
        // atan2 gives each direction in (-π, π], so the difference lies strictly between -360 and
        // 360 degrees; e.g. (1,1) against (1,0) gives 45.
        return (float) Math.toDegrees(((float) Math.atan2(y1, x1) - (float) Math.atan2(y2, x2)));
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // scale is 1 outside a pinch, so no rotation is applied while fingers are pinching.
        if (scale != 1) {
            return false;
        }
        RoarModel model = provider.getModel();
        if (model != null) {
            float angle = 0;
            if (e2.getPointerCount() > 1) {
                int index = e2.findPointerIndex(0);
                int secondIndex = e2.findPointerIndex(1);
                // findPointerIndex returns -1 when pointer ID 0 or 1 is no longer down.
                if (index == -1 || secondIndex == -1) {
                    return false;
                }
                float firstX = e2.getX(index);
                float firstY = e2.getY(index);
                float secondX = e2.getX(secondIndex);
                float secondY = e2.getY(secondIndex);
                // Both vectors are measured from the first finger's down point, because onDown
                // sets the second down point equal to it.
                float angleBetween = angleBetween(firstX - downX, firstY - downY, secondX - secondDownX, secondY - secondDownY);
                // The first two-finger event only records the baseline and rotates nothing.
                if (lastAngle == Float.MAX_VALUE) {
                    lastAngle = angleBetween;
                    return false;
                }
                angle = lastAngle - angleBetween;
                Log.d(TAG, "angle: " + angle);
                // Twists under 2.5 degrees are ignored; e.g. a baseline of 10 and a current angle
                // of 14 gives -4, which passes and rotates by -4.
                if (Math.abs(angle) < 2.5) {
                    return false;
                }
                // Zeroing the drag makes a two-finger twist only roll the model, without also
                // rotating it by the drag distance.
                distanceX = distanceY = 0;
            }
            model.rotate(distanceX, distanceY, angle);
            return true;
        }
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        lastAngle = Float.MAX_VALUE;
        downX = e.getX();
        downY = e.getY();
        secondDownX = downX;
        secondDownY = downY;
        return super.onDown(e);
    }

    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        float scaleFactor = scaleGestureDetector.getScaleFactor();
        lastAngle = Float.MAX_VALUE;
        Log.d(TAG, "scaleFactor: " + scaleFactor);
        // Kept so that onScroll stays blocked and onScaleEnd can fold it into zoom.
        scale = scaleFactor;
        RoarModel model = provider.getModel();
        if (model != null) {
            model.scale(zoom * scale);
        }
        // Returning false makes the detector keep the span from when the pinch began. The factor
        // is then cumulative over this pinch, and the model gets it times the earlier zoom.
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        // Returning false when there is no model stops the detector from starting a pinch, so
        // onScale never runs without one.
        return provider.getModel() != null;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
        // Folds this pinch into zoom, e.g. zoom 2 and a final factor 1.5 give 3; resetting scale
        // to 1 lets onScroll rotate again.
        zoom *= scale;
        scale = 1;
    }


}
