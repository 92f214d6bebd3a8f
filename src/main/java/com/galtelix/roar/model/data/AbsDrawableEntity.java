/*
 * Wraps a Drawable as a clickable entity holding a Transform and a texture index. The constructor
 * sets z to 1, copies the drawable's intrinsic width and height, then calls propScale with the
 * density.
 */
package com.galtelix.roar.model.data;

import android.graphics.drawable.Drawable;

import com.galtelix.roar.model.roar.Transform;

public abstract class AbsDrawableEntity<E extends Drawable> implements ClickableEntity {

    private Transform mTransform;

    public Transform getTransform() {
        return mTransform;
    }

    /**
     * Always throws UnsupportedOperationException, so the transform made in the constructor stays
     * in place; adjust it through getTransform instead.
     */
    public void setTransform(Transform transform) {
        throw new UnsupportedOperationException();
    }

    private int mIndex;

    private E mDrawable;

    public AbsDrawableEntity(float density, E drawable) {
        mDrawable = drawable;
        mTransform = new Transform();
        mTransform.setZ(1);
        mTransform.setWidth(mDrawable.getIntrinsicWidth());
        mTransform.setHeight(mDrawable.getIntrinsicHeight());
        mTransform.propScale(density);
    }

    public E getDrawable() {
        return mDrawable;
    }

    public int getTextureIndex() {
        return mIndex;
    }

    public void setTextureIndex(int index) {
        mIndex = index;
    }


}
