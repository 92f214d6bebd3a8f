/*
 * Drives the tutorial, permissions and scanner screens to check where the "powered by" link leads,
 * then checks the web view screen, the message dialog and the analytics the scanner logs on going
 * back. tapPoweredBy fires the label's first clickable span and returns the activity intent that
 * tap queued. The single test depends on its order. The taps made before any custom-tabs browser
 * is registered leave an intent that later builds WebviewActivity. The browser entries must be
 * added only after those taps, or they too would open as custom tabs.
 */
package com.galtelix.roar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsService;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Pair;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.galtelix.roar.helpers.AppPrefs;
import com.galtelix.roar.ui.activities.MainActivity;
import com.galtelix.roar.ui.activities.TutorialActivity;
import com.galtelix.roar.ui.activities.WebviewActivity;
import com.galtelix.roar.ui.dialog.MessageDialogFragment;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.uc.alchemy.R;
import com.vuforia.CameraDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** Links: "powered by" on each screen, the web view, the message dialog and screen analytics. */
@RunWith(RobolectricTestRunner.class)
public class LinksJobTest {

	/** Taps the underlined part of the screen's "powered by" text and returns the activity it starts. */
	private static Intent tapPoweredBy(Activity activity) {
		TextView label = (TextView) activity.findViewById(R.id.tv_powered_by_roar);
		Spanned text = (Spanned) label.getText();
		// Only the first clickable span is tapped; a label with no span would throw
		// ArrayIndexOutOfBoundsException here.
		text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(label);
		// getNextStartedActivity removes the intent from the shadow's queue, so each tap's intent
		// can be read only once.
		return shadowOf(activity).getNextStartedActivity();
	}

	private static void idle() {
		// Runs the tasks due on the main looper, such as fragment transactions and posted view
		// updates, so the asserts see their effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void poweredByOpensTheConfiguredLinkInACustomTabOrTheWebView() throws Exception {
		AppTestSupport.server();
		Application app = RuntimeEnvironment.getApplication();
		String url = ((UcAlchemyApplication) app).getRemoteConfig().getString("powered_by_roar_link");
		assertEquals("https://www.scanner-app.example", url);

		// No custom-tabs browser: the tutorial, permissions and scanner screens open WebviewActivity.
		ActivityController<TutorialActivity> tutorial = Robolectric.buildActivity(TutorialActivity.class).setup();
		// The first TutorialActivity is built while first launch is still set; clearing the flag
		// makes the second one show the permissions screen, which the next assert checks.
		AppPrefs.setFirstLaunch(app, false);
		ActivityController<TutorialActivity> permissions = Robolectric.buildActivity(TutorialActivity.class).setup();
		assertTrue(permissions.get().findViewById(R.id.tv_powered_by_roar).isShown());
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Lets MainActivity's posted work run so its label is in place before the loop taps it.
		idle();
		// Kept after the loop: the scanner screen's intent, tapped last, later builds both
		// WebviewActivity instances.
		Intent web = null;
		for (Activity screen : new Activity[]{tutorial.get(), permissions.get(), main.get()}) {
			web = tapPoweredBy(screen);
			assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
			assertEquals(url, web.getStringExtra("extra.url"));
		}

		// A browser with a custom-tabs service: the link opens there as a custom tab.
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "com.example.browser.Main";
		// An ACTION_VIEW activity for an http URL plus a custom-tabs service in the same package
		// are what make the next tap open a custom tab instead of the web view.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com")), browser);
		ResolveInfo tabs = new ResolveInfo();
		tabs.serviceInfo = new ServiceInfo();
		tabs.serviceInfo.packageName = "com.example.browser";
		tabs.serviceInfo.name = "com.example.browser.Tabs";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage("com.example.browser"), tabs);
		Intent tab = tapPoweredBy(main.get());
		assertEquals("com.example.browser", tab.getPackage());
		assertEquals(Uri.parse(url), tab.getData());
		// CustomTabsIntent.Builder puts EXTRA_SESSION on every intent it builds, so its presence
		// shows the custom-tabs path was taken.
		assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));

		// The web view shows the page with JavaScript on and the URL as title; the up arrow goes back.
		ActivityController<WebviewActivity> webview = Robolectric.buildActivity(WebviewActivity.class, web).setup();
		// The page is taken as the first child of the content frame, so the activity is expected
		// to set the WebView itself as its content view.
		WebView page = (WebView) ((ViewGroup) webview.get().findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(url, shadowOf(page).getLastLoadedUrl());
		assertTrue(page.getSettings().getJavaScriptEnabled());
		assertEquals(url, webview.get().getTitle().toString());
		// android.R.id.home is the id the action bar's up arrow sends.
		webview.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(webview.get().isFinishing());

		// The message dialog goes back on cancel and on OK; the scanner logs the back press.
		ActivityController<WebviewActivity> other = Robolectric.buildActivity(WebviewActivity.class, web).setup();
		MessageDialogFragment.newInstance("Title", "Message", false).show(other.get().getSupportFragmentManager(), MessageDialogFragment.TAG);
		idle();
		MessageDialogFragment dialog = (MessageDialogFragment) other.get().getSupportFragmentManager().findFragmentByTag(MessageDialogFragment.TAG);
		// cancel() runs the dialog's cancel listener, which is expected to finish the hosting
		// activity.
		dialog.getDialog().cancel();
		idle();
		assertTrue(other.get().isFinishing());

		MessageDialogFragment.newInstance("Title", "Message", false).show(main.get().getSupportFragmentManager(), MessageDialogFragment.TAG);
		idle();
		dialog = (MessageDialogFragment) main.get().getSupportFragmentManager().findFragmentByTag(MessageDialogFragment.TAG);
		((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(main.get().isFinishing());
		assertEquals("SCANNER", FirebaseAnalytics.getCurrentScreenName());
		// The last event is read because the screens built earlier in this test log events too.
		Pair<String, Bundle> last = FirebaseAnalytics.getLoggedEvents().get(FirebaseAnalytics.getLoggedEvents().size() - 1);
		assertEquals("CLICK_ON", last.first);
		assertEquals("BACK", last.second.getString(FirebaseAnalytics.Param.ITEM_ID));
		// Tears the scanner down so its camera state does not leak into other tests; hideTarget
		// clears any target the camera is showing.
		main.pause().stop().destroy();
		CameraDevice.hideTarget();
	}
}
