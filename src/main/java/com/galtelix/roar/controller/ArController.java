/*
 * Controls AR target locking, creation of a user-defined target, and renderer sync, and exposes
 * state, model, view size and marker quality.
 */
package com.galtelix.roar.controller;

import com.galtelix.roar.model.RoarModel;

public interface ArController {

	public abstract void unlockTarget();

	public abstract void lockTarget();

	public abstract void syncRenderer();

	public abstract int getState();

	public abstract RoarModel getModel();

	public abstract int getWidth();

	public abstract int getHeight();

	public abstract int getMarkerQuality();

	public abstract void createUserDefinedTarget();

	
}
