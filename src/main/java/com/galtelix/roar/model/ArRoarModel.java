/*
 * Builds and drives the AR scene for one roar. attach creates an ObjectRenderer from the roar's AR
 * content, then adds a video quad with play-button and spinner overlays, a spinner over a 3D model
 * and an audio player, and records which entities answer clicks. When there is a video, the model
 * registers as the renderer's refresh listener, and refresh uses the video player's state to
 * update the texture and switch the overlays. The touch, rotate, scale, refresh and depth methods
 * use the tracker, so attach must run first.
 */
package com.galtelix.roar.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.ArrayMap;

import com.galtelix.roar.capture.VideoTextureHelper;
import com.galtelix.roar.helpers.BitmapUtils;
import com.galtelix.roar.helpers.StringUtils;
import com.galtelix.roar.model.data.IClickableRoarObject;
import com.galtelix.roar.model.roar.Audio;
import com.galtelix.roar.model.roar.BaseEntity;
import com.galtelix.roar.model.roar.Content;
import com.galtelix.roar.model.roar.Crop;
import com.galtelix.roar.model.roar.Data;
import com.galtelix.roar.model.roar.Marker;
import com.galtelix.roar.model.roar.Model;
import com.galtelix.roar.model.roar.Roar;
import com.galtelix.roar.model.roar.RoarContentNew;
import com.galtelix.roar.model.roar.Src;
import com.galtelix.roar.model.roar.Transform;
import com.galtelix.roar.model.roar.Video;
import com.galtelix.roar.player.PlayerEvents;
import com.galtelix.roar.player.exo.ExoBackend;
import com.galtelix.roar.vuforia.scene.ObjectRenderer;
import com.galtelix.roar.vuforia.scene.RenderableContainer;
import com.galtelix.roar.vuforia.loader.Loader;
import com.galtelix.roar.vuforia.render.HitTestable;
import com.galtelix.roar.vuforia.render.MeshData;
import com.galtelix.roar.vuforia.render.QuadRenderer;
import com.galtelix.roar.vuforia.render.SpinningRenderer;
import com.galtelix.roar.vuforia.render.TexturedQuad;
import com.galtelix.roar.vuforia.render.TexturedRenderer;
import com.galtelix.roar.vuforia.texture.Texture;
import com.uc.alchemy.R;

import java.util.List;

public class ArRoarModel implements RoarModel, ObjectRenderer.RefreshListener {
    private static final String LOG_TAG = "c";

    /**
     * Created only in setupVideo, together with videoPlayer. refresh reaches applyState only when
     * videoPlayer is set, so the overlays exist by then.
     */
    private QuadRenderer playButton;
    /**
     * Clickable entities keyed by their index. A new map is created on each attach.
     */
    private ArrayMap<Integer, IClickableRoarObject> clickables;
    private VideoTextureHelper videoPlayer;
    /**
     * Playback position restored on resume. It is captured when playback starts and when the video
     * pauses.
     */
    private int savedPosition;

    private final String id;
    /**
     * Width and height of the marker crop, read once in the constructor.
     */
    private final float[] cropSize;

    private QuadRenderer modelLoader;
    private QuadRenderer loaderQuad;
    /**
     * Set once the model load has finished, whether it succeeded or failed. setupModel can then
     * hide a spinner that it creates after the callback has already run.
     */
    private volatile boolean modelLoadEnded;

    /**
     * Given to the ObjectRenderer in attach. Success and error both only hide the model spinner.
     */
    private Loader.LoadCallback modelLoadCallback = new Loader.LoadCallback() {
        @Override
        public void onLoaded(MeshData meshData) {
            hideModelLoader();
        }

        @Override
        public void onError(Exception e) {
            hideModelLoader();
        }
    };

    /**
     * Renderer built in attach. It is null before attach, and it stays null when the content has
     * no roar.
     */
    private ObjectRenderer tracker;

    @Override
    public RenderableContainer getTrackedTarget() {
        return getTracker();
    }

    private ExoBackend audioPlayer;
    private final RoarContentNew content;

    /**
     * The content must already hold a roar with a marker crop, because the crop size is read here.
     */
    private ArRoarModel(String id, RoarContentNew content) {
        this.content = content;
        this.id = id;

        final Crop crop = content.getRoar().getMarker().getCrop();
        cropSize = new float[]{ crop.getWidth(), crop.getHeight()};
    }

    public static RoarModel fromContent(String id, RoarContentNew content) {
        return new ArRoarModel(id, content);
    }

    /**
     * Each entity is cast to IClickableRoarObject and stored under its index. A later entity with
     * the same index replaces an earlier one, and a null or empty list adds nothing.
     */
    private void addClickables(List<? extends BaseEntity> items) {
        if (items == null || items.isEmpty()) {
            return;
        }

        int i = 0;
        for (int c = items.size(); i < c; i++) {
            BaseEntity entity = items.get(i);
            clickables.put(entity.getIndex(), (IClickableRoarObject) entity);
        }
    }

    /**
     * Only the first video is used. Its quad is found by the video's index, kept hidden until
     * playback starts, and given a VideoCallback that loads the video once its texture exists. The
     * play button and the spinner are then added above it.
     */
    private void setupVideo(final Context context, Marker marker, Content arContent) {
        final List<Video> videos = arContent.getVideos();
        if (videos == null || videos.isEmpty()) {
            return;
        }
        
        videoPlayer = new VideoTextureHelper();
        final Video video = videos.get(0);
        clickables.put(video.getIndex(), video);


        final TexturedQuad videoQuad = (TexturedQuad) tracker.findRenderableById(video.getIndex());
        videoPlayer.setPlaybackStartListener(new PlayerEvents.PlaybackStartListener() {
            @Override
            public void onStarted() {
                // Position is captured and the quad shown only once playback has actually
                // started.
                savedPosition = videoPlayer.getCurrentPosition();
                videoQuad.setVisible(true);
            }
        });
        videoQuad.setVisible(false);
        videoQuad.addTexture(new VideoCallback(context, video, videoPlayer));
        // Registering here means refresh is called only for content that has a video.
        tracker.setRefreshListener(this);

        float markerWidth = marker.getCrop().getWidth();
        float markerHeight = marker.getCrop().getHeight();

        Bitmap iconBmp;
        // From Lollipop the play icon drawable goes through BitmapUtils.drawableToBitmap. Older
        // versions use the platform play icon, whose drawable is cast to BitmapDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            iconBmp = BitmapUtils.drawableToBitmap(
                    context.getResources().getDrawable(R.drawable.ic_play_circle_outline_black_24dp));
        }
        else
        {
            iconBmp = ((BitmapDrawable) context.getResources().getDrawable(android.R.drawable.ic_media_play)).getBitmap();
        }

        // The overlay starts from the video's transform with all rotation set to zero.
        Transform t = new Transform(video.getTransform());
        t.setRotX(0f);
        t.setRotY(0f);
        t.setRotZ(0f);
        

        // The overlay is a square half the size of the video's smaller side. For a video 4 wide
        // and 2 high, s = min(2/2, 4/2) = 1.
        float s = Math.min(t.getHeight() / 2f, t.getWidth() / 2f);

        
        t.setHeight(s);
        t.setWidth(s);
        // Placed five units above the tracker's z order so it sits in front of the video quad.
        t.setZ(tracker.getZOrder() + 5f);

        playButton = new TexturedRenderer(t, markerWidth, markerHeight);
        Texture playButtonTexture = new Texture();
        playButtonTexture.loadBitmap(iconBmp);
        playButton.addTexture(playButtonTexture);
        tracker.addRenderable(playButton);
        
        Drawable drawable = context.getResources().getDrawable(R.drawable.video_loader_shape);
        // The shape drawable is given its intrinsic size as bounds before it is loaded into a
        // texture.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

        // The spinner uses a fresh transform with the same size and z as the play button, so the
        // two overlays cover the same square.
        t = new Transform(video.getTransform());
        t.setRotX(0f);
        t.setRotY(0f);
        t.setRotZ(0f);

        t.setWidth(s);
        t.setHeight(s);
        t.setZ(tracker.getZOrder() + 5f);

        loaderQuad = new SpinningRenderer(t, markerWidth, markerHeight);
        Texture loaderTexture = new Texture();
        loaderTexture.loadDrawable(drawable);
        loaderQuad.addTexture(loaderTexture);

        tracker.addRenderable(loaderQuad);
    }

    @Override
    public void attach(Context context) {
        // Null content throws. A null roar returns early with no tracker, so isEmpty reports true.
        if (content == null) {
            throw new UnsupportedOperationException();
        }

        Roar r = content.getRoar();
        if (r == null) {
            return;
        }
        final Content arContent = r.getArContent();
        
        // The tracker is built first because every setup step adds renderables to it and
        // setupModel reads its depth.
        tracker = new ObjectRenderer(context, r.getCloudFrontPath(), arContent,
                r.getMarker().getCrop().getWidth(), r.getMarker().getCrop().getHeight(), modelLoadCallback);

        // The map must exist before setupVideo puts the video into it.
        clickables = new ArrayMap<>();
        setupVideo(context, r.getMarker(), arContent);
        setupModel(context, r.getMarker(), arContent);
        // The audio URL is resolved against the roar's CloudFront path.
        setupAudio(context, arContent, content.getRoar().getCloudFrontPath());

        addClickables(arContent.getButtons());
        addClickables(arContent.getTexts());
    }

    private void hideModelLoader() {
        // The flag is set even when the spinner does not exist yet, so setupModel can hide it once
        // it is created.
        modelLoadEnded = true;
        if (modelLoader != null) {
            modelLoader.setVisible(false);
        }
    }

    /**
     * Only the first model gets a spinner. Its side is the smaller of the model's width and
     * height; for a model 3 wide and 2 high, size is 2. The spinner has no rotation, is passed
     * through propScale with the transform's scale, gets depth 1, and sits 1.5 above the tracker's
     * z order.
     */
    private void setupModel(final Context context, Marker marker, Content arContent) {
        final List<Model> models = arContent.getModels();

        if (models != null && !models.isEmpty()) {
            final Model model = models.get(0);

            float markerWidth = marker.getCrop().getWidth();
            float markerHeight = marker.getCrop().getHeight();

            Transform t = new Transform(model.getTransform());
            float size = Math.min(t.getHeight(), t.getWidth()) ;

            Drawable drawable = context.getResources().getDrawable(R.drawable.video_loader_shape);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

            t = new Transform(model.getTransform());
            t.setRotX(0f);
            t.setRotY(0f);
            t.setRotZ(0f);

            t.setWidth(size);
            t.setHeight(size);
            t.propScale(t.getScale());
            t.setDepth(1);
            t.setZ(getTrackerDepth() + 1.5f);

            modelLoader = new SpinningRenderer(t, markerWidth, markerHeight);
            Texture loaderTexture = new Texture();
            loaderTexture.loadDrawable(drawable);
            modelLoader.addTexture(loaderTexture);

            tracker.addRenderable(modelLoader);
            // A load that ended before the spinner existed could not hide it.
            if (modelLoadEnded) {
                hideModelLoader();
            }
        }
    }

    /**
     * Only the first audio is used. audioPlayer is assigned at once, but loading is posted to the
     * main looper, so the player may not be loaded yet when attach returns.
     */
    private void setupAudio(final Context context, final Content arContent, final String cloudFrontPath) {
        final List<Audio> audios = arContent.getAudios();
        if (audios == null || audios.isEmpty()) {
            return;
        }
        audioPlayer = new ExoBackend();
        final Data data = audios.get(0).getData();

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                String path =
                        StringUtils.resolveUrl(cloudFrontPath, data.getSrc().getDataUrl());
                audioPlayer.load(context,
                        path,
                        true,
                        data.isAutorepeat(),
                        0);
                // The stored maximum volume is a percentage, cast to float before dividing so it
                // is not truncated. For example, 80 gives 0.8.
                float volume = (float)data.getMaxVolume() / 100f;
                audioPlayer.setVolume(volume);
            }
        });
    }

    @Override
    public String getUuid() {
        return id;
    }

    @Override
    public void onTouch(int x, int y, float lx, float ly, IClickableRoarObject.ActionCallback callback) {
        // The renderer hit-tests the touch coordinates. No hit does nothing.
        HitTestable hitTestable = tracker.findClickable(x, y, lx, ly, callback);
        if (hitTestable == null) {

            return;
        }
        // The clickable is looked up by the hit object's hashCode among the entity indexes. If
        // nothing matches, the touch is ignored.
        IClickableRoarObject clickable = clickables.get(hitTestable.hashCode());
        if (clickable != null) {
            clickable.onClick(callback);
        }
    }

    @Override
    public boolean rotate(float x, float y, float alpha) {
        return tracker.rotate(x, y, alpha);
    }

    @Override
    public boolean scale(float scaleFactor) {
        return tracker.scale(scaleFactor);
    }

    /**
     * Bit 2 marks valid content, and bit 1 marks a roar shown as a product that has product data.
     * Valid product content gives 3, and null content gives 0.
     */
    @Override
    public int getContentType() {
        if (content == null) {
            return 0;
        }
        return (content.isValid() ? 2 : 0) |
                (content.getRoar().getIsShownAsProduct() && content.getRoar().getProductData() != null
                ? 1 : 0);
    }

    @Override
    public RoarContentNew getContent() {
        return content;
    }

    public ObjectRenderer getTracker() {
        return tracker;
    }

    /**
     * When the quad's texture is ready, binds it to the player and posts the video's data to a
     * main-thread handler. The handler loads the data URL with the video's autoplay and repeat
     * flags. Releasing the texture releases the player.
     */
    private static class VideoCallback implements TexturedQuad.TextureCallback {
        private final Context context;
        private final Video video;
        private final VideoTextureHelper player;
        private final Handler handler;

        public VideoCallback(final Context context, final Video video, final VideoTextureHelper player) {
            this.context = context;
            this.video = video;
            this.player = player;

            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // Message code 1 is the only one onTextureReady sends, so any other message
                    // does nothing here.
                    if (msg.what == 1) {
                        Data data = (Data) msg.obj;
                        Src src = data.getSrc();
                        player.load(context,
                                src.getDataUrl(),
                                data.isAutoplay(),
                                data.isAutorepeat(),
                                0);
                    }
                }
            };
        }

        @Override
        public void onTextureReady(int textureId) {
            player.bindTexture(textureId);
            Message.obtain(handler, 1, video.getData()).sendToTarget();
        }

        @Override
        public void onReleased() {
            player.release();
        }
    }

    // Player states 0, 1, 2 and 4 show the play button, state 5 shows the loader.
    private void applyState(int state) {
        switch (state) {
            case 0:
            case 1:
            case 2:
            case 4:
                playButton.setVisible(true);
                loaderQuad.setVisible(false);
                break;
            case 5:
                playButton.setVisible(false);
                loaderQuad.setVisible(true);
                break;
            // Any other state, 3 included, hides both overlays.
            default:
                playButton.setVisible(false);
                loaderQuad.setVisible(false);
                break;
        }
    }

    @Override
    public void refresh() {
        // Content without a video has no player, so refresh does nothing.
        if (videoPlayer == null) {
            return;
        }
        int state = videoPlayer.getState();
        // In state 3 the video texture is updated on every refresh.
        if (state == 3) {
            videoPlayer.updateAndGetTextureId();
        }
        applyState(state);
    }

    /**
     * Pausing records the position and pauses. Resuming from states 0, 1, 2 or 4 pauses, seeks to
     * the saved position and plays, and state 0 restarts from position 0. In state 3 the position
     * is recorded and the player pauses, and other states do nothing.
     */
    @Override
    public void setPaused(boolean paused) {
        if (videoPlayer == null) {
            return;
        }
        if (paused) {
            savedPosition = videoPlayer.getCurrentPosition();
            videoPlayer.pause();
        } else {
            if (videoPlayer.getState() == 1 ||
                    videoPlayer.getState() == 4 ||
                    videoPlayer.getState() == 2 ||
                    videoPlayer.getState() == 0)
            {
                videoPlayer.pause();
                if (videoPlayer.getState() == 0) {
                    savedPosition = 0;
                }
                videoPlayer.seekAndPlay(savedPosition);
                // The position is recaptured right after the seek, so a later resume starts from
                // where playback resumed.
                savedPosition = videoPlayer.getCurrentPosition();
            } else if (videoPlayer.getState() == 3) {
                savedPosition = videoPlayer.getCurrentPosition();
                videoPlayer.pause();
            }
        }
    }

    @Override
    public void stop() {
        // The video is paused; it is released with its quad. The model is dropped after stop, so
        // the audio player is released.
        setPaused(true);
        if (audioPlayer != null) {
            audioPlayer.release();
        }
    }

    /**
     * Empty when attach built nothing to show or play: no renderables and no audio.
     */
    @Override
    public boolean isEmpty() {
        // Audio-only content counts as non-empty right after attach, because audioPlayer is
        // assigned before its load is posted.
        return tracker == null || (tracker.isEmpty() && audioPlayer == null);
    }

    /**
     * An invalidated model is dropped by its owner, so its players stop and the audio player is
     * released; the video player is released with its quad when the container is reset.
     */
    @Override
    public void setInvalidated(boolean invalidated) {
        if (!invalidated) {
            return;
        }
        stop();
        if (audioPlayer != null) {
            audioPlayer.release();
        }
    }

    @Override
    public boolean isCompleted() {
        // Without a video the model never completes. With one, completion means player state 6.
        if (videoPlayer == null) {
            return false;
        }
        return videoPlayer.getState() == 6;
    }

    /**
     * Reads the tracker's z order, so attach must have built the tracker first.
     */
    public float getTrackerDepth() {
        return tracker.getZOrder();
    }
}
