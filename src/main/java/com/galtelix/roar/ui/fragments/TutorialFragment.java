/*
 * Shows a two-page first-run tutorial. The next button switches from the first illustration and
 * text to the second; a second tap marks first launch as done and goes either straight to
 * MainActivity or, on Android 6.0 and later, to a PermissionsFragment. The underlined part of a
 * powered-by line becomes a link whose URL is read from Firebase Remote Config when it is tapped.
 */
package com.galtelix.roar.ui.fragments;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtelix.roar.UcAlchemyApplication;
import com.galtelix.roar.helpers.AppPrefs;
import com.galtelix.roar.helpers.StringUtils;
import com.galtelix.roar.ui.activities.MainActivity;
import com.galtelix.roar.ui.browser.CustomTabsLauncher;
import com.uc.alchemy.R;

/**
 * Fragment that has tutorial on how to use ROAR services.
 */
public class TutorialFragment extends Fragment {
  public static final String TAG = "c";
  private TextView descriptionView;
  private ImageView illustrationView;
  /**
   * True until the first next tap; only two pages exist, so one flag is enough.
   */
  private boolean onFirstPage = true;
  private com.google.firebase.remoteconfig.FirebaseRemoteConfig firebaseConfig;

  /**
   * Forwards taps to onNextClicked, which checks the view id itself.
   */
  private View.OnClickListener nextClickListener = v -> onNextClicked(v);

  private void onNextClicked(View v) {
    if (v.getId() == R.id.btn_next) {
      if (onFirstPage) {
        // Change the tutorial page illustration.
        illustrationView.setImageResource(R.drawable.illustration_2);
        // Change the tutorial page description.
        descriptionView.setText(R.string.tutorial_desc_label_2);
        onFirstPage = false;
      } else {
        // Set that the FRE is completed.
        AppPrefs.setFirstLaunch(getContext(), false);
        // Below Android 6.0 permissions are granted at install time.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
          // Launch the main application.
          Intent intent = new Intent(getContext(), MainActivity.class);
          // NEW_TASK together with CLEAR_TASK ends the existing task, so back from MainActivity
          // does not return to the tutorial.
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
          startActivity(intent);
        } else { //For Android 6.0 and up, prompt for required permissions if they are not granted.
          // The permissions fragment is added over the content view instead of replacing the
          // tutorial.
          getFragmentManager().beginTransaction().add(android.R.id.content, new PermissionsFragment()).commit();
        }
      }
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Obtained from the application object after onCreateView has run; the link span reads it only
    // when tapped.
    firebaseConfig = ((UcAlchemyApplication) getActivity().getApplication()).getRemoteConfig();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.tutorial_fragment, container, false);

    descriptionView = (TextView) root.findViewById(R.id.tv_desc);
    illustrationView = (ImageView) root.findViewById(R.id.iv_tutorial);
    View nextButton = root.findViewById(R.id.btn_next);
    nextButton.setOnClickListener(nextClickListener);
    TextView link = (TextView) root.findViewById(R.id.tv_powered_by_roar);
    // LinkMovementMethod is what passes taps on to the ClickableSpan.
    link.setMovementMethod(LinkMovementMethod.getInstance());
    SpannableStringBuilder builder = new SpannableStringBuilder(link.getText());
    // The layout text must carry at least one UnderlineSpan, or taking index 0 of an empty array
    // throws; the first one found is swapped for the clickable span.
    UnderlineSpan originalSpan = builder.getSpans(0, builder.length(), UnderlineSpan.class)[0];
    StringUtils.replaceSpan(builder, originalSpan, new ClickableSpan() {
      @Override
      public void onClick(View view) {
        // Open a link in the browser.
        CustomTabsLauncher.openUrl(getActivity(), firebaseConfig.getString("powered_by_roar_link"));
      }
    });
    link.setText(builder);
    return root;
  }
}
