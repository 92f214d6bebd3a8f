/*
 * Stand-in for Google Play services: only the members this project calls.
 */
package com.google.android.gms.awareness;

import com.google.android.gms.awareness.fence.FenceQueryRequest;
import com.google.android.gms.awareness.fence.FenceQueryResult;
import com.google.android.gms.awareness.fence.FenceUpdateRequest;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface FenceApi {
	PendingResult<Status> updateFences(GoogleApiClient client, FenceUpdateRequest request);

	PendingResult<FenceQueryResult> queryFences(GoogleApiClient client, FenceQueryRequest request);
}
