/*
 * Stand-in for Intel INDE Media for Mobile (org.m4m): only the members this project calls.
 * GLCapture reports start, stop, completion and errors through this listener.
 */
package org.m4m;

public interface IProgressListener {
	void onMediaStart();

	void onMediaProgress(float progress);

	void onMediaDone();

	void onMediaPause();

	void onMediaStop();

	void onError(Exception exception);
}
