package com.galtelix.roar.vuforia.scene;

import com.galtelix.roar.controller.ShaderManager;
import com.galtelix.roar.model.Rotatable;
import com.galtelix.roar.model.Scalable;

/**
 * A group of renderables drawn under one model matrix, that can be moved, turned, zoomed and
 * highlighted.
 */
public interface RenderableContainer extends Rotatable, Scalable, HighlightListener {
    void setRenderContext(ShaderManager renderContext);

    void prepare(float targetWidth, float targetHeight);

    void draw(float[] projectionMatrix);

    boolean isReady();

    void setActive(boolean active);

    void setModelMatrix(float[] tmp);

    boolean hasModels();

    void setMirrored(boolean mirrored);

    void setProjectionMatrix(float[] projectionMatrix);

    void refreshContent();

    void reset();
}
