package com.galtelix.roar.controller;

import com.galtelix.roar.model.RoarModel;

public interface ArController {

	public abstract void onResume2();

	public abstract void onStop2();

	public abstract void onStart2();

	public abstract int getState();

	public abstract RoarModel getModel();

	public abstract int getWidth();

	public abstract int getHeight();

	
}
