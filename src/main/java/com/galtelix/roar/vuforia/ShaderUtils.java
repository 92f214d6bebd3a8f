/*
 * Builds a GL program in one call: loadShader compiles each stage, and createProgram attaches and
 * links them. Every failure path deletes what it created and yields 0 as the no-program value. All
 * calls go through GLES20, so they need a thread with a current GL context.
 */
package com.galtelix.roar.vuforia;

import android.opengl.GLES20;
import android.util.Log;

/**
 * Compiles and links GL shader programs.
 */
public class ShaderUtils {
    private static final String TAG = "ShaderUtils";

    private ShaderUtils() {
    }

    /**
     * Returns the linked program, or 0 when a shader does not compile or the program does not
     * link; the error is logged.
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        if (vertexShader == 0) {
            // Nothing has been created yet, so there is nothing to release.
            return 0;
        }
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (fragmentShader == 0) {
            // Releases the vertex shader that did compile, so a failed fragment shader leaves no
            // shader object behind.
            GLES20.glDeleteShader(vertexShader);
            return 0;
        }

        int program = GLES20.glCreateProgram();
        // glCreateProgram returns 0 on failure. In that case, both shaders are still deleted below
        // and 0 is returned.
        if (program != 0) {
            GLES20.glAttachShader(program, vertexShader);
            // Attach errors are only logged. Linking goes ahead anyway, and its status decides the
            // result.
            GlUtils.checkGlError("glAttachShader");
            GLES20.glAttachShader(program, fragmentShader);
            GlUtils.checkGlError("glAttachShader");
            GLES20.glLinkProgram(program);

            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            if (linkStatus[0] != GLES20.GL_TRUE) {
                Log.e(TAG, "Could not link program: " + GLES20.glGetProgramInfoLog(program));
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        // the program keeps the shaders it was linked with
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        return program;
    }

    private static int loadShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);
        if (shader != 0) {
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);

            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            // A status of 0 is GL_FALSE. The info log is read before the shader is deleted,
            // because it can no longer be queried afterwards.
            if (compiled[0] == 0) {
                Log.e(TAG, "Could not compile shader " + shaderType + ": " + GLES20.glGetShaderInfoLog(shader));
                GLES20.glDeleteShader(shader);
                shader = 0;
            }
        }
        return shader;
    }
}
