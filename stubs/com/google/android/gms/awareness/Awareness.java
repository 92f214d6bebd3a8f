/*
 * Stand-in for Google Play services: only the members this project calls.
 * Fences are kept on the device by FenceRegistry.
 */
package com.google.android.gms.awareness;

import com.google.android.gms.awareness.fence.FenceRegistry;
import com.google.android.gms.common.api.Api;

public final class Awareness {

	public static final Api<Void> API = new Api<>("Awareness.API");

	public static final FenceApi FenceApi = FenceRegistry.getInstance();

	private Awareness() {
	}
}
