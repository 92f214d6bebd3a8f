/*
 * Stand-in for Google Play services: only the members this project calls.
 * An API a GoogleApiClient is built with (LocationServices.API, Awareness.API).
 */
package com.google.android.gms.common.api;

public final class Api<O> {

	private final String name;

	public Api(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
