/*
 * Builds and draws one scene of tracked content. The constructor turns a Content description into
 * renderers for 3D models, the first video, buttons, images and texts, and starts their downloads.
 * It then sorts them by Z and makes them visible. setModelMatrix and setProjectionMatrix store the
 * matrices that draw and findClickable use, and prepare and draw walk the renderers in ascending
 * Z. Gestures reach the mesh renderers only while active, and reset hides everything, releases
 * textures and cancels model loads.
 */
package com.galtelix.roar.vuforia.scene;

import android.content.Context;
import android.opengl.Matrix;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.galtelix.roar.controller.ShaderManager;
import com.galtelix.roar.helpers.StringUtils;
import com.galtelix.roar.model.data.IClickableRoarObject;
import com.galtelix.roar.model.roar.Button;
import com.galtelix.roar.model.roar.Content;
import com.galtelix.roar.model.roar.Image;
import com.galtelix.roar.model.roar.Model;
import com.galtelix.roar.model.roar.Src;
import com.galtelix.roar.model.roar.Text;
import com.galtelix.roar.model.roar.Video;
import com.galtelix.roar.vuforia.MatrixUtils;
import com.galtelix.roar.vuforia.loader.ImageLoadListener;
import com.galtelix.roar.vuforia.loader.Loader;
import com.galtelix.roar.vuforia.loader.Loader.LoadCallback;
import com.galtelix.roar.vuforia.loader.ModelLoader;
import com.galtelix.roar.vuforia.render.BasicTexturedRenderer;
import com.galtelix.roar.vuforia.render.FlippedRenderer;
import com.galtelix.roar.vuforia.render.HitTestable;
import com.galtelix.roar.vuforia.render.MeshData;
import com.galtelix.roar.vuforia.render.MeshRenderer;
import com.galtelix.roar.vuforia.render.Renderable;
import com.galtelix.roar.vuforia.render.TexturedQuad;
import com.galtelix.roar.vuforia.render.TexturedRenderer;
import com.galtelix.roar.vuforia.render.TouchListener;
import com.galtelix.roar.vuforia.texture.Texture;
import com.vuforia.Matrix44F;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class ObjectRenderer implements RenderableContainer {
    private static final String logTag = "b";
    /**
     * Copy-on-write, so draw and prepare can iterate while addRenderable appends without a
     * ConcurrentModificationException.
     */
    private final List<Renderable> renderables = new CopyOnWriteArrayList<Renderable>();
    /**
     * Staging list: the add methods append here, and the constructor sorts it by Z and copies it
     * into renderables, the list that prepare, draw, findRenderableById and getZOrder read.
     */
    private final List<Renderable> sortedRenderables = new ArrayList<Renderable>();
    /**
     * Holds one ModelLoader per addModel call; hasModels checks its size and reset cancels each
     * loader, but the list is never cleared, so hasModels stays true after reset.
     */
    private final List<Loader> models = new ArrayList<Loader>();
    /**
     * When filled by the constructor, tap targets sit here in the order added: the video, then
     * buttons, then texts; images and models are never added.
     */
    private final List<HitTestable> clickables = new ArrayList<HitTestable>();
    /**
     * Mesh renderers that receive rotate and scale gestures.
     */
    private final List<TouchListener> updatables = new ArrayList<TouchListener>();
    /**
     * Set by setModelMatrix; draw copies it for each renderable, and findClickable wraps it for
     * each hit test.
     */
    private final Matrix44F modelMatrix = new Matrix44F();
    /**
     * Only findClickable reads this; draw takes its projection as a parameter instead.
     */
    private final Matrix44F projectionMatrix = new Matrix44F();
    private final ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Width and height are passed unchanged to the constructor of every renderer created here.
     */
    private final float width;
    private final float height;
    private RefreshListener refreshListener;
    /**
     * Gates rotate and scale, and is passed to each renderable's draw.
     */
    private AtomicBoolean active;
    private AtomicBoolean mirrored;
    private ShaderManager renderContext;
    /**
     * Scratch matrix reused by draw for every renderable; draw is synchronized, so two draws on
     * one instance cannot overwrite it at the same time.
     */
    private float[] tempMatrix = new float[16];
    private WeakListener listener;

    public ObjectRenderer(float width, float height) {
        this.width = width;
        this.height = height;
        active = new AtomicBoolean(false);
        mirrored = new AtomicBoolean(false);
    }

    @Override
    public void setRenderContext(ShaderManager renderContext) {
        this.renderContext = renderContext;
    }

    @Override
    public void setActive(boolean active) {
        this.active.set(active);
    }

    @Override
    public void setMirrored(boolean mirrored) {
        this.mirrored.set(mirrored);
    }

    @Override
    public boolean hasModels() {
        return models.size() != 0;
    }

    public float getZOrder() {
        // After construction renderables is in ascending Z, so the last entry has the greatest Z;
        // e.g. items at 0.2 and 1.5 give 1.5. An empty list gives 0.
        float z = renderables.isEmpty() ? 0 : renderables.get(renderables.size() - 1).getPosZ();
        Log.d(logTag, "getZOrder: " + z);
        return z;
    }

    public ObjectRenderer(Context context, String baseUrl, Content content,
                          float width, float height, LoadCallback listener) {
        this(width, height);

        // Items are added in this order: models, the first video, buttons, images, texts.
        // Collections.sort is stable, so items of equal Z keep this order and draw in it.
        addModels(context, listener, baseUrl, content.getModels());
        addVideos(content.getVideos());
        addButtons(baseUrl, content.getButtons());
        addImages(baseUrl, content.getImages());
        addTexts(baseUrl, content.getTexts());
        Collections.sort(sortedRenderables, new Comparator<Renderable>() {
            @Override
            public int compare(Renderable r1, Renderable r2) {
                return compareByZOrder(r1, r2);
            }

            public int compareByZOrder(Renderable r1, Renderable r2) {
                float pos1 = r1.getPosZ();
                float pos2 = r2.getPosZ();
                // Ties return 0 so that equal items keep their order; e.g. Z 0.5 against 0.2
                // returns 1, which places the 0.2 item first so it draws first.
                if (pos1 == pos2) {
                    return 0;
                } else if (pos1 > pos2) {
                    return 1;
                } else {
                    return -1;
                }
            }
        });

        // renderables is final, so the sorted order is put in by clearing and refilling it.
        renderables.clear();
        renderables.addAll(sortedRenderables);

        // Only the constructor sets visibility to true; once reset hides the renderables, nothing
        // here shows them again.
        for (int i = 0, size = renderables.size(); i < size; i++) {
            Renderable renderable = renderables.get(i);
            renderable.setVisible(true);
        }

    }

    @Override
    public void refreshContent() {
        // Does nothing unless a listener was set through setRefreshListener.
        if (refreshListener != null)
            refreshListener.refresh();
    }

    private void addVideos(List<Video> videos) {
        if (videos == null || videos.isEmpty())
            return;
        // Only the first video is used, and any further entries are ignored.
        addVideo(videos.get(0));
    }

    private void addModels(Context context, LoadCallback listener, String baseUrl, List<Model> models) {

        if (models == null || models.isEmpty())
            return;
        for (int i = 0, size = models.size(); i < size; i++) {
            final Model model = models.get(i);
            addModel(context, listener, baseUrl, model);
        }
    }

    private void addTexts(String baseUrl, List<Text> texts) {
        if (texts == null || texts.isEmpty())
            return;
        for (int i = 0, size = texts.size(); i < size; i++) {
            final Text text = texts.get(i);
            addText(text, baseUrl);
        }
    }

    private void addImages(String baseUrl, List<Image> images) {

        if (images == null || images.isEmpty())
            return;
        for (int i = 0, size = images.size(); i < size; i++) {
            final Image image = images.get(i);
            addImage(baseUrl, image);
        }
    }

    private void addButtons(String baseUrl, List<Button> buttons) {

        if (buttons == null || buttons.isEmpty())
            return;
        for (int i = 0, size = buttons.size(); i < size; i++) {
            final Button button = buttons.get(i);
            addButton(baseUrl, button);
        }
    }

    @Override
    public void reset() {
        sortedRenderables.clear();
        // Clearing updatables stops rotate and scale from reaching the mesh renderers. renderables
        // and clickables are kept, so findRenderableById and findClickable still see the hidden
        // items.
        updatables.clear();
        for (int i = 0, size = renderables.size(); i < size; i++) {
            final Renderable renderable = renderables.get(i);
            renderable.setVisible(false);
            renderable.releaseTextures();

        }
        // Cancels each ModelLoader started by addModel; the loaders stay in models.
        for (int i = 0, size = models.size(); i < size; i++) {
            models.get(i).cancel();
        }
    }

    public void addModel(Context context, final LoadCallback callback, String baseUrl, final Model model) {
        // Creates the mesh renderer and starts its download from the model's data URL, resolved
        // against baseUrl. It registers the renderer for gestures and drawing but not for tapping.
        MeshRenderer modelRenderer = new MeshRenderer(model.getTransform(), width, height);
        // The field keeps only the WeakListener of the latest model. The loader is given it and
        // reports through it to both the callback and this renderer.
        listener = new WeakListener(modelRenderer, callback);
        final ModelLoader loader = new ModelLoader(
                context, listener, StringUtils.resolveUrl(baseUrl, model.getData().getSrc().getDataUrl()));
        loader.load();
        updatables.add(modelRenderer);

        models.add(loader);

        sortedRenderables.add(modelRenderer);
    }


    public void addText(Text text, String baseUrl) {
        final Src src = text.getData().getSrc();
        // Works like addImage, but always loads the source data URL and also registers the
        // renderer as clickable.
        final BasicTexturedRenderer renderable = new BasicTexturedRenderer(text.getTransform(), width, height);
        final Texture texture = new Texture();
        final String url = StringUtils.resolveUrl(baseUrl, src.getDataUrl());
        // The requested size is the transform size truncated to int, e.g. 120.7 x 40.9 requests
        // 120 x 40.
        // Each load gets an ImageAware of its own, so items showing the same URL do not cancel
        // one another's loads.
        imageLoader.displayImage(url, new NonViewAware(new ImageSize((int) (text.getTransform()
                .getWidth()), (int) (text.getTransform().getHeight())), ViewScaleType.CROP), new ImageLoadListener(texture));
        renderable.addTexture(texture);
        sortedRenderables.add(renderable);

        clickables.add(renderable);
        // The content object records the renderer's hashCode, the key that findRenderableById
        // matches.
        text.setIndex(renderable.hashCode());
    }

    public void addImage(String baseUrl, Image image) {
        final Src src = image.getData().getSrc();
        // Images get a TexturedRenderer and are not added to clickables, so taps never select
        // them.
        final TexturedRenderer renderable = new TexturedRenderer(image.getTransform(), width, height);
        final Texture texture = new Texture();
        final String croppedUrl = image.getData().getCroppedUrl();
        // A non-empty cropped URL wins; when it is null or empty, the source data URL is used.
        // Either is resolved against baseUrl.
        String url = StringUtils.
                resolveUrl(baseUrl, TextUtils.isEmpty(croppedUrl) ? src.getDataUrl() : croppedUrl);
        imageLoader.displayImage(url, new NonViewAware(new ImageSize((int) (image.getTransform()
                .getWidth()), (int) (image.getTransform().getHeight())), ViewScaleType.CROP), new ImageLoadListener(texture));
        renderable.addTexture(texture);
        image.setIndex(renderable.hashCode());
        sortedRenderables.add(renderable);

    }

    public void addButton(String baseUrl, Button button) {
        final Src src = button.getData().getSrc();

        // Buttons use a FlippedRenderer, which is given the autorotate3d flag, and they are
        // clickable.
        final FlippedRenderer renderable =
                new FlippedRenderer(button.getTransform(), width, height, button.getData().isAutorotate3d());
        final Texture texture = new Texture();

        final String croppedUrl = button.getData().getCroppedUrl();
        final String url = StringUtils.
                resolveUrl(baseUrl, TextUtils.isEmpty(croppedUrl) ? src.getDataUrl() : croppedUrl);
        imageLoader.displayImage(url, new NonViewAware(new ImageSize((int) (button.getTransform()
                .getWidth()), (int) (button.getTransform().getHeight())), ViewScaleType.CROP), new ImageLoadListener(texture));
        renderable.addTexture(texture);
        clickables.add(renderable);

        button.setIndex(renderable.hashCode());
        sortedRenderables.add(renderable);
    }

    public void addVideo(Video video) {
        // The quad gets the chroma key colour; the video is clickable, and no URL is loaded for it
        // here.
        final TexturedQuad renderable =
                new TexturedQuad(video.getTransform(), width, height, video.getChromaKeyColor());
        final Texture texture = new Texture();
        // No image is loaded for the video texture here; status 0 lets the first render create it.
        texture.setStatus(0);
        renderable.addTexture(texture);
        clickables.add(renderable);
        video.setIndex(renderable.hashCode());
        sortedRenderables.add(renderable);
    }

    /**
     * Linear search of renderables for the first entry whose hashCode equals the index stored by
     * setIndex. Returns null when none matches, including items that exist only in
     * sortedRenderables.
     */
    public Renderable findRenderableById(int index) {
        Renderable required = null;
        for (int i = 0, size = renderables.size(); i < size; i++) {
            final Renderable r = renderables.get(i);
            if (r.hashCode() == index) {
                required = r;
                break;
            }
        }
        return required;
    }

    public void addRenderable(Renderable renderable) {
        // Appends at the end without re-sorting, so the item draws after the Z-sorted ones and
        // becomes the one getZOrder reports.
        renderables.add(renderable);
    }

    public boolean isEmpty() {
        return renderables.isEmpty();
    }

    @Override
    public void prepare(float targetWidth, float targetHeight) {
        // Every renderable is prepared, hidden ones included.
        for (int i = 0, size = renderables.size(); i < size; i++) {
            final Renderable renderable = renderables.get(i);
            // Passes whatever setRenderContext last stored, which is null until that method is
            // called.
            renderable.render(renderContext, targetWidth, targetHeight);
        }
    }

    /**
     * Static, so every ObjectRenderer shares this tint; setTargetFound on any instance changes the
     * alpha that all of them draw with.
     */
    private static final float[] tintColor = new float[]{1f, 1f, 1f, 1f};

    @Override
    public synchronized void draw(float[] projectionMatrix) {
        float[] m = modelMatrix.getData();
        for (int i = 0, size = renderables.size(); i < size; i++) {
            final Renderable renderable = renderables.get(i);
            if (!renderable.isVisible()) continue;

            // The copy is redone for every renderable because scaleM below flips tempMatrix in
            // place; without it, a second mirrored item would be flipped twice and show
            // unmirrored. When the model matrix has no data, tempMatrix keeps its previous
            // contents.
            if (m != null) {
                System.arraycopy(m, 0, tempMatrix, 0, tempMatrix.length);
            }

            // the axis to flip for a mirrored image depends on the device
            if (mirrored.get()) {
                // With -1 as x, scaleM negates the first column of the matrix, flipping the
                // model's X axis on shamu devices; elsewhere it negates the second column, the Y
                // axis.
                if (Build.DEVICE.equals("shamu"))
                    Matrix.scaleM(tempMatrix, 0, -1, 1, 1);
                else
                    Matrix.scaleM(tempMatrix, 0, 1, -1, 1);

            }

            renderable.setColor(tintColor);
            // computeModelView combines the per-item matrix with the projection passed in, and the
            // active flag is passed through unchanged.
            renderable.draw(active.get(), renderable.computeModelView(tempMatrix, projectionMatrix));
        }
    }

    /**
     * Returns the first clickable, searched from the last added back, whose hitTest accepts the
     * view point (x, y). Returns null when none matches or nothing is clickable.
     */
    public HitTestable findClickable(int viewWidth, int viewHeight, float x, float y,
                                     IClickableRoarObject.ActionCallback callback) {
        HitTestable item = null;
        if (clickables.size() == 0) return item;
        // Inverted once, since the projection matrix is the same for every clickable.
        Matrix44F inverseProjection = MatrixUtils.invert(projectionMatrix);
        // Searching backwards tests texts before buttons and buttons before the video, so where
        // they overlap the item added later wins.
        for (int i = clickables.size() - 1; i >= 0; i--) {
            HitTestable clickable = clickables.get(i);
            // Each clickable gets its own Matrix44F built from modelMatrix.
            Matrix44F tmp = new Matrix44F(modelMatrix);
            if (clickable.hitTest(tmp, inverseProjection, viewWidth, viewHeight, x, y)) {
                item = clickable;
                break;
            }
        }
        return item;
    }


    @Override
    public void setModelMatrix(float[] mm) {
        // The stored data is read by draw on the next call and by findClickable.
        modelMatrix.setData(mm);
    }

    @Override
    public void setProjectionMatrix(float[] projectionMatrix) {
        this.projectionMatrix.setData(projectionMatrix);
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean rotate(float x, float y, float alpha) {
        boolean r = false;
        // Gestures are forwarded only while active, to each mesh renderer in updatables. After
        // reset empties that list, this does nothing.
        if (active.get()) {
            for (int i = 0; i < updatables.size(); i++) {
                updatables.get(i).rotate(x, y, alpha);
            }
        }
        return r;
    }


    @Override
    public boolean scale(float scaleFactor) {
        boolean r = false;
        // Only while active, every mesh renderer receives the same factor; e.g. 1.2 goes unchanged
        // to each one.
        if (active.get()) {
            for (int i = 0; i < updatables.size(); i++) {
                updatables.get(i).scale(scaleFactor);
            }
        }
        return r;
    }


    @Override
    public void setTargetFound(boolean t) {
        // A held target halves the alpha of the tint used by every draw call.
        tintColor[3] = t ? 0.5f : 1f;
    }

    public void setRefreshListener(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    public static interface RefreshListener {
        void refresh();
    }

    // Forwards load results to the callback and the mesh renderer without keeping them alive.
    private static class WeakListener implements LoadCallback {
        /**
         * Weak references let the renderer and the callback be collected while a load is still
         * running; each result is dropped for whichever of them has gone.
         */
        private WeakReference<MeshRenderer> renderableRef;
        private WeakReference<LoadCallback> listenerRef;

        public WeakListener(MeshRenderer renderable, LoadCallback listener) {
            this.renderableRef = new WeakReference<MeshRenderer>(renderable);
            this.listenerRef = new WeakReference<LoadCallback>(listener);
        }

        @Override
        public void onLoaded(MeshData data) {
            // The callback hears of the mesh before the renderer receives it through setMeshData.
            LoadCallback listener = listenerRef.get();
            if (listener != null) {
                listener.onLoaded(data);
            }
            MeshRenderer renderable = renderableRef.get();
            if (renderable != null) {
                renderable.setMeshData(data);
            }
        }

        @Override
        public void onError(Exception e) {

            LoadCallback listener = listenerRef.get();
            if (listener != null) {
                listener.onError(e);
            }
            MeshRenderer renderable = renderableRef.get();
            if (renderable != null) {
                // On failure the renderer is hidden, so draw skips it while prepare still renders
                // it.
                renderable.setVisible(false);
            }

        }
    }
}
