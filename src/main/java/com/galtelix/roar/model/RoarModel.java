/*
 * Contract shared by ArRoarModel and NullRoarModel: a model attaches to a context, takes touches,
 * pause, stop and invalidation, and reports its uuid, content, content type, completion, emptiness
 * and render target.
 */
package com.galtelix.roar.model;

import android.content.Context;

import com.galtelix.roar.model.data.IClickableRoarObject;
import com.galtelix.roar.model.roar.RoarContentNew;
import com.galtelix.roar.vuforia.scene.RenderableContainer;

/**
 * A tracked model that can be touched, paused, stopped, moved, turned and zoomed.
 */
public interface RoarModel extends Rotatable, Scalable {
    String getUuid();

    void onTouch(int x, int y, float lx, float ly, IClickableRoarObject.ActionCallback callback);
    void attach(Context context);
    void setPaused(boolean paused);

    int getContentType();

    RoarContentNew getContent();

    void stop();

    boolean isCompleted();

    boolean isEmpty();

    void setInvalidated(boolean invalidated);

    RenderableContainer getTrackedTarget();
}
