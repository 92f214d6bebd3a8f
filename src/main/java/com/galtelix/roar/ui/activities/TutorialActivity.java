/*
 * Shows the tutorial on first launch and the permissions screen otherwise. After any permission
 * result, it restarts into MainActivity as a fresh task. The screen and its events are reported to
 * AnalyticsHelper.
 */
package com.galtelix.roar.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.galtelix.roar.analytics.AnalyticsHelper;
import com.galtelix.roar.helpers.AppPrefs;
import com.galtelix.roar.ui.fragments.PermissionsFragment;
import com.galtelix.roar.ui.fragments.TutorialFragment;

import java.util.Arrays;

public class TutorialActivity extends AppCompatActivity {

	private static final String TAG = "TutorialActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AnalyticsHelper.setCurrentScreen(this, "TUTORIAL");

		// Adds a fragment only on a fresh start, because after recreation the fragment manager
		// restores the existing one and adding again would stack a duplicate.
		if (null == savedInstanceState) {
			if (!AppPrefs.isFirstLaunch(getApplicationContext())) {
				getSupportFragmentManager().beginTransaction()
						.add(android.R.id.content, new PermissionsFragment())
						.commit();
			} else {
				getSupportFragmentManager().beginTransaction()
						.add(android.R.id.content, new TutorialFragment())
						.commit();
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		AnalyticsHelper.logEvent("TUTORIAL", "CLOSE");
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Every result, granted or not and whatever the request code, logs the grant array, closes
		// this screen and launches MainActivity. The flags clear the existing task so the main
		// screen starts alone, and onBackPressed logs the close event as well.
		AnalyticsHelper.logEvent("MAIN_PERMISSIONS", Arrays.toString(grantResults));
		onBackPressed();
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}
}
