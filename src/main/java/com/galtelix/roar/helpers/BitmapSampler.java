/*
 * Picks a BitmapFactory sample size from the device's free memory. decodeOptions reads only the
 * image bounds, estimates memory at 4 bytes per pixel, and returns options with that sample size
 * ready for a full decode. computeSampleSize halves the estimate until it falls below a quarter of
 * available memory.
 */
package com.galtelix.roar.helpers;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.BitmapFactory;

public class BitmapSampler
{
	private static final String TAG = "d";

	private ActivityManager activityManager;
	private ActivityManager.MemoryInfo memoryInfo;

	public BitmapSampler(Context ctx)
	{
		this.activityManager = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
		this.memoryInfo = new ActivityManager.MemoryInfo();
	}

	public int calculateSampleSize(long requiredMemory)
	{
		// Refreshes the shared memoryInfo so every call sees current free memory.
		this.activityManager.getMemoryInfo(this.memoryInfo);

		final boolean isLowMemory  = this.activityManager.isLowRamDevice();
		final long availableMemory = this.memoryInfo.availMem;
		BitmapFactory.Options sampleOptions = new BitmapFactory.Options();

		computeSampleSize(requiredMemory, isLowMemory, sampleOptions, availableMemory);

		return sampleOptions.inSampleSize;
	}

	public BitmapFactory.Options decodeOptions(byte[] bytes)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		// Example: a 1000 × 2000 image needs 8,000,000 bytes.
		long memory = (options.outHeight * options.outWidth * 4);
		options.inJustDecodeBounds = false;
		options.inSampleSize = this.calculateSampleSize(memory);

		return options;
	}

	/**
	 * The size stays at the default 0, which the decoder treats as 1, when memory suffices on a
	 * normal device. Example: 400 MB free gives a 100 MB limit, and 320 MB required becomes 2 then
	 * 4 as the estimate drops to 160 MB and 80 MB.
	 */
	private void computeSampleSize(long requiredMemory, boolean isLowMemory, BitmapFactory.Options sampleOptions, long availableMemory)
	{
		long minimumAvailable = availableMemory * 1L / 4L;
		if (isLowMemory || minimumAvailable <= requiredMemory)
		{
			int inScaleCount = 1;
			while (minimumAvailable <= requiredMemory)
			{
				sampleOptions.inSampleSize = (int)Math.pow(2.0, inScaleCount);
				requiredMemory = requiredMemory / 2L;
				inScaleCount++;
			}

			// On a low-RAM device that needed no halving, the image is still sampled by 2.
			if (isLowMemory && sampleOptions.inSampleSize == 0)
				sampleOptions.inSampleSize = 2;
		}
	}
}
