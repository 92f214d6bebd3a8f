/*
 * Stand-in for Google Play services: only the members this project calls.
 */
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {

	/** The callback gets the result on the main thread when set there, else on the calling thread. */
	public abstract void setResultCallback(ResultCallback<? super R> callback);
}
