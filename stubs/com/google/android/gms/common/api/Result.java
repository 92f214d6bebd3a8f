/*
 * Stand-in for Google Play services: only the members this project calls.
 */
package com.google.android.gms.common.api;

public interface Result {
	Status getStatus();
}
