/*
 * Renders the external OES texture supplied by the inherited ViewToGLRenderer onto the GL surface
 * in two passes. Each frame first draws that texture into an intermediate RGBA texture attached to
 * an offscreen framebuffer. There a fragment shader turns pixels close to a key colour fully
 * transparent and scales every other pixel by a global alpha. The frame then draws the
 * intermediate texture over the whole surface. onSurfaceCreated must run before any drawing,
 * because it creates the framebuffer, the texture and both shader programs and looks up their
 * handles; onSurfaceChanged sets the output size, and setAlpha and setColorKey change parameters
 * that onDrawFrame copies under the same lock.
 */
package com.galdato.stbapi;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;
import android.view.View;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class  StbGLRenderer extends ViewToGLRenderer
{
    private static final String TAG = "DuneStbGLRenderer";

    /**
     * Size of a float in bytes, used to size the direct buffers that hold vertex data.
     */
    private final int   BYTES_PER_FLOAT = 4;

    /**
     * Floats per vertex position (x, y, z) and per texture coordinate (s, t), passed as the
     * component counts to glVertexAttribPointer.
     */
    private final int POSITION_DATA_SIZE = 3;
    private final int TEXTURE_COORDINATES_DATA_SIZE = 2;

    /**
     * Locations in the key-colour program, read in onSurfaceCreated after linking; they are valid
     * only for the program created there.
     */
    private int srcMvpMatrixHandle;
    private int srcTextureUniformHandle;
    private int srcPositionHandle;
    private int srcTextureCoordinateHandle;
    private int keyColorHandle;
    private int keyColorAccuracyHandle;
    private int alphaHandle;

    /**
     * Locations in the output program, which shares the vertex shader but samples a plain 2D
     * texture.
     */
    private int dstMvpMatrixHandle;
    private int dstTextureUniformHandle;
    private int dstPositionHandle;
    private int dstTextureCoordinateHandle;

    /**
     * Each buffer holds six vertices. A position buffer is rebuilt when its width or height
     * changes, while the texture-coordinate buffers are fixed at construction.
     */
    private FloatBuffer srcPositions;
    private final FloatBuffer srcTextureCoordinates;
    private FloatBuffer dstPositions;
    private final FloatBuffer dstTextureCoordinates;

    private int srcProgramHandle;
    private int dstProgramHandle;


    /**
     * A negative accuracy keeps keying off, because the shader compares colours only when
     * u_Accuracy is above zero.
     */
    private float[] keyColor = {-1, -1, -1};
    private float keyColorAccuracy = -1;
    /**
     * Global opacity in 0..1, multiplied into all four channels of every pixel that is not keyed
     * out.
     */
    private float alpha = 1.f;

    /**
     * Output size in pixels. These defaults feed the output quad and matrix until onSurfaceChanged
     * supplies the real surface size.
     */
    int dstWidth = 1920;
    int dstHeight = 1080;

    /**
     * Size the intermediate texture was last allocated for. -1 never matches a real size, so the
     * next frame after construction or after onSurfaceCreated always reallocates.
     */
    int srcWidth = -1;
    int srcHeight = -1;

    /**
     * Orthographic projections that map pixel coordinates (0..width, 0..height) to clip space for
     * each pass.
     */
    private float[] srcMvpMatrix = new float[16];
    private float[] dstMvpMatrix = new float[16];

    /**
     * GL names of the offscreen framebuffer and of the intermediate texture it renders into; -1
     * means not created.
     */
    private int framebuffer = -1;
    private int texture = -1;

    /**
     * Generates a texture name on unit 0 with linear filtering and edge clamping, then unbinds it.
     * No pixel storage is allocated here; onDrawFrame allocates it once the source size is known.
     */
    private int createTexture()
    {
        int[] texture = new int[1];

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glGenTextures(1, texture, 0);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);

        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        Log.d(TAG, "TextureCreated: " + texture[0]);
        return texture[0];
    }

    /**
     * Drains the GL error queue and logs each pending error under the op label. It loops because
     * glGetError returns one flag per call until GL_NO_ERROR.
     */
    @Override
    public void checkGlError(String op)
    {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR)
        {
            Log.e(TAG, op + ": glError " + GLUtils.getEGLErrorString(error));
        }
    }


    /**
     * Builds the output quad for the default 1920x1080 size and both fixed texture-coordinate
     * buffers. The source positions stay null until the first frame with a known source size.
     */
    public StbGLRenderer(View view)
    {
        super(view);

        updateDstPositions();

        // Pairs one-to-one with the vertices of updateSrcPositions. The top edge (y = h) gets t =
        // 0, so the source is flipped vertically when it is written into the intermediate texture.
        float [] srcTextureData =
                {
                        0.0f,    0.0f,
                        0.0f,    1.0f,
                        1.0f,    0.0f,
                        0.0f,    1.0f,
                        1.0f,    1.0f,
                        1.0f,    0.0f};

        // glVertexAttribPointer reads from native memory, hence a direct buffer in native byte
        // order; position(0) after put makes GL start at the first float.
        srcTextureCoordinates =
                ByteBuffer
                        .allocateDirect(srcTextureData.length * BYTES_PER_FLOAT)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();

        srcTextureCoordinates.put(srcTextureData).position(0);

        // Here the top edge gets t = 1, so the output pass copies the intermediate texture without
        // flipping it again.
        float[] dstTextureData =
                {
                        0.0f,    1.0f,
                        0.0f,    0.0f,
                        1.0f,    1.0f,
                        0.0f,    0.0f,
                        1.0f,    0.0f,
                        1.0f,    1.0f};

        dstTextureCoordinates =
                ByteBuffer
                        .allocateDirect(dstTextureData.length * BYTES_PER_FLOAT)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();

        dstTextureCoordinates.put(dstTextureData).position(0);
    }

    public String getDstFragmentShader()
    {
        final String result = new String(
                "#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
                "#define PREC highp               \n" +
                "#else                            \n" +
                "#define PREC mediump             \n" +
                "#endif                           \n" +
                "precision mediump float;         \n" +
                "uniform sampler2D u_TextureUnit;        \n" +
                "varying vec2 v_TexCoord;                         \n" +
                "void main()                                      \n" +
                "{                                                \n" +
                "    gl_FragColor = texture2D(u_TextureUnit, v_TexCoord);\n" +
                "}                                                          \n"
                );
        return result;
    }

    /**
     * When accuracy is positive and each of r, g and b lies strictly within accuracy of the key
     * colour, the shader writes transparent black. Otherwise it multiplies all four channels by
     * u_Alpha; for example, alpha 0.5 turns (1, 0.4, 0.2, 1) into (0.5, 0.2, 0.1, 0.5).
     */
    public String getSrcFragmentShader()
    {
        final String result = new String(
                        "#extension GL_OES_EGL_image_external : require\n" +
                        "#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
                        "#define PREC highp               \n" +
                        "#else                            \n" +
                        "#define PREC mediump             \n" +
                        "#endif                           \n" +
                        "precision mediump float;         \n" +
                        "uniform samplerExternalOES u_TextureUnit;        \n" +
                        "uniform vec3  u_KeyColor;                        \n" +
                        "uniform float u_Accuracy;                        \n" +
                        "uniform float u_Alpha;                           \n" +
                        "varying vec2 v_TexCoord;                         \n" +
                        "void main()                                      \n" +
                        "{                                                \n" +
                        "    gl_FragColor = texture2D(u_TextureUnit, v_TexCoord);\n" +
                        "    if (u_Accuracy > 0. &&                                 \n" +
                        "        abs(gl_FragColor.r - u_KeyColor.r) < u_Accuracy && \n" +
                        "        abs(gl_FragColor.g - u_KeyColor.g) < u_Accuracy && \n" +
                        "        abs(gl_FragColor.b - u_KeyColor.b) < u_Accuracy)   \n" +
                        "    {                                                      \n" +
                        "        gl_FragColor.r = 0.;                               \n" +
                        "        gl_FragColor.g = 0.;                               \n" +
                        "        gl_FragColor.b = 0.;                               \n" +
                        "        gl_FragColor.a = 0.;                               \n" +
                        "    }                                                      \n" +
                        "    else {                                                 \n" +
                        "        gl_FragColor.r = gl_FragColor.r * u_Alpha;         \n" +
                        "        gl_FragColor.g = gl_FragColor.g * u_Alpha;         \n" +
                        "        gl_FragColor.b = gl_FragColor.b * u_Alpha;         \n" +
                        "        gl_FragColor.a = gl_FragColor.a * u_Alpha;         \n" +
                        "    }                                                      \n" +
                                "}                                                          \n"
        );

        return result;
    }

    /**
     * Shared by both programs: passes the texture coordinate through and transforms the
     * pixel-space position by u_MvpMatrix.
     */
    public String getVertexShader()
    {
        final String result = new String(
                "uniform mat4 u_MvpMatrix;               \n" +
                "attribute vec4 a_Position;              \n" +
                "attribute vec2 a_TexCoord;              \n" +
                "varying vec2 v_TexCoord;                \n" +
                "void main()                             \n" +
                "{                                       \n" +
                "    v_TexCoord = a_TexCoord;            \n" +
                "    gl_Position = u_MvpMatrix * a_Position; \n" +
                "}                                       \n"
                );

        return result;
    }

    /**
     * Logs at verbose level and always returns 0.
     */
    public int log(String message)
    {
        Log.v(TAG, message);
        return 0;
    }

    /**
     * Runs the superclass frame first. While the inherited texture size is not positive, it only
     * clears the surface and returns.
     */
    @Override
    public void onDrawFrame(GL10 unused)
    {
        super.onDrawFrame(unused);

        checkGlError("onDrawFrame");

        if (mTextureWidth <= 0 || mTextureHeight <= 0)
        {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            return;
        }


        float[] kc;
        float a, kca;

        // Copies the parameters under the lock that setAlpha and setColorKey use, so one frame
        // never sees a half-written key colour, and the GL calls below run outside the lock.
        synchronized (this)
        {
            kc = new float[]{keyColor[0], keyColor[1], keyColor[2]};
            a = alpha;
            kca = keyColorAccuracy;
        }


        int srcW = mTextureWidth;
        int srcH = mTextureHeight;

        // On a size change, the source quad, the projection and the texture storage (null data)
        // are rebuilt at the new size. For example, going from 1280x720 to 1920x1080 reallocates a
        // 1920x1080 RGBA texture; an unchanged size skips this block.
        if (srcW != srcWidth || srcH != srcHeight)
        {
            srcWidth  = srcW;
            srcHeight = srcH;

            updateSrcPositions();

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, srcWidth, srcHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

            checkGlError("onRebuildIntermediateTexture");

            Matrix.orthoM(srcMvpMatrix, 0, 0f, srcWidth, 0f, srcHeight, -1, 1);
        }

        //
        // paint src
        //
        GLES20.glDisable(GLES20.GL_BLEND);
        // With blending off, the shader output, including the zero alpha of keyed pixels, is
        // written unchanged instead of being mixed with the target.
        GLES20.glDisable(GLES20.GL_DITHER);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        checkGlError("glActiveTexture");

        //set viewport
        GLES20.glViewport(0, 0, srcWidth, srcHeight);
        // Rendering at source resolution maps each source pixel to one texel of the intermediate
        // texture.
        checkGlError("glViewport");

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        checkGlError("glBindTexture");

        // Makes the intermediate texture the colour target of the offscreen framebuffer. The 2D
        // binding is then dropped, so the texture being written is not also bound on unit 0 during
        // the draw.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        checkGlError("glBindFramebuffer");

        //set target for writting
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,GLES20.GL_TEXTURE_2D, texture, 0);
        checkGlError("glFramebufferTexture2Dr");
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        checkGlError("unbind texture");

        //set as source
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, getGLSurfaceTexture());
        checkGlError("bind oes");

        GLES20.glUseProgram(srcProgramHandle);
        checkGlError("bind program");

        srcPositions.position(0);
        GLES20.glVertexAttribPointer(srcPositionHandle, POSITION_DATA_SIZE, GLES20.GL_FLOAT, false, 0, srcPositions);
        GLES20.glEnableVertexAttribArray(srcPositionHandle);
        checkGlError("send src positions");

        srcTextureCoordinates.position(0);
        GLES20.glVertexAttribPointer(srcTextureCoordinateHandle, TEXTURE_COORDINATES_DATA_SIZE, GLES20.GL_FLOAT, false, 0, srcTextureCoordinates);
        GLES20.glEnableVertexAttribArray(srcTextureCoordinateHandle);
        checkGlError("send src texture");


        GLES20.glUniformMatrix4fv(srcMvpMatrixHandle, 1, false, srcMvpMatrix, 0);
        GLES20.glUniform1i(srcTextureUniformHandle, 0);

        // set parameters
        GLES20.glUniform3fv(keyColorHandle, 1, kc, 0);
        GLES20.glUniform1f(keyColorAccuracyHandle, kca);
        GLES20.glUniform1f(alphaHandle, a);

        checkGlError("send src params");

        // Clears to the transparent black set in onSurfaceCreated, then draws six vertices as two
        // triangles covering the target.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        checkGlError("src clear");
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        checkGlError("src glDrawArrays");

        checkGlError("src painted");

        //unbind target
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,0);

        //
        // paint dst
        //

        checkGlError("start dst");
        // Back on the default framebuffer, the intermediate texture is stretched over the whole
        // surface whatever the source size.
        GLES20.glViewport(0, 0, dstWidth, dstHeight);
        checkGlError("view port");

        GLES20.glUseProgram(dstProgramHandle);

        dstPositions.position(0);
        GLES20.glVertexAttribPointer(dstPositionHandle, POSITION_DATA_SIZE, GLES20.GL_FLOAT, false, 0, dstPositions);
        GLES20.glEnableVertexAttribArray(dstPositionHandle);

        dstTextureCoordinates.position(0);
        GLES20.glVertexAttribPointer(dstTextureCoordinateHandle, TEXTURE_COORDINATES_DATA_SIZE, GLES20.GL_FLOAT, false, 0, dstTextureCoordinates);
        GLES20.glEnableVertexAttribArray(dstTextureCoordinateHandle);

        GLES20.glUniformMatrix4fv(dstMvpMatrixHandle, 1, false, dstMvpMatrix, 0);

        // Samples the texture filled by the first pass, through unit 0.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(dstTextureUniformHandle, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);

        checkGlError("allPainted");
    }

    /**
     * Records the surface size and rebuilds the output projection and quad. For example, a
     * 1280x720 surface gives a quad from (0,0) to (1280,720) and a projection that maps that range
     * to clip space.
     */
    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height)
    {
        Log.i(TAG, "onSurfaceChanged: " + width + "x" + height);

        super.onSurfaceChanged(gl10, width, height);

        dstWidth  = width;
        dstHeight = height;

        Matrix.orthoM(dstMvpMatrix, 0, 0f, dstWidth, 0f, dstHeight, -1, 1);

        updateDstPositions();
    }


    /**
     * onDrawFrame uses the programs and handles set here without checking them, so this must
     * finish first.
     */
    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig)
    {
        Log.i(TAG, "onSurfaceCreated");

        super.onSurfaceCreated(gl10, eglConfig);

        // Old objects are deleted first. Resetting the source size to -1 makes the next frame
        // allocate storage for the new texture.
        if (texture >= 0)
        {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glDeleteTextures(1, new  int [] { texture }, 0);
            texture   = -1;
            srcWidth  = -1;
            srcHeight = -1;
        }

        if (framebuffer >= 0)
        {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glDeleteFramebuffers(1, new  int [] { framebuffer }, 0);
            framebuffer = -1;
        }

        // The framebuffer gets no attachment here; onDrawFrame attaches the texture on every
        // frame.
        int [] buffer = new int[1];
        GLES20.glGenFramebuffers(1, buffer, 0);

        framebuffer = buffer[0];
        texture = createTexture();

        // Transparent black is the colour used by both clears in onDrawFrame.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);

        String srcVertexShader = getVertexShader();
        String srcFragmentShader = getSrcFragmentShader();
        String dstFragmentShader = getDstFragmentShader();

        // One compiled vertex shader is linked into both programs; each name array lists that
        // program's uniforms and attributes.
        int vertexShaderHandle = ShaderHelper.compileShader(GLES20.GL_VERTEX_SHADER, srcVertexShader);
        int srcFragmentShaderHandle = ShaderHelper.compileShader(GLES20.GL_FRAGMENT_SHADER, srcFragmentShader);
        int dstFragmentShaderHandle = ShaderHelper.compileShader(GLES20.GL_FRAGMENT_SHADER, dstFragmentShader);

        srcProgramHandle = ShaderHelper.createAndLinkProgram(vertexShaderHandle, srcFragmentShaderHandle,
                new String[] {"u_MvpMatrix", "a_Position", "a_TexCoord", "u_TextureUnit", "u_KeyColor", "u_Accuracy", "u_Alpha"});

        dstProgramHandle = ShaderHelper.createAndLinkProgram(vertexShaderHandle, dstFragmentShaderHandle,
                new String[] {"u_MvpMatrix", "a_Position", "a_TexCoord", "u_TextureUnit"});

        checkGlError("onCreateSurface");

        // Locations are read after linking; a name the linked program does not use yields -1.
        srcMvpMatrixHandle   = GLES20.glGetUniformLocation(srcProgramHandle, "u_MvpMatrix");
        srcTextureUniformHandle = GLES20.glGetUniformLocation(srcProgramHandle, "u_TextureUnit");
        srcPositionHandle = GLES20.glGetAttribLocation(srcProgramHandle, "a_Position");
        srcTextureCoordinateHandle = GLES20.glGetAttribLocation(srcProgramHandle, "a_TexCoord");
        keyColorHandle = GLES20.glGetUniformLocation(srcProgramHandle, "u_KeyColor");
        keyColorAccuracyHandle = GLES20.glGetUniformLocation(srcProgramHandle, "u_Accuracy");
        alphaHandle = GLES20.glGetUniformLocation(srcProgramHandle, "u_Alpha");

        dstMvpMatrixHandle = GLES20.glGetUniformLocation(dstProgramHandle, "u_MvpMatrix");
        dstTextureUniformHandle = GLES20.glGetUniformLocation(dstProgramHandle, "u_TextureUnit");
        dstPositionHandle = GLES20.glGetAttribLocation(dstProgramHandle, "a_Position");
        dstTextureCoordinateHandle = GLES20.glGetAttribLocation(dstProgramHandle, "a_TexCoord");

        checkGlError("allHandles");

        // Uses the current output size, which is still 1920x1080 if onSurfaceChanged has not yet
        // run.
        Matrix.orthoM(dstMvpMatrix, 0, 0f, dstWidth, 0f, dstHeight, -1, 1);

        checkGlError("onAllPrepared");
    }

    /**
     * Maps 0..255 linearly to 0..1 and clamps values outside that range: 128 gives about 0.502,
     * 300 gives 1.0 and -5 gives 0.0.
     */
    @Override
    public void setAlpha(int alpha)
    {
        synchronized (this)
        {
            log("setAlpha(" + alpha + ")");
            if (alpha > 255)
                this.alpha = 1.0f;
            else if (alpha < 0)
                this.alpha = 0.0f;
            else
                this.alpha = (float) (alpha / 255.0);

            log("using alpha: " + this.alpha);
        }
    }

    /**
     * Keeps the low 8 bits of each component (256 becomes 0, -1 becomes 255) and scales it to
     * 0..1, so (255, 128, 0) becomes about (1.0, 0.502, 0.0). The positive accuracy switches
     * keying on, and nothing in this class sets it negative again.
     */
    @Override
    public void setColorKey(int red, int green, int blue)
    {
        synchronized (this)
        {
            log("setColorKey(): " + red + "," + green + "," + blue);
            keyColor[0] = (float) ((red & 0xFF) / 255.0);
            keyColor[1] = (float) ((green & 0xFF) / 255.0);
            keyColor[2] = (float) ((blue & 0xFF) / 255.0);
            keyColorAccuracy = 0.0011764705f;
            log("keyColor(): " + keyColor[0] + "," + keyColor[1] + "," + keyColor[2]);
        }
    }

    /**
     * Allocates a new direct buffer with two pixel-unit triangles, (0,h)-(0,0)-(w,h) and
     * (0,0)-(w,0)-(w,h), all at z = 0.
     */
    public void updateDstPositions()
    {
        float w = dstWidth;
        float h = dstHeight;

        float [] positionData =
                {
                        0.0f,    h,     0.0f,
                        0.0f, 0.0f, 0.0f,
                        w, h,     0.0f,
                        0.0f, 0.0f, 0.0f,
                        w, 0.0f, 0.0f,
                        w, h,     0.0f };

        dstPositions =
                ByteBuffer
                        .allocateDirect(positionData.length * BYTES_PER_FLOAT)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();

        dstPositions.put(positionData).position(0);
    }

    /**
     * Builds the same quad from srcWidth and srcHeight; only onDrawFrame calls it, after storing
     * the positive source size.
     */
    public void updateSrcPositions()
    {
        float w = srcWidth;
        float h = srcHeight;

        float [] positionData =
                {
                        0.0f,    h,     0.0f,
                        0.0f, 0.0f, 0.0f,
                        w, h,     0.0f,
                        0.0f, 0.0f, 0.0f,
                        w, 0.0f, 0.0f,
                        w, h,     0.0f };

        srcPositions =
                ByteBuffer
                        .allocateDirect(positionData.length * BYTES_PER_FLOAT)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();

        srcPositions.put(positionData).position(0);
    }
}
