package com.galtelix.roar.vuforia;

import android.opengl.GLES20;
import android.util.Log;

/**
 * GL error logging.
 */
public class GlUtils {
    private static final String TAG = "GlUtils";

    private GlUtils() {
    }

    /**
     * Logs every pending GL error after op and returns whether there was any.
     */
    public static boolean checkGlError(String op) {
        boolean failed = false;
        for (int error = GLES20.glGetError(); error != GLES20.GL_NO_ERROR; error = GLES20.glGetError()) {
            Log.e(TAG, "After operation " + op + " got glError 0x" + Integer.toHexString(error));
            failed = true;
        }
        return failed;
    }
}
