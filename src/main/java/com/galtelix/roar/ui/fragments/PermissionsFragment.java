/*
 * Shows the permission screen that asks for camera and location access before the scanner is used.
 * onActivityCreated builds the combined permission list and fetches the remote config, and the
 * click handlers read both fields when they fire. The next button asks for the whole list when
 * either camera or location access is missing, and otherwise leaves the screen by back navigation.
 * onCreateView turns the underlined part of the "powered by" text into a link whose address is
 * read from remote config at tap time.
 */
package com.galtelix.roar.ui.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.galtelix.roar.UcAlchemyApplication;
import com.galtelix.roar.analytics.AnalyticsHelper;
import com.galtelix.roar.geo.GeoLocationManager;
import com.galtelix.roar.helpers.StringUtils;
import com.galtelix.roar.ui.browser.CustomTabsLauncher;
import com.uc.alchemy.R;

public class PermissionsFragment extends Fragment {
	public static final String TAG = "a";
	private String[] requiredPermissions;
	private FirebaseRemoteConfig remoteConfig;

	private View.OnClickListener nextClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btn_next) {
				// Camera is checked first, then location. Either missing permission requests the
				// same full array, so one system prompt covers everything still needed. Only the
				// analytics label differs.
				if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
					AnalyticsHelper.logItemEvent("CAMERA_PERMISSIONS", "CLICK_ON", "ALLOW");

					ActivityCompat.requestPermissions(getActivity(), requiredPermissions, 4353);
				} else if(!GeoLocationManager.hasLocationPermission(getContext(), false)){
					AnalyticsHelper.logItemEvent("GEO_PERMISSIONS", "CLICK_ON", "ALLOW");

					ActivityCompat.requestPermissions(getActivity(), requiredPermissions, 4353);
				} else {
					// Both permissions are already granted, so there is nothing to ask and the
					// screen is dismissed like a back press.
					getActivity().onBackPressed();
				}
			}
		}
	};



	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		AnalyticsHelper.setCurrentScreen(getActivity(), "PERMISSIONS");

		// The array is one slot longer than the location list, and camera takes the last slot. For
		// example, two location entries give a length of 3 with camera at index 2.
		requiredPermissions = new String[GeoLocationManager.PERMISSIONS.length + 1];
		System.arraycopy(GeoLocationManager.PERMISSIONS, 0, requiredPermissions, 0, GeoLocationManager.PERMISSIONS.length);
		requiredPermissions[GeoLocationManager.PERMISSIONS.length] = Manifest.permission.CAMERA;

		remoteConfig = ((UcAlchemyApplication) getActivity().getApplication()).getRemoteConfig();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.permissions_fragment, container, false);

		view.findViewById(R.id.btn_next).setOnClickListener(nextClickListener);

		TextView poweredByLink = view.findViewById(R.id.tv_powered_by_roar);
		// Without LinkMovementMethod, the ClickableSpan installed below would not receive taps.
		poweredByLink.setMovementMethod(LinkMovementMethod.getInstance());
		SpannableStringBuilder s = new SpannableStringBuilder(poweredByLink.getText());
		// Precondition: the layout text must contain at least one UnderlineSpan. Otherwise index 0
		// throws. Only the first span becomes clickable.
		UnderlineSpan span = s.getSpans(0, s.length(), UnderlineSpan.class)[0];
		StringUtils.replaceSpan(s, span, new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				// The URL is read when the link is tapped, not when the view is built, so a
				// refreshed remote value is picked up.
				CustomTabsLauncher.openUrl(getActivity(), remoteConfig.getString("powered_by_roar_link"));
			}
		});

		poweredByLink.setText(s);

		return view;
	}


}
