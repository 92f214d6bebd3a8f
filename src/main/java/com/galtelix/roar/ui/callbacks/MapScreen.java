package com.galtelix.roar.ui.callbacks;

import com.galtelix.roar.capture.ScreenRecorder;

/**
 * View side of the map screen. It receives its MapPresenter through setPresenter.
 */
public interface MapScreen {

	void setPresenter(MapPresenter presenter);
	void setFlashEnabled(boolean enabled);
	void setAutoFocusEnabled(boolean enabled);
	boolean selectCamera(int direction);

	float[] getCoordinates();

	void showLoading();
	void hideLoading();

	void requestCameraPermission();
	void showMicrophonePermissionSnackbar();

	ScreenRecorder getCamera();

}
