/*
 * Stand-in for Google Play services: only the members this project calls.
 * Fence additions and removals, applied in the order they were made.
 */
package com.google.android.gms.awareness.fence;

import android.app.PendingIntent;

import java.util.ArrayList;
import java.util.List;

public class FenceUpdateRequest {

	static final class Operation {
		final String fenceKey;
		final AwarenessFence fence; // null for a removal
		final PendingIntent pendingIntent;

		Operation(String fenceKey, AwarenessFence fence, PendingIntent pendingIntent) {
			this.fenceKey = fenceKey;
			this.fence = fence;
			this.pendingIntent = pendingIntent;
		}
	}

	final List<Operation> operations;

	private FenceUpdateRequest(List<Operation> operations) {
		this.operations = operations;
	}

	public static class Builder {
		private final List<Operation> operations = new ArrayList<>();

		public Builder addFence(String fenceKey, AwarenessFence fence, PendingIntent pendingIntent) {
			operations.add(new Operation(fenceKey, fence, pendingIntent));
			return this;
		}

		public Builder removeFence(String fenceKey) {
			operations.add(new Operation(fenceKey, null, null));
			return this;
		}

		public FenceUpdateRequest build() {
			return new FenceUpdateRequest(new ArrayList<>(operations));
		}
	}
}
