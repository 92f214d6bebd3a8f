/*
 * Runs the AR scanner screen. It owns the tracker session callbacks, a GL view with its renderer,
 * and a loader that fetches the recognized item's content. When the session reports a target,
 * onTargetFound sets isProcessing and sends message 0 to the handler, which restarts the loader;
 * onLoadFinished then stores roarResult, starts playback and hides the overlay. Atomic flags and
 * overlayVisible tie session callbacks to UI work routed through the handler. The lifecycle order
 * matters: onStart obtains VuforiaConfig, onResume resumes it, onPause pauses it, and onStop shuts
 * it down and drops it.
 */
package com.galtelix.roar.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.galtelix.roar.UcAlchemyApplication;
import com.galtelix.roar.analytics.AnalyticsHelper;
import com.galtelix.roar.camera.CameraHelper;
import com.galtelix.roar.capture.ScreenRecorder;
import com.galtelix.roar.controller.ArController;
import com.galtelix.roar.controller.ArRenderer;
import com.galtelix.roar.geo.GeoLocationManager;
import com.galtelix.roar.geo.tasks.GeoBroadcastTask;
import com.galtelix.roar.helpers.AppPrefs;
import com.galtelix.roar.helpers.StringUtils;
import com.galtelix.roar.model.NullRoarModel;
import com.galtelix.roar.model.RoarModel;
import com.galtelix.roar.network.connectivity.NetworkUtils;
import com.galtelix.roar.network.provider.api.RecognitionRequest;
import com.galtelix.roar.notification.DeepLinkHandler;
import com.galtelix.roar.ui.browser.CustomTabsLauncher;
import com.galtelix.roar.ui.browser.PermissionDialogs;
import com.galtelix.roar.ui.browser.TimeoutTimer;
import com.galtelix.roar.ui.callbacks.MapPresenter;
import com.galtelix.roar.ui.callbacks.MapScreen;
import com.galtelix.roar.ui.dialog.MessageDialogFragment;
import com.galtelix.roar.ui.fragments.RoarViewerFragment;
import com.galtelix.roar.ui.loaders.RoarDetailLoader;
import com.galtelix.roar.ui.views.GLView;
import com.galtelix.roar.vuforia.TargetInfoProvider;
import com.galtelix.roar.vuforia.VuforiaApplicationException;
import com.galtelix.roar.vuforia.VuforiaConfig;
import com.galtelix.roar.vuforia.VuforiaSession;
import com.galtelix.roar.vuforia.data.Metadata;
import com.galtelix.roar.vuforia.scene.RenderableContainer;
import com.uc.alchemy.R;
import com.uc.alchemy.services.NetworkIntentService;
import com.uc.alchemy.tracking.TrackerFactory;
import com.vuforia.CameraDevice;
import com.vuforia.State;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The renderer, viewer and presenter call back into this activity through ArController,
 * DetailProvider and MapScreen for tracking control, camera settings, sizes and the current model.
 */
public class MainActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<RoarModel>, ArController,
        DetailProvider, MapScreen {
    private static final String TAG = "MainActivity";

    private ViewGroup surfaceViewHolder;
    private GLView glView;

    private ArRenderer renderer;
    private View scanLine;
    private TranslateAnimation scanAnimation;

    private PermissionDialogs permissionDialogs;
    /**
     * Copied from the networkError flag of the last search error shown. When the overlay is
     * visible, onBackPressed finishes the activity after the default back handling if it is set.
     */
    private boolean finishOnBack;

    /**
     * A recognition waiting for a renderer. startRecognition and selectCamera set it, and
     * onSurfaceReady posts it once and clears it.
     */
    private Runnable pendingRecognition;
    /**
     * Set by startRecognition; onLoadFinished then gives the renderer a 320 by 480 target size
     * once and clears the flag.
     */
    private boolean hasPendingUrl;

    /**
     * Fires from the timer created in startScanning. stopScanning here also cancels and drops that
     * timer.
     */
    private TimeoutTimer.TimeoutListener timeoutListener = new TimeoutTimer.TimeoutListener() {
        @Override
        public void timeout() {
            permissionDialogs.showEmptyRoarError();
            stopScanning();
        }
    };

    private TimeoutTimer timeoutTimer;

    /**
     * The loaded item, or null when none is loaded. It is set in onLoadFinished and cleared by
     * resetScanner, resetState and selectCamera, so readers other than the active-item paths must
     * check for null.
     */
    public RoarModel roarResult;

    private VuforiaConfig vuforiaManager;
    private VuforiaSession vuforiaSession;
    private ScreenRecorder screenRecorder;

    /**
     * Read once in onCreate from remote config and used as the scanning timeout in startScanning.
     */
    private long adCheckingInterval;

    private double baseDistance;
    /**
     * True when the next re-find of the active marker should report a recognition. onTargetLost
     * sets it and onTargetFound consumes it, so one report is sent per lose-and-find cycle.
     */
    private AtomicBoolean sendPending = new AtomicBoolean(false);
    /**
     * True while a loaded item with a non-zero content type is playing. It switches both target
     * callbacks from loading new items to re-tracking the active one.
     */
    public AtomicBoolean roarActive = new AtomicBoolean();

    private boolean trackingEnabled = true;


    /**
     * Last search error code shown. onResume and onResumeFragments reset it to 0 so the same code
     * can be shown again.
     */
    private int lastErrorCode = 0;
    private AtomicBoolean isProcessing = new AtomicBoolean(false);
    /**
     * Last state requested through setOverlayVisible. Several paths set it to false first, so the
     * following setOverlayVisible(true) always sends a message.
     */
    private boolean overlayVisible = false;


    private GeoLocationManager locationManager;


    /**
     * Set through setPresenter and may be null, so each use checks it.
     */
    private MapPresenter scannerView;

    private CameraHelper permissionHelper;
    /**
     * Set when the presenter shows a camera permission request; onResume restarts the activity
     * once the permission is found granted.
     */
    private boolean awaitingPermission;
    private int cameraDirection = CameraDevice.CAMERA_DIRECTION.CAMERA_DIRECTION_BACK;

    private BroadcastReceiver recognitionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Only actions containing this name are handled. A null extra shows the generic
            // no-recognitions message, an Error shows its own message, and any other parcelable is
            // ignored.
            if (intent.getAction().contains("ACTION_INCREASE_IMAGE_RECOGNITIONS")) {

                Parcelable errorModel = intent.getParcelableExtra("EXTRA_ACTION_RESULT");

                if (errorModel == null) {
                    showError(getString(R.string.no_recognitions_roar_error_message));
                } else if (errorModel instanceof com.galtelix.roar.network.model.Error) {
                    showError(((com.galtelix.roar.network.model.Error) errorModel).getMessage());
                }
            }
        }
    };

    /**
     * Failed connections are ignored. On connect, the last known location goes to the presenter if
     * one is set.
     */
    private GeoLocationManager.GeoListener locationListener = new GeoLocationManager.GeoListener() {
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
        }

        @Override
        public void onConnected(Bundle bundle) {
            if (scannerView != null) {
                scannerView.updateLocation(locationManager.getLastLocation());
            }
        }
    };


    // 0: start loading the recognized item, 1: show a message, 2: toggle the overlay
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // The handler is built with no looper while the activity is constructed, so it runs on
            // the main thread, and session callbacks route their UI work through it.
            switch (msg.what) {
                case 0:
                    hideScanLine();
                    // Restarting loader 0 drops any earlier load for that id and passes the bundle
                    // holding ITEM_DATA_UUID; forceLoad starts loading at once.
                    getSupportLoaderManager()
                            .restartLoader(0, msg.getData(), MainActivity.this).forceLoad();
                    break;

                case 1:
                    if (scannerView != null) {
                        scannerView.showMessage((String) msg.obj);
                    }
                    break;

                case 2:
                    // obj holds the Boolean boxed by setOverlayVisible.
                    boolean show = (boolean) msg.obj;

                    if (scannerView != null) {
                        scannerView.setControlsVisible(show);
                        // Hiding the controls while an item is active opens the viewer with that
                        // item's sharing link.
                        if (!show && roarActive.get()) {
                            scannerView.showViewer(true, roarResult.getContent().getRoar().getSharingLink());
                        }
                    }

                    if (trackingEnabled != show) {
                        trackingEnabled = show;
                    }
                    break;
            }
        }
    };

    /**
     * Queues message 1 so the presenter shows the text on the main thread. Callers pass null in
     * several reset paths, and it goes to showMessage as is.
     */
    private void showError(String errorMessage) {
        Message message = Message.obtain();
        message.what = 1;
        message.obj = errorMessage;
        handler.sendMessage(message);
    }

    /**
     * Session callbacks. Found and lost events drive both first recognition and re-tracking of the
     * active item; the rest handle surface setup, readiness and errors.
     */
    private VuforiaSession.Callback vuforiaListener = new VuforiaSession.Callback() {
        @Override
        public void onTargetFound(State state, final String itemId,
                                  Metadata metadata) {
            // While a load is in progress, every further target event is ignored.
            if (!isProcessing.get()) {

                if (roarActive.get()) {

                    // With an item active, only its own marker counts; any other marker returns
                    // with no action.
                    if (itemId.equals(roarResult.getUuid())) {
                        int min = 2;

                        // Content types below 2 skip re-tracking: type 1 returns here, while type
                        // 2 goes on to the empty check.
                        if (roarResult.getContentType() < min) return;

                        // Resetting overlayVisible first forces the overlay message even if it is
                        // already shown.
                        if (roarResult.isEmpty()) {
                            overlayVisible = false;
                            setOverlayVisible(true);
                            showError(getString(R.string.empty_roar_error_message));
                            return;
                        }

                        // Sends one recognition request and one analytics event for this re-find,
                        // then clears the flag so later frames do not send again.
                        if (sendPending.get()) {
                            RecognitionRequest recognitionRequest = new RecognitionRequest();
                            recognitionRequest.setMarkerId(itemId);
                            AnalyticsHelper.logItemEvent("SCANNER", "SUCCESSFUL_RECOGNITION", itemId);
                            NetworkIntentService.enqueueAction(getApplicationContext(), recognitionRequest, false);
                            sendPending.set(false);
                        }

                        // While the marker is held, tracking stops and the overlay is hidden.
                        renderer.setTracking(false);
                        setOverlayVisible(false);
                    }

                    return;
                }
                if (scannerView != null) {
                    // hideControls touches presenter views, so it is posted to the handler rather
                    // than run here.
                    handler.post(() -> hideControls());
                }
                // This stays set until onLoadFinished or onLoaderReset clears it. Meanwhile
                // onTargetFound, onTargetLost, startScanning and stopScanning do nothing.
                isProcessing.set(true);

                Bundle bundle = new Bundle();
                bundle.putString("ITEM_DATA_UUID", itemId);

                Message msg = Message.obtain();
                msg.setData(bundle);
                msg.what = 0;

                // Any earlier item's tracked container is reset before a new item loads.
                if (roarResult != null) {
                    final RenderableContainer container = roarResult.getTrackedTarget();
                    if (container != null) container.reset();
                }

                // Message 0 hides the scan line and starts the loader for itemId.
                handler.sendMessage(msg);

                if (renderer != null) {
                    renderer.setFrameCount(10);
                }
            }
        }

        private void hideControls() {
            scannerView.setControlsVisible(false);
        }

        @Override
        public void onTargetLost() {

            // While a load is in progress, a lost target changes nothing.
            if (isProcessing.get()) return;

            if (roarActive.get()) {

                int min = 2;
                // Types 2 and up keep the item loaded and arm re-tracking. Lower types end the
                // item: playback stops and the message is cleared with null.
                if (roarResult.getContentType() >= min) {
                    if (roarResult.isEmpty()) {
                        setOverlayVisible(true);

                        showError(getString(R.string.empty_roar_error_message));
                        return;
                    }

                    // Close the viewer once on the first unbinding of the marker and remember it
                    if (AppPrefs.getBoolean(getApplicationContext(), "IS_FIRST_TIME_UNBIND_MARKER", true)) {
                        RoarViewerFragment viewerFragment = (RoarViewerFragment) getSupportFragmentManager()
                                .findFragmentByTag("RoarViewerFragment");

                        if (viewerFragment != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    viewerFragment.requestClose();
                                }
                            });

                            AppPrefs.putBoolean(getApplicationContext(),
                                    "IS_FIRST_TIME_UNBIND_MARKER", false);
                        }
                    }

                    // The next onTargetFound for the same marker will send a recognition, and
                    // resetLoaded lets the renderer load the target again.
                    sendPending.set(true);
                    renderer.setTracking(true);
                    renderer.resetLoaded();
                } else {
                    sendPending.set(true);
                    roarActive.set(false);
                    sendPending.set(false);
                    renderer.stopPlayback();
                    showError(null);
                }
            }
        }

        @Override
        public void onSurfaceReady() {
            // The GL view and renderer are created here, before onVuforiaReady, which adds the
            // view and starts playback on the renderer.
            glView = new GLView(getApplicationContext());
            glView.init(true, 16, 0);
            renderer = new ArRenderer(getApplicationContext(),
                    MainActivity.this, vuforiaManager);

            renderer.setRecorder(screenRecorder);
            renderer.setFrameCount(10);

            glView.setRenderer(renderer);

            // A recognition that came before the renderer existed runs now.
            if (pendingRecognition != null) {
                handler.post(pendingRecognition);
                pendingRecognition = null;
            }

            // Only the background alpha is cleared here; onResume sets the background drawable
            // again.
            surfaceViewHolder.getBackground().setAlpha(0);

            // Start location updates
            locationManager.requestUpdate(getApplicationContext(), (int) ((UcAlchemyApplication) getApplicationContext())
                    .getRemoteConfig().getLong("app_id"));
        }

        @Override
        public int getFrameCount() {
            return 0;
        }

        @Override
        public void onVuforiaReady() {
            // Relies on onSurfaceReady having created renderer and glView.
            renderer.setPlaying(true);

            final ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content);

            // Remove a previously added GL view
            if (rootView.getChildCount() > 1 && rootView.getChildAt(0) instanceof GLView)
                rootView.removeViewAt(0);

            // Index 0 places the GL view beneath the layout's other content.
            rootView.addView(glView, 0, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            startTracker();
        }


        @Override
        public void onInitError(String errorMessage) {
            // Posted to the holder view so the dialog is shown on the main thread. Any shown
            // message dialog is dismissed first, so only one is on screen.
            surfaceViewHolder.post(new Runnable() {
                @Override
                public void run() {
                    DialogFragment prev = (DialogFragment) getSupportFragmentManager()
                            .findFragmentByTag(MessageDialogFragment.TAG);
                    if (prev != null) {
                        prev.dismiss();
                    }

                    MessageDialogFragment.newInstance(getString(R.string.INIT_ERROR), errorMessage, true)
                            .show(getSupportFragmentManager(), MessageDialogFragment.TAG);

                }
            });
        }

        @Override
        public void onSearchError(final int errorCode, double timeStamp, boolean networkError) {
            // Early errors are ignored. With baseDistance at its default 0, a time stamp of 4.9 is
            // dropped and 5.0 passes. The same error code is also not shown twice in a row.
            if (timeStamp < baseDistance + 5d) return;
            if (errorCode == lastErrorCode) return;

            lastErrorCode = errorCode;
            MainActivity.this.finishOnBack = networkError;

            // The runnable reads lastErrorCode when it runs, not the errorCode argument.
            surfaceViewHolder.post(new Runnable() {
                @Override
                public void run() {
                    DialogFragment prev = (DialogFragment) getSupportFragmentManager()
                            .findFragmentByTag(MessageDialogFragment.TAG);
                    if (prev != null) {
                        prev.dismiss();
                    }
                    MessageDialogFragment.newInstance(TargetInfoProvider.getTitle(getApplicationContext(), lastErrorCode),
                            TargetInfoProvider.getMessage(getApplicationContext(), lastErrorCode), true)
                            .show(getSupportFragmentManager(), MessageDialogFragment.TAG);
                }
            });
        }

        @Override
        public void onCameraStateChanged() {
            // The permission request is hidden only when the camera permission is now granted. The
            // presenter is attached either way.
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
                if (scannerView != null) {
                    scannerView.showPermissionRequest(false);
                }
            }
            if (scannerView != null) {
                scannerView.attach(getApplicationContext());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AnalyticsHelper.setCurrentScreen(this, "SCANNER");

        // finish() does not end onCreate, so the setup below still runs for this instance.
        if (AppPrefs.isFirstLaunch(this)) {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            startActivity(new Intent(this, TutorialActivity.class));
            finish();
        }

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        permissionHelper = new CameraHelper();
        locationManager = ((UcAlchemyApplication) getApplication()).getLocationManager();

        adCheckingInterval = ((UcAlchemyApplication) getApplication()).getRemoteConfig()
                .getLong("no_ad_checking_interval_setting");


        permissionDialogs = new PermissionDialogs(this);

        setContentView(R.layout.activity_main);

        // A new session is created per onCreate, and its callback is set before any tracking
        // starts.
        vuforiaSession = TrackerFactory.createTracker();
        vuforiaSession.setCallback(vuforiaListener);

        surfaceViewHolder = (ViewGroup) findViewById(R.id.surface_view_holder);



        setupScanLine();

        final Intent intent = getIntent();
        // A deep link may call startRecognition before the renderer exists; the recognition then
        // waits in pendingRecognition.
        handleIntent(intent);

        TextView poweredByRoarTextView = (TextView) findViewById(R.id.tv_powered_by_roar);
        poweredByRoarTextView.setMovementMethod(LinkMovementMethod.getInstance());
        final SpannableStringBuilder poweredByText = new SpannableStringBuilder(poweredByRoarTextView.getText());
        // Takes the first underline span in the layout text and swaps it for a clickable span that
        // opens the remote-config link. The text must hold at least one UnderlineSpan, or indexing
        // the empty array throws.
        UnderlineSpan span = poweredByText.getSpans(0, poweredByText.length(), UnderlineSpan.class)[0];
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                CustomTabsLauncher.openUrl(MainActivity.this, ((UcAlchemyApplication) getApplication()).getRemoteConfig().getString("powered_by_roar_link"));
            }
        };

        StringUtils.replaceSpan(poweredByText, span, clickableSpan);
        poweredByRoarTextView.setText(poweredByText);
    }

    private void handleIntent(Intent intent) {
        if (intent != null) {
            DeepLinkHandler.handle(MainActivity.this, intent, new DeepLinkHandler.MarkerIdCallback() {
                @Override
                public void onMarkerId(String markerId) {
                    MainActivity.this.startRecognition(markerId);
                }
            });
        }
    }

    /**
     * Feeds a marker id into the same path as a tracked target by calling onTargetFound directly.
     * It does nothing without camera permission or for an empty id. With a renderer present, the
     * scanner is reset and the call posted; otherwise onSurfaceReady runs it.
     */
    public void startRecognition(final String uuid) {
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
            if (!TextUtils.isEmpty(uuid)) {
                hasPendingUrl = true;
                pendingRecognition = new Runnable() {
                    @Override
                    public void run() {
                        vuforiaListener.onTargetFound(null, uuid, null);
                    }
                };

                if (renderer != null) {
                    resetScanner();
                    handler.post(pendingRecognition);
                }
            }
        }
    }

    private void setupScanLine() {
        scanLine = findViewById(R.id.scan_line);
        scanLine.setVisibility(View.GONE);

        // The line moves from the parent's top (0) to its bottom (1), taking 4 seconds each way,
        // reversing forever at constant speed.
        scanAnimation = new TranslateAnimation(
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, 0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 1f);
        scanAnimation.setDuration(4000);
        scanAnimation.setRepeatCount(Animation.INFINITE);
        scanAnimation.setRepeatMode(TranslateAnimation.REVERSE);
        scanAnimation.setInterpolator(new LinearInterpolator());
    }

    private void startTracker() {
        try {
            // A start failure is only logged.
            vuforiaManager.startTracker(cameraDirection);
        } catch (VuforiaApplicationException exception) {
            Log.e(TAG, exception.getErrorMessage());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // An open viewer is popped so it is not left over when the screen returns.
        if (getSupportFragmentManager().findFragmentByTag("RoarViewerFragment") != null) {
            getSupportFragmentManager().popBackStack();
        }

        Log.d(TAG, "onPause");
        hideScanLine();

        if (glView != null) {
            glView.setVisibility(View.INVISIBLE);
            glView.onPause();
        }

        if (vuforiaManager != null) {
            try {
                vuforiaManager.pause();
            } catch (VuforiaApplicationException exception) {
                Log.e(TAG, exception.getErrorMessage());
            }
        }

        // An item that is still loaded is stopped and dropped, and the overlay shown again.
        if (roarResult != null) {
            resetScanner();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see the newest intent.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (ActivityCompat.checkSelfPermission(this, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
            if (awaitingPermission) {
                // The camera permission was granted after a request: restart the activity
                awaitingPermission = false;
                restartActivity();
                return;
            }
        }

        lastErrorCode = 0;
        // onStop shuts the manager down and onStart fetches it again, so the session is attached
        // on every resume. Clearing isProcessing keeps an interrupted load from blocking target
        // events.
        vuforiaManager.setSession(vuforiaSession);
        isProcessing.set(false);

        if (surfaceViewHolder != null)
            surfaceViewHolder.setBackgroundResource(R.drawable.background);

        try {
            vuforiaManager.resume();
        } catch (VuforiaApplicationException e) {
            Log.e(TAG, e.getErrorMessage());
        }

        if (glView != null) {
            glView.setVisibility(View.VISIBLE);
            glView.onResume();
        }

        // Forcing the flag false makes the next call send the show message even if the overlay is
        // already up.
        overlayVisible = false;
        setOverlayVisible(true);
    }

    private void setOverlayVisible(boolean showOverlay) {
        // Messages go out only on a change: with overlayVisible true, a call with true sends
        // nothing, and a call with false sends message 2 and stores false.
        if (showOverlay != overlayVisible) {
            Message msg = Message.obtain();
            msg.what = 2;
            msg.obj = showOverlay;
            handler.sendMessage(msg);
            overlayVisible = showOverlay;
        }
    }

    /**
     * Returns the screen to idle scanning. stopScanning does nothing while a load is in progress,
     * and renderer must already exist because it is used without a null check.
     */
    private void resetScanner() {
        stopScanning();
        roarActive.set(false);
        sendPending.set(false);

        if (roarResult != null) {
            roarResult.stop();
        }

        renderer.stopPlayback();
        setOverlayVisible(true);
        roarResult = null;
    }

    @Override
    public void onBackPressed() {
        AnalyticsHelper.logItemEvent("SCANNER", "CLICK_ON", "BACK");

        // While a permission rationale is needed, back presses are swallowed.
        if (!permissionDialogs.isRationaleNeeded()) {
            RoarViewerFragment fragment = (RoarViewerFragment)
                    getSupportFragmentManager().findFragmentByTag("RoarViewerFragment");

            if (fragment != null) {
                // The viewer handles back first. If it declines, any deferred recognition is
                // replaced by a reset, and a loaded item is reset with its held target released.
                if (!fragment.handleBackPress()) {
                    if (pendingRecognition != null) {
                        pendingRecognition = new Runnable() {
                            @Override
                            public void run() {
                                showError(null);
                                overlayVisible = false;
                                resetScanner();
                                System.gc();
                            }
                        };
                    }

                    if (roarResult != null) {
                        showError(null);
                        overlayVisible = false;
                        resetScanner();
                        vuforiaSession.releaseTarget();

                        System.gc();
                    }
                }
            } else {
                // With the overlay visible, back behaves normally. Otherwise the active item is
                // cleared and the scanner reset instead.
                if (overlayVisible) {
                    super.onBackPressed();

                    if (finishOnBack) {
                        finish();
                    }
                } else {
                    showError(null);
                    resetScanner();
                    System.gc();
                }
            }
        }

    }

    @Override
    protected void onResumeFragments() {

        MessageDialogFragment detailFragment = (MessageDialogFragment) getSupportFragmentManager()
                .findFragmentByTag(MessageDialogFragment.TAG);

        // A message dialog flagged for error checking is closed once the network is connected. The
        // tracker is then initialized if it is not yet, or the error code is cleared so errors can
        // show again.
        if (detailFragment != null && detailFragment.getNeedCheckError() && NetworkUtils.isConnected(this)) {
            detailFragment.dismiss();

            if (!vuforiaManager.isInitialized()) {
                startVuforia();
            } else {
                lastErrorCode = 0;
            }
        }

        super.onResumeFragments();
        if (scannerView != null) {
            scannerView.setLocationListener(locationManager);
        }
    }

    @Override
    public Loader<RoarModel> onCreateLoader(int i, Bundle bundle) {
        String uuid = bundle.getString("ITEM_DATA_UUID");
        AnalyticsHelper.logItemEvent("SCANNER", "SUCCESSFUL_RECOGNITION", uuid);

        if (scannerView != null) {
            scannerView.setProgressVisible(true);
            scannerView.onLoadingStarted();
        }
        // The scanning timer is cancelled so it cannot report an empty result during the load.
        cancelTimeout();

        // The loader gets the item uuid and the remote-config app id.
        return new RoarDetailLoader(getApplicationContext(), uuid, ((UcAlchemyApplication) getApplication()).getRemoteConfig().getLong("app_id"));
    }

    @Override
    public void onLoadFinished(Loader<RoarModel> loader, RoarModel roar) {

        if (roar != null) {
            this.roarResult = roar;
            // Content type 0 means nothing to play: the else branch stops everything and, unless
            // the model is a completed NullRoarModel, shows the empty-result error.
            if (roar.getContentType() != 0) {
                this.roarActive.set(true);
                setOverlayVisible(false);
                this.renderer.startPlayback(this.roarResult.getTrackedTarget());
                // Items started from a deep link get a fixed target size.
                if (hasPendingUrl) {
                    renderer.setTargetSize(new float[]{320f, 480f});
                    hasPendingUrl = false;
                }
                this.isProcessing.set(false);

            } else {
                isProcessing.set(false);
                roarActive.set(false);
                sendPending.set(false);
                renderer.stopPlayback();
                stopScanning();
                if (roarResult instanceof NullRoarModel) {
                    NullRoarModel model = (NullRoarModel) roarResult;
                    overlayVisible = false;

                    // A completed NullRoarModel returns quietly: the overlay is shown, progress is
                    // hidden and no error appears.
                    if (model.isCompleted()) {
                        overlayVisible = false;
                        setOverlayVisible(true);

                        if (scannerView != null) {
                            scannerView.setProgressVisible(false);
                        }

                        roarResult = null;
                        return;
                    }
                }

                showError(getString(R.string.empty_roar_error_message));
            }

        } else {
            // A null result releases processing and resets the scanner.
            isProcessing.set(false);
            resetScanner();
        }

        if (scannerView != null) {
            scannerView.setProgressVisible(false);
        }
    }

    @Override
    public void onLoaderReset(Loader<RoarModel> loader) {
        isProcessing.set(false);
    }

    @Override
    public void setFlashEnabled(boolean flashEnabled) {
        permissionHelper.setFlashTorch(this, flashEnabled);
    }


    @Override
    public void setAutoFocusEnabled(boolean autoFocusEnabled) {
        permissionHelper.setAutoFocus(this, autoFocusEnabled);
    }

    @Override
    public boolean selectCamera(int direction) {
        // Returns false when no item is loaded.
        if (roarResult == null) return false;

        // Changing the camera direction needs a tracker deinit and a fresh initialize.
        cameraDirection = direction;
        roarResult.setInvalidated(true);
        vuforiaManager.deinitTracker();
        startVuforia();
        // The id is read before roarResult is cleared so the deferred recognition can reload the
        // same item.
        final String id = roarResult.getUuid();

        roarActive.set(false);
        sendPending.set(false);

        if (renderer != null) renderer.stopPlayback();
        roarResult = null;

        // Not posted here; onSurfaceReady runs it once the new surface is ready.
        pendingRecognition = new Runnable() {
            @Override
            public void run() {
                vuforiaListener.onTargetFound(null, id, null);
            }
        };

        return true;
    }


    @Override
    public void setPresenter(MapPresenter presenter) {
        this.scannerView = presenter;
        if (scannerView != null) {
            // Without camera permission, the presenter shows a request and onResume will restart
            // the activity once it is granted.
            if (ActivityCompat.checkSelfPermission(this, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
                awaitingPermission = true;
                scannerView.showPermissionRequest(true);
            }

            scannerView.setLocationListener(locationManager);
        }
    }


    @Override
    public float[] getModelViewMatrix() {
        return renderer != null
                ? renderer.getModelViewMatrix()
                : null;
    }

    @Override
    public void startScanning() {
        // Scanning does not start while a load is in progress.
        if (!isProcessing.get()) {
            vuforiaSession.startTracking();

            // The timer uses the remote-config interval. On timeout it shows the empty-result
            // error and stops scanning.
            timeoutTimer = new TimeoutTimer(adCheckingInterval, timeoutListener);
            timeoutTimer.start();

            scanLine.setVisibility(View.VISIBLE);
            scanLine.setAnimation(scanAnimation);
        }
    }

    @Override
    public void stopScanning() {
        Log.d(TAG, "stopTracking: input");
        // While a load is in progress the call is ignored, so tracking and the scan line stay as
        // they are.
        if (!isProcessing.get()) {
            Log.d(TAG, "stopTracking: real stop traking");
            vuforiaSession.stopTracking();
            cancelTimeout();
            hideScanLine();
        }
    }

    @Override
    public RoarModel getModel() {
        return roarResult;
    }

    private void hideScanLine() {
        // Posted to the view so it can be called from session callbacks off the main thread.
        scanLine.post(new Runnable() {
            @Override
            public void run() {
                scanLine.setVisibility(View.GONE);
                scanLine.clearAnimation();
            }
        });
    }


    @Override
    public void requestCameraPermission() {
        permissionHelper.requestCameraPermission(this);
    }

    @Override
    public void showMicrophonePermissionSnackbar() {
        permissionDialogs.showMicrophonePermissionSnackbar();
    }

    @Override
    public ScreenRecorder getScreenRecorder() {
        return screenRecorder;
    }

    private void cancelTimeout() {
        // Nulling the field makes repeated calls harmless.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    @Override
    public int getWidth() {
        return vuforiaManager.getViewWidth();
    }

    @Override
    public int getHeight() {
        return vuforiaManager.getViewHeight();
    }

    @Override
    public int getState() {
        return vuforiaSession.getState();
    }

    // Forwards the camera permission result to the permission helper
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 4321) {
            boolean result = permissionHelper.handlePermissionResult(this, permissions, grantResults);

            // A result the helper rejects clears the wait and restarts the activity; the presenter
            // is told the result either way.
            if (!result) {
                awaitingPermission = false;
                restartActivity();
            }

            if (scannerView != null) {
                scannerView.showPermissionRequest(result);
            }
        } else {
            // Other request codes go to permissionDialogs; codes it does not handle fall through
            // to the default handler.
            boolean result = permissionDialogs.onPermissionResult(getApplicationContext(),
                    requestCode,
                    permissions,
                    grantResults);

            if (!result) {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

    }

    private void restartActivity() {
        // onStop is called directly first, so the receiver, handler messages, tracker and location
        // updates are released before the new instance starts.
        onStop();
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(intent);
        finish();
    }

    private void startVuforia() {
        vuforiaManager.setSession(vuforiaSession);

        // initialize returns its failure rather than throwing it, and the session turns that
        // failure into its init-error handling.
        VuforiaApplicationException exception = vuforiaManager.initialize(this, null);
        if (exception != null) {
            vuforiaSession.handleInitError(exception);
        }
    }


    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(getApplicationContext())
                .unregisterReceiver(recognitionReceiver);

        screenRecorder = null;
        // Removes every queued message and runnable, so none of them touch the scanner after
        // shutdown.
        handler.removeCallbacksAndMessages(null);
        resetState();

        if (locationManager != null) {
            locationManager.disconnect();
            locationManager.removeListener(locationListener);
        }

        super.onStop();
    }

    /**
     * Clears playback and shuts the tracker down. vuforiaManager becomes null only when shutdown
     * succeeds, so the next onStart must fetch it again before onResume uses it.
     */
    public void resetState() {
        roarActive.set(false);
        sendPending.set(false);

        if (renderer != null) {
            renderer.stopPlayback();
        }

        if (vuforiaManager != null) {
            try {
                vuforiaManager.shutdown();
                vuforiaManager = null;
            } catch (VuforiaApplicationException e) {
                Log.e(TAG, e.getErrorMessage());
            }
        }

        roarResult = null;
        System.gc();

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Each start resets to the back camera, dropping any direction chosen through selectCamera.
        cameraDirection = CameraDevice.CAMERA_DIRECTION.CAMERA_DIRECTION_BACK;
        screenRecorder = new ScreenRecorder(getApplicationContext(), null);

        // Registered here and unregistered in onStop, so recognition broadcasts arrive only while
        // the activity is started.
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(recognitionReceiver,
                        new IntentFilter(
                                GeoBroadcastTask.buildActionName(getApplicationContext(),
                                        "ACTION_INCREASE_IMAGE_RECOGNITIONS")));

        // Fetched on every start because resetState drops the reference in onStop.
        vuforiaManager = VuforiaConfig.getInstance();
        vuforiaManager.attachActivity(this);

        if (locationManager != null) {
            locationManager.connect();
            locationManager.addListener(locationListener);
        }
    }


    @Override
    public void lockTarget() {
        // Tracking stops and the current target is held, so the renderer keeps drawing it with the
        // session it is given.
        if (renderer != null) renderer.setTargetFound(true);
        vuforiaSession.stopTracking();
        renderer.setVuforiaHelper(vuforiaSession);
        vuforiaSession.holdTarget();
    }

    @Override
    public void unlockTarget() {
        // Reverses lockTarget: the target is released before tracking restarts, then the renderer
        // is told no target is found.
        vuforiaSession.releaseTarget();
        vuforiaSession.startTracking();
        if (renderer != null) renderer.setTargetFound(false);
    }

    @Override
    public void syncRenderer() {
        // The renderer is handed to the session only when the session reports that it needs one.
        if (vuforiaSession.isRendererRequired()) vuforiaSession.setRenderer(renderer);
    }

    @Override
    public int getMarkerQuality() {
        return vuforiaSession.getFrameQuality();
    }

    @Override
    public void createUserDefinedTarget() {
        // The session builds the target from the current frame through the renderer.
        syncRenderer();
        vuforiaSession.buildUserTarget();
    }

    @Override
    public PermissionDialogs getPermissionDialogs() {
        return permissionDialogs;
    }


    /**
     * Opens a fixed page in a Custom Tab with a white secondary toolbar.
     */
    public void clickOnRoarLabel(View view) {

        android.support.customtabs.CustomTabsIntent.Builder customTabsIntent
                = new android.support.customtabs.CustomTabsIntent.Builder();

        customTabsIntent.setSecondaryToolbarColor(Color.WHITE);
        customTabsIntent.build().launchUrl(this, Uri.parse("https://www.scanner-app.example"));


    }
}
