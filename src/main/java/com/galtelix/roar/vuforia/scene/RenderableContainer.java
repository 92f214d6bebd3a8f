package com.galtelix.roar.vuforia.scene;

import com.galtelix.roar.controller.ShaderManager;
import com.galtelix.roar.model.DepthHitTestable;
import com.galtelix.roar.model.PointHitTestable;

/**
 * A group of renderables drawn under one model matrix, hit-testable by point and depth, and
 * highlightable.
 */
public interface RenderableContainer extends PointHitTestable, DepthHitTestable, HighlightListener {
    void setRenderContext(ShaderManager renderContext);

    void onScroll(float dx, float dy);

    void draw(float[] viewMatrix);

    boolean isReady();

    void setActive(boolean active);

    void setModelMatrix(float[] tmp);

    boolean hasModels();

    void setMirrored(boolean mirrored);

    void setViewMatrix(float[] view);

    void refreshContent();

    void reset();
}
