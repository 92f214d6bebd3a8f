package com.galtelix.roar;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtelix.roar.stub.RoarApiServer;

/** Starts the Roar API stand-in once per test JVM and prints what a screen shows. */
public final class AppTestSupport {

	private static RoarApiServer server;

	private AppTestSupport() {
	}

	/** The app's API classes cache their Retrofit, so one server serves every test of a run. */
	public static synchronized RoarApiServer server() throws Exception {
		if (server == null) {
			server = new RoarApiServer();
			System.setProperty("roar.server.url", server.start());
		}
		return server;
	}

	/** The visible texts and buttons under a view, one a line. */
	public static String describe(View view) {
		StringBuilder out = new StringBuilder();
		describe(view, out);
		return out.toString();
	}

	private static void describe(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0f) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(view instanceof android.widget.Button ? "[button] " : "[text] ")
					.append(((TextView) view).getText()).append('\n');
		} else if (view.isClickable() && view.getId() != View.NO_ID && !(view instanceof ViewGroup)) {
			out.append("[button] ").append(view.getResources().getResourceEntryName(view.getId())).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), out);
		}
	}
}
