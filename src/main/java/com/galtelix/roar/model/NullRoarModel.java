/*
 * A RoarModel with no tracker, content or players, created through create with a state code. The
 * state code can only make isCompleted true.
 */
package com.galtelix.roar.model;

import android.content.Context;

import com.galtelix.roar.model.data.IClickableRoarObject;
import com.galtelix.roar.model.roar.RoarContentNew;
import com.galtelix.roar.vuforia.scene.ObjectRenderer;
import com.galtelix.roar.vuforia.scene.RenderableContainer;

/**
 * Placeholder model. Every action is a no-op and every lookup returns null, false or 0, except
 * isEmpty, which is true. Only the state given to create has an effect.
 */
public class NullRoarModel implements RoarModel {
    /**
     * Fixed at creation and read only by isCompleted.
     */
    private int state;

    @Override
    public RenderableContainer getTrackedTarget() {
        return getTracker();
    }

    private NullRoarModel(int state) {
        this.state = state;
    }

    public static RoarModel create(int state) {
        return new NullRoarModel(state);
    }

    @Override
    public boolean isCompleted() {
        // Only state 111 reports completed, and any other code does not.
        return state == 111;
    }

    @Override
    public String getUuid() {
        // No identifier. Callers that key models by uuid get null.
        return null;
    }

    @Override
    public void onTouch(int x, int y, float lx, float ly, IClickableRoarObject.ActionCallback callback) {

    }

    @Override
    public void attach(Context context) {

    }

    @Override
    public void setPaused(boolean paused) {

    }

    @Override
    public boolean scale(float scaleFactor) {
        return false;
    }

    @Override
    public boolean rotate(float x, float y, float alpha) {
        return false;
    }

    @Override
    public int getContentType() {
        return 0;
    }

    @Override
    public RoarContentNew getContent() {
        return null;
    }

    public ObjectRenderer getTracker() {
        return null;
    }

    @Override
    public void stop() {

    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public void setInvalidated(boolean invalidated) {

    }
}
