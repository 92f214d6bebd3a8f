package com.galtelix.roar.ui.views;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

/**
 * The GL surface the AR scene is drawn on, with an OpenGL ES 2.0 context.
 */
public class GLView extends GLSurfaceView {

    public GLView(Context context) {
        super(context);
    }

    /**
     * A translucent view gets an RGBA 8888 surface, an opaque one RGB 565, each with the given
     * depth and stencil sizes. Must be called before setRenderer.
     */
    public void init(boolean translucent, int depth, int stencil) {
        if (translucent) {
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }
        setEGLContextClientVersion(2);
        if (translucent) {
            setEGLConfigChooser(8, 8, 8, 8, depth, stencil);
        } else {
            setEGLConfigChooser(5, 6, 5, 0, depth, stencil);
        }
    }
}
