/*
 * Stand-in for the Fabric SDK (io.fabric.sdk.android): only the members that the kit base class
 * io/fabric/sdk/android/Kit.java calls.
 * Runs kit initialization on its executor.
 */
package io.fabric.sdk.android;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Fabric {

	private final ExecutorService executorService = Executors.newSingleThreadExecutor();

	public ExecutorService getExecutorService() {
		return executorService;
	}
}
