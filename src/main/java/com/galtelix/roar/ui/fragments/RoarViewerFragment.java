/*
 * Puts on-screen controls over the AR renderer: a collapsible menu (hints, mute, share, camera
 * swap, close), a record button and a pin button, plus touch gestures passed to a
 * RoarGestureListener. The hosting activity supplies the tracking state and target locking as an
 * ArController, and the screen recorder through MapScreen; without an ArController host the
 * fragment backs out. Pin mode and recording mode each hide the menu and switch the toolbar's
 * navigation icon. Pin mode also polls marker quality on every display frame through a
 * Choreographer callback that posts to uiHandler. Views are bound in onCreateView, and the
 * controller, gestures and recorder host are attached later in onActivityCreated.
 */
package com.galtelix.roar.ui.fragments;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Choreographer;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.facebook.share.widget.LikeView;
import com.galtelix.roar.analytics.AnalyticsHelper;
import com.galtelix.roar.controller.ArController;
import com.galtelix.roar.helpers.AppPrefs;
import com.galtelix.roar.helpers.BitmapUtils;
import com.galtelix.roar.helpers.ShareHelper;
import com.galtelix.roar.model.data.IClickableRoarObject;
import com.galtelix.roar.notification.DeepLinkHandler;
import com.galtelix.roar.ui.activities.PreviewRecordedVideoActivity;
import com.galtelix.roar.ui.browser.BrowserFallback;
import com.galtelix.roar.ui.browser.CustomTabsLauncher;
import com.galtelix.roar.ui.browser.RoarGestureListener;
import com.galtelix.roar.ui.callbacks.MapScreen;
import com.galtelix.roar.ui.views.RecordProgressView;
import com.galtelix.roar.ui.views.UdtMarkerQualityView;
import com.uc.alchemy.R;
import com.vuforia.CameraDevice;
import com.vuforia.Renderer;

/**
 * Fragment that contains ROAR renderer.
 */
public class RoarViewerFragment extends Fragment {
  /**
   * Arguments key under which newInstance stores the share link that onActivityCreated reads back.
   */
  private final static String PARAM_SHARING_LINK = "PARAM_SHARING_LINK";

  /**
   * Menu buttons in animation order, filled in onCreateView: 0 hints, 1 mute, 2 share, 3 swap, 4
   * close. animateMenu pulses only indices 0 to 3, while setPinMode and setRecordingMode hide all
   * five.
   */
  private View[] menuButtons = new View[5];
  private ImageView closeButton;
  private ImageView swapButton;
  private ImageView shareButton;
  private ImageView muteButton;
  private ImageView hintsButton;
  private ImageView pinButton;

  private Button recordButton;

  private GestureDetector gestureDetector = null;
  private ScaleGestureDetector scaleDetector;

  private RoarGestureListener gestureHandler;
  private RecordProgressView recordProgress;
  private UdtMarkerQualityView qualityView;

  private ArController roarController;
  private MapScreen recorderHost;

  /**
   * Set by requestClose so the next animated menu toggle runs onMenuHideAnimationEnd when its
   * sequence ends; cleared there.
   */
  private boolean closeAfterAnimation;

  /**
   * Like widget built in onActivityCreated and never added to the layout; its inner button is kept
   * in likeButton so a ROAR like action can click it in code.
   */
  private LikeView likeView;
  private com.facebook.share.internal.LikeButton likeButton;
  private Toolbar toolbar;
  private String sharingLink;

  /**
   * Help balloons opened by the hints button; each is non-null only while shown, and
   * dismissHelpPopups closes and clears both.
   */
  private PopupWindow pinHelpPopup;
  private PopupWindow hintHelpPopup;

  /**
   * Main-thread handler with two message codes: 1 refreshes the quality meter from the controller,
   * and 2 clicks the record button to end a recording. It overrides dispatchMessage rather than
   * handleMessage, so the switch runs after the normal dispatch.
   */
  private Handler uiHandler = new Handler() {
    @Override
    public void dispatchMessage(Message msg) {
      super.dispatchMessage(msg);
      if (isDetached()) {
        // Ignore messages if the view was detached
        return;
      }
      switch (msg.what) {
        case 1:
          qualityView.setLevel(roarController.getMarkerQuality());
          break;
        case 2:
          recordButton.performClick();
          break;
      }
    }
  };
  /**
   * Re-posts itself on every frame, so once posted it sends message 1 each display frame until
   * removeFrameCallback is called on leaving pin mode, on creating a target, or in onPause.
   */
  private Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
    @Override
    public void doFrame(long frameTimeNanos) {
      Message.obtain(uiHandler, 1).sendToTarget();
      Choreographer.getInstance().postFrameCallback(frameCallback);
    }
  };

  /**
   * The link travels in the arguments and is read only in onActivityCreated, so it must be
   * supplied here before the fragment is attached.
   */
  public static Fragment newInstance(String sharingLink) {
    Fragment fragment = new RoarViewerFragment();
    Bundle args = new Bundle();
    args.putString(PARAM_SHARING_LINK, sharingLink);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Handles the record button, the pin button and the quality meter; any tap first closes open
   * help balloons.
   */
  private View.OnClickListener actionClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      dismissHelpPopups();
      switch (v.getId()) {
        case R.id.record_btn:
          // The selected state is the mode flag: selected means recording, and each tap flips it.
          v.setSelected(!v.isSelected());
          recordButton.setText(v.isSelected() ? R.string.stop_btn : R.string.rec_btn);
          setRecordingMode(v.isSelected());
          break;
        case R.id.pin_btn:
          v.setSelected(!v.isSelected());
          setPinMode(v.isSelected());
          break;
        // Tapping the quality meter in pin mode creates a user-defined target from the current
        // view, stops the per-frame quality polling and brings back the buttons that pin mode hid.
        case R.id.udt_marker_create:
          roarController.createUserDefinedTarget();
          Choreographer.getInstance().removeFrameCallback(frameCallback);
          closeButton.setSelected(false);
          closeButton.setVisibility(View.VISIBLE);
          recordButton.setVisibility(View.VISIBLE);
          pinButton.setVisibility(View.VISIBLE);
          qualityView.setVisibility(View.GONE);
          break;
      }
    }
  };

  /**
   * Receives actions from touched ROAR objects through the gesture listener. The web and dial
   * actions leave the viewer by pressing back after starting the external screen.
   */
  private IClickableRoarObject.ActionCallback actionCallback = new IClickableRoarObject.ActionCallback() {
    @Override
    public void clickOnOpenWeb(String url) {
      // Send an analytics signal.
      AnalyticsHelper.logItemEvent("SCANNER", "CLICK_ON", url);
      // Use a Chrome custom tabs browser.
      CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
      // The custom tab's toolbar uses the app's main colour, with a white secondary toolbar.
      builder.setToolbarColor(getResources().getColor(R.color.main_color));
      builder.setSecondaryToolbarColor(Color.WHITE);
      CustomTabsIntent customTabsIntent = builder.build();
      CustomTabsLauncher.launch(getActivity(), customTabsIntent, Uri.parse(url), new BrowserFallback());
      getActivity().onBackPressed();
    }

    @Override
    public void clickOnOpenSection(int sectionNumber) {

    }

    @Override
    public void clickOnPhoneCall(Intent intent) {
      // Send an analytics signal.
      AnalyticsHelper.logItemEvent("SCANNER", "CLICK_ON", "ROAR_BUTTON");
      // When no app can handle the dial intent, nothing happens and the viewer stays open.
      if (intent.resolveActivity(getContext().getPackageManager()) == null) return;
      // Start the dialer screen.
      startActivity(intent);
      // and close the ROAR page.
      getActivity().onBackPressed();
    }

    @Override
    public void clickOnLikeButton(int sectionNumber, String url) {
      // Only section 0 is handled, and its URL becomes the Like target as a page. The click is
      // posted to uiHandler, so it runs after the current callback returns rather than inside it.
      if (sectionNumber == 0) {
        likeView.setObjectIdAndType(url, LikeView.ObjectType.PAGE);
        uiHandler.post(new Runnable() {
          @Override
          public void run() {
            likeButton.performClick();
          }
        });
      }
    }

    @Override
    public void clickOnVideo() {
      // Resumes video playback in the controller's model.
      roarController.getModel().setPaused(false);
    }
  };
  /**
   * Handles the top menu buttons; each tap first closes open help balloons.
   */
  private View.OnClickListener menuClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      dismissHelpPopups();
      switch (v.getId()) {
        case R.id.menu_mute_sound_btn:
//Mute button is pressed. We should mute recorded sound and audio recorder in the first place.
          if (!v.isSelected()) {
            // A button that is not selected means sound is on, so this tap mutes and stores the
            // choice in prefs.
            recorderHost.getScreenRecorder().setAudioEnabled(false);
            AppPrefs.setAudioRecordEnabled(getContext(), false);
            v.setSelected(true);
          } else {
// Unmute only when the permission to record audio is granted, otherwise let the host handle it.
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
              recorderHost.getScreenRecorder().setAudioEnabled(true);
              AppPrefs.setAudioRecordEnabled(getContext(), true);
              v.setSelected(false);
            } else {
              if (recorderHost != null) {
                recorderHost.showMicrophonePermissionSnackbar();
              }
            }
          }
          break;
        case R.id.menu_close_btn:
          v.setSelected(!v.isSelected());
          // Above KitKat (API 20 and up, matching the @TargetApi on animateMenu) the buttons pulse
          // in one by one; older devices switch visibility at once.
          if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            animateMenu(v.isSelected());
          } else {
            setMenuVisible(v.isSelected());
          }
          break;
        case R.id.menu_hints_btn:
          // Leaves the whole listener when the fragment has no context, without changing the
          // selection.
          Context context = getContext();
          if (context == null) return;
          LayoutInflater inflater = LayoutInflater.from(context);
          v.setSelected(!v.isSelected());
          if (v.isSelected()) { //popup pin button help view.
            View pinBtnHelp = inflater.inflate(R.layout.pin_btn_help_view, toolbar, false);
            // measure(0, 0) passes UNSPECIFIED specs, so the balloon is sized to its content's
            // natural width and height.
            pinBtnHelp.measure(0, 0);
            pinHelpPopup = new PopupWindow(pinBtnHelp, pinBtnHelp.getMeasuredWidth(), pinBtnHelp.getMeasuredHeight());
            // The pin balloon sits above the pin button: its top is the button's y minus the
            // balloon height, and its x is half the button's x.
            pinHelpPopup.showAtLocation(pinButton, Gravity.TOP | Gravity.LEFT, (int) (pinButton.getX() / 2), (int) (pinButton.getY()) - pinBtnHelp.getMeasuredHeight());
            //Only when rendering screen, show second popup help view.
            if (roarController.getState() == com.galtelix.roar.vuforia.VuforiaSession.STATE_TARGET_FOUND) { //hint popup balloon
              View hintBtnHelp = inflater.inflate(R.layout.hint_btn_help_view, toolbar, false);
              hintBtnHelp.measure(0, 0);
              hintHelpPopup = new PopupWindow(hintBtnHelp, hintBtnHelp.getMeasuredWidth(), hintBtnHelp.getMeasuredHeight());
              int[] location = new int[2];
              hintsButton.getLocationOnScreen(location);
              // Centres the balloon under the hints button: x = buttonLeft - balloonWidth/2 +
              // buttonWidth/2, so a 48-pixel button at x 600 with a 200-pixel balloon gives 600 -
              // 100 + 24 = 524; y is the button's bottom edge.
              hintHelpPopup.showAtLocation(toolbar, Gravity.TOP | Gravity.LEFT, (int) (location[0] - hintBtnHelp.getMeasuredWidth() / 2f + hintsButton.getMeasuredWidth() / 2f), location[1] + hintsButton.getMeasuredHeight());
            }
          }
          break;
        case R.id.menu_swap_btn:
          v.setSelected(!v.isSelected());
          // Camera index passed to the host: 2 when the swap button becomes selected, 1 otherwise.
          // The background reflection is set only on the switch to index 2.
          int index = 2;
          if (v.isSelected()) {
            // Mirror the video background.
            Renderer.getInstance().getVideoBackgroundConfig().setReflection(1);
          } else {
            index = 1;
          }
          // If the host cannot switch camera, the toggle is undone so the button keeps matching
          // the active camera.
          if (!recorderHost.selectCamera(index)) {
            v.setSelected(!v.isSelected());
          }
          break;
        case R.id.menu_share_btn:
          // Send an analytics signal.
          AnalyticsHelper.logItemEvent("SCANNER", "CLICK_ON", "SHARE");
          // Start the share activity.
          ShareHelper.share(getActivity(), sharingLink);
          // and close the ROAR page.
          getActivity().onBackPressed();
          break;

      }
    }
  };

  /**
   * Connects the record progress view to the host's screen recorder; start and stop failures are
   * logged and swallowed, so the UI carries on.
   */
  private RecordProgressView.Callback progressCallback = new RecordProgressView.Callback() {
    @Override
    public void onStart() {
      try {
        recorderHost.getScreenRecorder().startRecording();
      } catch (Exception e) {
        Log.e("RoarViewerFragment", null, e);
      }
    }

    @Override
    public void onStop() {
      try {
        recorderHost.getScreenRecorder().stopRecording();
      } catch (Exception e) {
        Log.e("RoarViewerFragment", null, e);
      }
    }

    // After 1000 ms, message 2 clicks the record button, which deselects it and runs
    // setRecordingMode(false) to stop and open the preview.
    @Override
    public void onComplete() {
      // Send stop recording event with delay
      uiHandler.sendEmptyMessageDelayed(2, 1000);
    }
  };

  /**
   * Pin mode hides the whole menu, pauses the controller through lockTarget, and shows the quality
   * meter updated every frame. Leaving pin mode reverses each of these steps.
   */
  private void setPinMode(boolean isSelected) {
    // Deselecting close marks the menu as collapsed, so the next close tap expands it again.
    closeButton.setSelected(false);

    // All five menu buttons, close included, are hidden in both directions; leaving pin mode
    // brings back only the close button, so the menu stays collapsed.
    for (int i = 0; i < menuButtons.length; i++) {
      menuButtons[i].setVisibility(View.GONE);
    }

    if (isSelected) {
      recordButton.setVisibility(View.GONE);
      pinButton.setVisibility(View.GONE);
      roarController.lockTarget();
      qualityView.setVisibility(View.VISIBLE);
      Choreographer.getInstance().postFrameCallback(frameCallback);
    } else {
      closeButton.setVisibility(View.VISIBLE);
      recordButton.setVisibility(View.VISIBLE);
      pinButton.setVisibility(View.VISIBLE);
      qualityView.setVisibility(View.GONE);
      roarController.unlockTarget();
      Choreographer.getInstance().removeFrameCallback(frameCallback);
    }

    // Back icon while pinned; handleBackPress checks the pin button's selection to leave pin mode
    // before anything else.
    toolbar.setNavigationIcon(isSelected ? R.drawable.back_btn_selector : R.drawable.close_btn_selector);
  }

  /**
   * Entering recording hides the menu and the pin button and starts the progress view, whose
   * callback onStart is where the recorder is started. Leaving stops it and opens the preview
   * screen with the share link kept in the share button's tag. The record button stays visible in
   * both modes so it can stop the recording.
   */
  private void setRecordingMode(boolean isSelected) {
    closeButton.setSelected(false);
    if (isSelected) {
      for (int i = 0; i < menuButtons.length; i++) {
        menuButtons[i].setVisibility(View.GONE);
      }
      pinButton.setVisibility(View.GONE);
      recordProgress.setVisibility(View.VISIBLE);


      recordProgress.start();
    } else {
      closeButton.setVisibility(View.VISIBLE);
      pinButton.setVisibility(View.VISIBLE);

      recordProgress.setVisibility(View.GONE);

      recordProgress.stop();

      // A null URI means no video was produced, so no preview opens.
      Uri videoUri = recorderHost.getScreenRecorder().getRecordedVideoUri();
      if (videoUri != null) {
        Intent intent = PreviewRecordedVideoActivity.createIntent(getContext(), videoUri, (String) shareButton.getTag());
        if (intent != null) {
          startActivity(intent);
        }
      }
    }
    toolbar.setNavigationIcon(isSelected ? R.drawable.back_btn_selector : R.drawable.close_btn_selector);
  }

  /**
   * Clearing the fields makes repeat calls harmless, so every tap handler can call this first.
   */
  private void dismissHelpPopups() {
    if (pinHelpPopup != null) {
      pinHelpPopup.dismiss();
      pinHelpPopup = null;
    }
    if (hintHelpPopup != null) {
      hintHelpPopup.dismiss();
      hintHelpPopup = null;
    }
  }

  /**
   * Shows or hides menu buttons 0 to 3 as a chain of 100 ms pulses, 400 ms in total; showing goes
   * swap, share, mute, hints and hiding runs in reverse. The close button, index 4, is not
   * animated.
   */
  @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
  private void animateMenu(boolean isSelected) {
    AnimatorSet animatorSet = new AnimatorSet();

    int duration = 100;
    if (isSelected) {
      animatorSet.playSequentially(
          createMenuPulse(3, duration, isSelected),
          createMenuPulse(2, duration, isSelected),
          createMenuPulse(1, duration, isSelected),
          createMenuPulse(0, duration, isSelected)
      );
    } else {
      dismissHelpPopups();
      animatorSet.playSequentially(
          createMenuPulse(0, duration, isSelected),
          createMenuPulse(1, duration, isSelected),
          createMenuPulse(2, duration, isSelected),
          createMenuPulse(3, duration, isSelected)
      );
    }

    // Only when requestClose set the flag does the end of the whole sequence call
    // onMenuHideAnimationEnd.
    if (closeAfterAnimation) {
      animatorSet.addListener(new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {
          onMenuHideAnimationEnd();
        }

        @Override
        public void onAnimationCancel(Animator animator) {

        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
      });
    }
    animatorSet.start();
  }

  /**
   * Instant counterpart of animateMenu for API 19 and below; like it, it leaves the close button
   * alone.
   */
  private void setMenuVisible(boolean isVisible) {
    swapButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    shareButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    muteButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    hintsButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
  }

  /**
   * Runs after the requested close animation: clicks the hints button and clears the flag so later
   * menu toggles do not repeat this.
   */
  private void onMenuHideAnimationEnd() {
    hintsButton.performClick();
    closeAfterAnimation = false;
  }

  /**
   * Builds one pulse: the button scales 1.1, 0.9, then 1 on both axes over the given duration,
   * becomes visible as the pulse starts and, when hiding, gone when it ends. The detached checks
   * keep late callbacks from touching the views of a detached fragment.
   */
  private Animator createMenuPulse(final int index, int duration, final boolean isSelected) {
    final View menuButton = menuButtons[index];

    AnimatorSet set = new AnimatorSet();
    set.setDuration(duration);
    set.playTogether(
        ObjectAnimator.ofFloat(menuButton, View.SCALE_X, 1.1f, 0.9f, 1f),
        ObjectAnimator.ofFloat(menuButton, View.SCALE_Y, 1.1f, 0.9f, 1f)
    );
    set.setDuration(duration);
    set.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animation) {
        if (!isDetached()) {
          menuButtons[index].setVisibility(View.VISIBLE);
        }
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        if (!isSelected && !isDetached()) {
          menuButtons[index].setVisibility(View.GONE);
        }
      }

      @Override
      public void onAnimationCancel(Animator animation) {

      }

      @Override
      public void onAnimationRepeat(Animator animation) {

      }
    });
    return set;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Needed so onOptionsItemSelected receives the toolbar's home button.
    setHasOptionsMenu(true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The toolbar's navigation icon arrives as android.R.id.home and is treated as back.
    if (item.getItemId() == android.R.id.home) {
      getActivity().onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.roar_viewer_fragment, container, false);
    root.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // The gesture detector sees each event first; the scale detector gets it only when the
        // gesture detector is missing or did not consume it. Returning true keeps the rest of the
        // touch stream coming to this view.
        if (gestureDetector != null ? !gestureDetector.onTouchEvent(event) : true) {
          if (scaleDetector != null) {
            scaleDetector.onTouchEvent(event);
          }
        }
        return true;
      }
    });
    toolbar = (Toolbar) root.findViewById(R.id.toolbar);
    // Moves the toolbar down by the status bar height so it sits below the status bar.
    toolbar.setY(BitmapUtils.getStatusBarHeight(getContext()));
    // Initialize the status bar progress.
    recordProgress = (RecordProgressView) root.findViewById(R.id.record_counter);
    recordProgress.setCallback(progressCallback);
    recordButton = (Button) root.findViewById(R.id.record_btn);
    pinButton = (ImageView) root.findViewById(R.id.pin_btn);
    closeButton = (ImageView) root.findViewById(R.id.menu_close_btn);
    shareButton = (ImageView) root.findViewById(R.id.menu_share_btn);
    swapButton = (ImageView) root.findViewById(R.id.menu_swap_btn);
    // Direction 2 is the front camera.
    swapButton.setSelected(CameraDevice.getInstance().getCameraDirection() == CameraDevice.CAMERA_DIRECTION.CAMERA_DIRECTION_FRONT);
    muteButton = (ImageView) root.findViewById(R.id.menu_mute_sound_btn);
    hintsButton = (ImageView) root.findViewById(R.id.menu_hints_btn);
    qualityView = (UdtMarkerQualityView) root.findViewById(R.id.udt_marker_create);

    // Menu buttons go to menuClickListener and action controls to actionClickListener; each
    // listener switches on the view id.
    closeButton.setOnClickListener(menuClickListener);
    swapButton.setOnClickListener(menuClickListener);
    shareButton.setOnClickListener(menuClickListener);
    muteButton.setOnClickListener(menuClickListener);
    hintsButton.setOnClickListener(menuClickListener);
    pinButton.setOnClickListener(actionClickListener);
    recordButton.setOnClickListener(actionClickListener);
    qualityView.setOnClickListener(actionClickListener);

    // The array order sets the pulse order in animateMenu.
    menuButtons[0] = hintsButton;
    menuButtons[1] = muteButton;
    menuButtons[2] = shareButton;
    menuButtons[3] = swapButton;
    menuButtons[4] = closeButton;

    return root;
  }

  /**
   * Returns true when the press only left pin mode. Otherwise a selected swap button is clicked to
   * go back to camera index 1, the back stack is popped, and false is returned.
   */
  public boolean handleBackPress() {
    if (pinButton.isSelected()) {
      pinButton.performClick();
      return true;
    }
    if (swapButton.isSelected()) {
      swapButton.performClick();
    }
    getFragmentManager().popBackStack();
    return false;
  }

  /**
   * Collapses the menu through the close button with closeAfterAnimation set; that click collapses
   * only when close is selected, meaning the menu is shown.
   */
  public void requestClose() {
    closeAfterAnimation = true;
    closeButton.performClick();
  }

  @Override
  public void onPause() {
    // Stops the per-frame quality polling while paused.
    Choreographer.getInstance().removeFrameCallback(frameCallback);

    // hides recording progress
    if (recorderHost.getScreenRecorder().isRecording()) {
      recordProgress.stop();
    }

    dismissHelpPopups();
    super.onPause();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
    toolbar.setTitle(null);
    //Set up Facebook Like.
    likeView = new LikeView(getContext());
    // Placeholder object id; clickOnLikeButton sets the real URL before it clicks.
    likeView.setObjectIdAndType("test", LikeView.ObjectType.PAGE);
    ViewGroup button = (ViewGroup) likeView.getChildAt(0);
    likeButton = (com.facebook.share.internal.LikeButton) button.getChildAt(0);

    // Without an ArController host the fragment cannot render, so it backs out at once.
    if (getActivity() instanceof ArController) {
      roarController = (ArController) getActivity();
      gestureHandler = new RoarGestureListener();
      gestureHandler.setProvider(roarController);
      gestureHandler.setActionCallback(actionCallback);
      // Gesture and scale events both go to the same RoarGestureListener, which reads the
      // controller as its provider and reports object taps through actionCallback.
      gestureDetector = new GestureDetector(com.facebook.FacebookSdk.getApplicationContext(), gestureHandler);
      scaleDetector = new ScaleGestureDetector(com.facebook.FacebookSdk.getApplicationContext(), gestureHandler);
      sharingLink = getArguments().getString(PARAM_SHARING_LINK);
      // setRecordingMode passes the share button's tag to the preview as its share URL.
      shareButton.setTag(sharingLink);
      Intent intent = getActivity().getIntent();
      if (intent != null) {
        // Any marker id from a deep link enters pin mode by clicking the pin button; the id itself
        // is not used.
        DeepLinkHandler.handle(getContext(), intent, new DeepLinkHandler.MarkerIdCallback() {
          @Override
          public void onMarkerId(String markerId) {
            pinButton.performClick();
          }
        });
      }
    } else {
      getActivity().onBackPressed();
    }
    if (getActivity() instanceof MapScreen) {
      recorderHost = (MapScreen) getActivity();
    }

//Check record audio permission
    if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      // Without microphone permission the mute button starts selected and the recorder takes no
      // audio; with it, audio is enabled whatever the saved preference is.
      muteButton.setSelected(true);
      recorderHost.getScreenRecorder().setAudioEnabled(false);
    } else {
      recorderHost.getScreenRecorder().setAudioEnabled(true);
    }

  }

  @Override
  public void onDetach() {
    ((AppCompatActivity) getActivity()).setSupportActionBar(null);
    super.onDetach();
  }
}
