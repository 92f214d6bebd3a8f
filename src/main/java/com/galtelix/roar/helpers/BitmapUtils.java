package com.galtelix.roar.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class BitmapUtils
{
	public static int getStatusBarHeight(Context ctx)
	{
		return getSystemDimension(ctx, "status_bar_height");
	}

	public static int getNavigationBarHeight(Context ctx)
	{
		return getSystemDimension(ctx, "navigation_bar_height");
	}

	/**
	 * Gives 0 when the platform has no such dimension.
	 */
	private static int getSystemDimension(Context ctx, String name)
	{
		Resources resources = ctx.getResources();
		int id = resources.getIdentifier(name, "dimen", "android");

		return id > 0 ? resources.getDimensionPixelSize(id) : 0;
	}

	/**
	 * A BitmapDrawable gives its own bitmap; any other drawable is drawn at its intrinsic size
	 * (at least 1x1) into a new bitmap.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable)
	{
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
			return ((BitmapDrawable) drawable).getBitmap();

		int width = Math.max(1, drawable.getIntrinsicWidth());
		int height = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);

		return bitmap;
	}
}
