/*
 * Lazily creates and caches one GLSL shader holder per Releasable class and deletes their GL
 * programs together. obtain builds an instance through its public no-argument constructor but does
 * not link it. Callers must call link on the GL thread with a current context before reading the
 * program or any location, all of which stay 0 until then. Each holder's vertex shader applies
 * modelViewProjectionMatrix to vertexPosition and passes vertexTexCoord through, while the
 * fragment shader differs per class. releaseAll deletes every cached program and empties the
 * cache.
 */
package com.galtelix.roar.controller;

import android.os.Build;
import android.util.Log;

import com.galtelix.roar.vuforia.ShaderUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import static android.opengl.GLES20.glDeleteProgram;
import static android.opengl.GLES20.glGetAttribLocation;
import static android.opengl.GLES20.glGetUniformLocation;

public class ShaderManager {
    private static final String TAG = "e";

    /**
     * Keyed by the requested class, so each class has at most one instance, and all callers share
     * it.
     */
    private final Map<Class, Releasable> shaders = new HashMap<>();

    public ShaderManager() {
    }

    public Releasable obtain(Class<? extends Releasable> clz) {
        // If construction throws, the error is logged and nothing is stored, so this call returns
        // null and the next call for the same class tries again.
        if (!shaders.containsKey(clz)) {
            Releasable shader = null;
            try {
                shader = clz.getConstructor().newInstance();
            } catch (Exception ex) {
                Log.e(TAG, null, ex);
            }

            if (shader != null) {
                shaders.put(clz, shader);
            }
        }

        return shaders.get(clz);
    }

    public void releaseAll() {
        // Deletes each program before clearing; afterwards obtain creates new, unlinked instances
        // that must be linked again.
        for (Class k : shaders.keySet()) {
            shaders.get(k).release();
        }
        shaders.clear();
    }

    /**
     * Anything obtain can cache must implement this, and releaseAll calls release once per cached
     * instance.
     */
    public interface Releasable {
        void release();
    }

    public static class BaseShader implements Releasable {
        /**
         * Program and location fields stay 0 until link; glDeleteProgram silently ignores 0, so
         * releasing an unlinked holder does nothing.
         */
        public int program = 0;
        public int vertexPositionLoc = 0;
        public int texCoordLoc = 0;
        public int mvpLoc = 0;
        public int samplerLoc = 0;

        public void link() {
            program = ShaderUtils.createProgram(" \nattribute vec4 vertexPosition; \nattribute vec2 vertexTexCoord; \nvarying vec2 texCoord; \nuniform mat4 modelViewProjectionMatrix; \n\nvoid main() \n{ \n   gl_Position = modelViewProjectionMatrix * vertexPosition; \n   texCoord = vertexTexCoord; \n} \n", getFragmentSource());
            // These attribute and uniform lookups return -1 for names that are not active in the
            // linked program.
            vertexPositionLoc = glGetAttribLocation(program, "vertexPosition");
            texCoordLoc = glGetAttribLocation(program, "vertexTexCoord");
            mvpLoc = glGetUniformLocation(program, "modelViewProjectionMatrix");
            samplerLoc = glGetUniformLocation(program, "texSampler2D");
        }

        public int getProgram() {
            return program;
        }

        @Override
        public void release() {
            glDeleteProgram(program);
        }

        /**
         * Subclasses override this to change only the fragment stage while reusing this link
         * sequence.
         */
        protected String getFragmentSource() {
            return " \n\nprecision mediump float; \nvarying vec2 texCoord; \nuniform sampler2D texSampler2D; \n \nvoid main() \n{ \n   gl_FragColor = texture2D(texSampler2D, texCoord); \n} \n";
        }
    }

    public static class KeyColorShader extends BaseShader {
        public int keyColorLoc = 0;

        @Override
        public void link() {
            // super.link must come first because keyColor is looked up in the program it creates.
            super.link();

            keyColorLoc = glGetUniformLocation(program, "keyColor");
        }

        @Override
        protected String getFragmentSource() {
            // Multiplies each texel by keyColor, so any tint or fade comes from that uniform.
            return " \n\nprecision mediump float; \nvarying vec2 texCoord; \nuniform sampler2D texSampler2D; \nuniform vec4 keyColor; \n \nvoid main() \n{ \n   gl_FragColor = keyColor * texture2D(texSampler2D, texCoord); \n} \n";
        }
    }

    /**
     * Same layout as BaseShader, but it samples a samplerExternalOES texture, which needs the
     * GL_OES_EGL_image_external extension; it is a separate hierarchy, so a BaseShader reference
     * cannot hold it.
     */
    public static class ExternalKeyShader implements Releasable {
        public int program = 0;
        public int vertexPositionLoc = 0;
        public int texCoordLoc = 0;
        public int mvpLoc = 0;
        public int samplerLoc = 0;
        public int keyColorLoc = 0;

        public void link() {
            program = ShaderUtils.createProgram(" \nattribute vec4 vertexPosition; \nattribute vec2 vertexTexCoord; \nvarying vec2 texCoord; \nuniform mat4 modelViewProjectionMatrix; \n\nvoid main() \n{ \n   gl_Position = modelViewProjectionMatrix * vertexPosition; \n   texCoord = vertexTexCoord; \n} \n", getFragmentSource());
            vertexPositionLoc = glGetAttribLocation(program, "vertexPosition");
            texCoordLoc = glGetAttribLocation(program, "vertexTexCoord");
            mvpLoc = glGetUniformLocation(program, "modelViewProjectionMatrix");
            samplerLoc = glGetUniformLocation(program, "texSamplerOES");
            keyColorLoc = glGetUniformLocation(program, "keyColor");
        }

        @Override
        public void release() {
            glDeleteProgram(program);
        }

        protected String getFragmentSource() {
            return " \n#extension GL_OES_EGL_image_external : require \nprecision mediump float; \nvarying vec2 texCoord; \nuniform vec4 keyColor; \nuniform samplerExternalOES texSamplerOES; \n \nvoid main() \n{ \n gl_FragColor = keyColor * texture2D(texSamplerOES, texCoord); \n} \n";
        }
    }

    /**
     * Adds the chromaKeyColor uniform on top of ExternalKeyShader, looked up after super.link has
     * created the program.
     */
    public static class ChromaKeyShader extends ExternalKeyShader {
        public int chromaKeyLoc = 0;

        @Override
        public void link() {
            super.link();

            chromaKeyLoc = glGetUniformLocation(program, "chromaKeyColor");
        }

        @Override
        protected String getFragmentSource() {
            // Converts both the texel and chromaKeyColor to luma plus scaled red and blue
            // differences, then drops texels whose chroma lies within about 0.49 to 0.50 of the
            // key's. For a pure green key, maskCr is about -0.418 and maskCb about -0.331. A green
            // texel then has distance 0, so blendValue is 0 and the output is transparent black. A
            // white texel has distance about 0.534, above 0.50, so blendValue is 1 and the texel
            // is kept. Colour and alpha are both scaled by blendValue, then by keyColor.
            return " \n#extension GL_OES_EGL_image_external : require \nprecision mediump float; \nvarying vec2 texCoord; \nuniform vec4 chromaKeyColor; \nuniform vec4 keyColor; \nuniform samplerExternalOES texSamplerOES; \n \nvoid main() \n{ \n  vec4 tex = texture2D(texSamplerOES, texCoord); \n  float maskY = 0.2989 * chromaKeyColor.r + 0.5866 * chromaKeyColor.g + 0.1145 * chromaKeyColor.b;\n  float maskCr = 0.7132 * (chromaKeyColor.r - maskY);\n  float maskCb = 0.5647 * (chromaKeyColor.b - maskY);\n  float Y = 0.2989 * tex.r + 0.5866 * tex.g + 0.1145 * tex.b; \n  float Cr = 0.7132 * (tex.r - Y); \n  float Cb = 0.5647 * (tex.b - Y); \n  float blendValue = smoothstep(0.49, 0.50, distance(vec2(Cr, Cb), vec2(maskCr, maskCb))); \n  gl_FragColor = keyColor * vec4(tex.rgb* blendValue, 1.0 * blendValue); \n} \n";
        }
    }

    public static class TexturedShader implements Releasable {
        public int program = 0;
        public int vertexPositionLoc = 0;
        public int texCoordLoc = 0;
        public int mvpLoc = 0;
        public int samplerLoc = 0;
        public int colorLoc = 0;
        public int vColorLoc = 0;

        public void link() {
            program = ShaderUtils.createProgram(" \nattribute vec4 vertexPosition; \nattribute vec2 vertexTexCoord; \nattribute vec4 aColor; \nvarying vec2 texCoord; \nuniform mat4 modelViewProjectionMatrix; \n\nvoid main() \n{ \n   gl_Position = modelViewProjectionMatrix * vertexPosition; \n   texCoord = vertexTexCoord; \n} \n", getFragmentSource());
            vertexPositionLoc = glGetAttribLocation(program, "vertexPosition");
            texCoordLoc = glGetAttribLocation(program, "vertexTexCoord");
            mvpLoc = glGetUniformLocation(program, "modelViewProjectionMatrix");
            samplerLoc = glGetUniformLocation(program, "texSampler2D");
            colorLoc = glGetAttribLocation(program, "aColor");
            vColorLoc = glGetUniformLocation(program, "vColor");
        }

        @Override
        public void release() {
            glDeleteProgram(program);
        }

        protected String getFragmentSource() {
            // Uniforms are zero after linking, so vColor must be set before drawing or the output
            // is all zeros.
            return " \n\nprecision mediump float; \nuniform vec4 vColor;\nvarying vec2 texCoord; \nuniform sampler2D texSampler2D; \n \nvoid main() \n{ \n   gl_FragColor = vColor * texture2D(texSampler2D, texCoord); \n} \n";
        }
    }

    /**
     * Keeps BaseShader's link and vertex shader, so the sampler stays texSampler2D and the
     * fragment source is picked from the API level when link runs. From Android M, String.format
     * fills pointRange with 3, and Locale.US keeps that digit ASCII on every device locale. u and
     * v each run from -3 to 2, so up to 36 neighbouring texels are averaged. Those outside [0,1]
     * are skipped and left out of count, and alpha is forced to 1. Older versions get a plain
     * texture copy.
     */
    public static class BlurShader extends BaseShader {
        @Override
        protected String getFragmentSource() {
            // Older devices get a plain texture shader instead of the blur
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                return " \n\nprecision mediump float; \nvarying vec2 texCoord; \nuniform sampler2D texSampler2D; \n \nvoid main() \n{ \n   gl_FragColor = texture2D(texSampler2D, texCoord); \n} \n";
            else
                return String.format(Locale.US, "precision mediump float;\n" +
                        " \n" +
                        "// The sampler object\n" +
                        "uniform sampler2D texSampler2D;\n" +
                        " \n" +
                        "// Texture coordinate passed from vertex shader\n" +
                        "varying  vec2 texCoord;\n" +
                        " \n" +
                        "// This is the value that needs to be added(subtracted) to a \n" +
                        "// texture point to get the next(previous) pixel in the X direction\n" +
                        "// This value can be calculated as 1/texturewidth\n" +
                        "const float uXPixelDistance = 0.001953125;\n" +
                        " \n" +
                        "// This is the value that needs to be added(subtracted) to a\n" +
                        "// texture point to get the next(previous) pixel in the Y direction\n" +
                        "// This value can be calculated as 1/textureheight\n" +
                        "const float uYPixelDistance = 0.001953125;\n" +
                        " \n" +
                        "// How to jump to next pixel, 1 means the very next pixel,\n" +
                        "// 2 means the 2th pixel, and so on.\n" +
                        "const float jump = 1.0;\n" +
                        " \n" +
                        "// Number of points around the current point\n" +
                        "const float pointRange = %d.0;\n" +
                        " \n" +
                        "void main() {\n" +
                        "    vec4 color = vec4(0, 0, 0, 0);\n" +
                        "    vec2 point;\n" +
                        "    int count = 0;\n" +
                        "  \n" +
                        "    // Calculate the total color intensity around the pixel\n" +
                        "    // In this case we are calculating pixel intensity around 10 pixels\n" +
                        "    for(float u = -pointRange; u < pointRange ; u+=jump) {\n" +
                        "        for(float v = -pointRange ; v < pointRange ; v+=jump) {\n" +
                        "            point.x = texCoord.x  + u * uXPixelDistance;\n" +
                        "            point.y = texCoord.y  + v * uYPixelDistance;\n" +
                        "             \n" +
                        "            // If the point is within the range[0, 1]\n" +
                        "            if (point.y >= 0.0 && point.x >= 0.0 &&\n" +
                        "                point.y <= 1.0 && point.x <= 1.0 ) {\n" +
                        "                ++count;\n" +
                        "                color += texture2D(texSampler2D, point.xy);\n" +
                        "            }\n" +
                        "        }\n" +
                        "    }\n" +
                        "     \n" +
                        "    // Take the average intensity for the region\n" +
                        "    color = color / float(count);\n" +
                        "  \n" +
                        "    gl_FragColor = vec4(color.xyz, 1.0);\n" +
                        "}", 3);
        }
    }
}
