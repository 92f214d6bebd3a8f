/*
 * Stand-in for Google Play services: only the members this project calls.
 */
package com.google.android.gms.awareness.fence;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class FenceQueryResult implements Result {

	private final Status status;
	private final FenceStateMap fenceStateMap;

	FenceQueryResult(Status status, FenceStateMap fenceStateMap) {
		this.status = status;
		this.fenceStateMap = fenceStateMap;
	}

	@Override
	public Status getStatus() {
		return status;
	}

	public FenceStateMap getFenceStateMap() {
		return fenceStateMap;
	}
}
