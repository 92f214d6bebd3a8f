/*
 * Stand-in for Google Play services: only the members this project calls.
 */
package com.google.android.gms.awareness.fence;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class FenceStateMap {

	private final Map<String, FenceState> states;

	FenceStateMap(Map<String, FenceState> states) {
		this.states = states;
	}

	public Set<String> getFenceKeys() {
		return Collections.unmodifiableSet(states.keySet());
	}

	public FenceState getFenceState(String fenceKey) {
		return states.get(fenceKey);
	}
}
