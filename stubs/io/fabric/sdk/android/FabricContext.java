/*
 * Stand-in for the Fabric SDK (io.fabric.sdk.android): only the members that the kit base class
 * io/fabric/sdk/android/Kit.java calls.
 * A kit's context: its files live under the kit's own path.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;

class FabricContext extends ContextWrapper {

	private final String componentPath;

	public FabricContext(Context base, String componentName, String componentPath) {
		super(base);
		this.componentPath = componentPath;
	}

	@Override
	public File getFilesDir() {
		File dir = new File(super.getFilesDir(), componentPath);
		dir.mkdirs();
		return dir;
	}
}
