/*
 * Stand-in for the Fabric SDK (io.fabric.sdk.android): only the members that the kit base class
 * io/fabric/sdk/android/Kit.java calls.
 * Runs a kit's initialization (onPreExecute(), doInBackground(), then onPostExecute(result)) on an executor.
 */
package io.fabric.sdk.android;

import io.fabric.sdk.android.services.concurrency.Task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ExecutorService;

class InitializationTask<Result> implements Task {

	private final Kit<Result> kit;
	private final Collection<Task> dependencies = new ArrayList<>();

	public InitializationTask(Kit<Result> kit) {
		this.kit = kit;
	}

	public void executeOnExecutor(ExecutorService executor, Void... params) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (kit.onPreExecute()) {
					Result result = kit.doInBackground();
					kit.onPostExecute(result);
				}
			}
		});
	}

	public Collection<Task> getDependencies() {
		return dependencies;
	}
}
