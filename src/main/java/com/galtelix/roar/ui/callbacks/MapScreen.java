/*
 * View side of the map screen: it takes a MapPresenter and offers camera, scanning and permission
 * controls, its model view matrix and a screen recorder.
 */
package com.galtelix.roar.ui.callbacks;

import com.galtelix.roar.capture.ScreenRecorder;

public interface MapScreen {

	void setPresenter(MapPresenter presenter);
	void setFlashEnabled(boolean enabled);
	void setAutoFocusEnabled(boolean enabled);
	boolean selectCamera(int direction);

	float[] getModelViewMatrix();

	void startScanning();
	void stopScanning();

	void requestCameraPermission();
	void showMicrophonePermissionSnackbar();

	ScreenRecorder getScreenRecorder();

}
