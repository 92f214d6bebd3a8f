/*
 * Stand-in for Intel INDE Media for Mobile (org.m4m): only the members this project calls.
 * The real factory makes the Android codecs; the stand-in's GLCapture writes its frames itself.
 */
package org.m4m.android;

import android.content.Context;

public class AndroidMediaObjectFactory {
	public AndroidMediaObjectFactory(Context context) {
	}
}
