/*
 * Contract for a cancellable loader that reports a parsed MeshData, or an Exception, through
 * LoadCallback.
 */
package com.galtelix.roar.vuforia.loader;

import com.galtelix.roar.vuforia.render.MeshData;

public  interface Loader {

void cancel();
	
	public interface LoadCallback {
		void onLoaded(MeshData meshData);
		void onError(Exception e);
	}
}
