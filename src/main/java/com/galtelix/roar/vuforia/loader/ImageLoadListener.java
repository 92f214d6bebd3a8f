/*
 * Bridges an image-loading library request to a Texture: when a download completes, the bitmap's
 * pixels are copied into the Texture with loadBitmap. The Texture is held weakly, so a finished
 * load whose Texture is gone, or that delivers no bitmap, does nothing. Start and cancel events
 * are ignored.
 */
package com.galtelix.roar.vuforia.loader;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.galtelix.roar.vuforia.texture.Texture;

import java.lang.ref.WeakReference;

public class ImageLoadListener implements ImageLoadingListener
{
	private static final String TAG = "c";

	/**
	 * Weak so that a pending image request does not keep the Texture alive on its own.
	 */
	private WeakReference<Texture> texture;

	public ImageLoadListener(Texture texture)
	{
		this.texture = new WeakReference<>(texture);
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason)
	{
		// Failures are only logged, so the Texture keeps whatever pixel data and status it had
		// before.
		Log.e(TAG, "onLoadingFailed: " + failReason);
	}

	@Override
	public void onLoadingStarted(String imageUri, View view)
	{
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
	{
		Log.d(TAG, "onLoadingComplete");
		Texture target = this.texture.get();
		// The Texture may have been collected while the image was loading; in that case the result
		// is dropped.
		if ((target == null) || (loadedImage == null)) {
			return;
		}
		target.loadBitmap(loadedImage);
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view)
	{
	}
}
