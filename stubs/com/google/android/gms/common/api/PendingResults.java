/*
 * Stand-in for Google Play services: only the members this project calls.
 * The stand-in's API calls complete at once, so their results are immediate.
 */
package com.google.android.gms.common.api;

public final class PendingResults {

	private PendingResults() {
	}

	public static <R extends Result> PendingResult<R> immediatePendingResult(final R result) {
		return new PendingResult<R>() {
			@Override
			public void setResultCallback(final ResultCallback<? super R> callback) {
				GoogleApiClient.deliver(new Runnable() {
					@Override
					public void run() {
						callback.onResult(result);
					}
				});
			}
		};
	}
}
