package com.galtelix.roar.helpers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Opens the system share chooser.
 */
public class ShareHelper
{
	public static void share(Activity activity, String link)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, link);

		activity.startActivity(Intent.createChooser(intent, null));
	}

	/**
	 * Shares the video file together with the link as its text.
	 */
	public static void shareVideo(Activity activity, File video, String link)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("video/mp4");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(video));
		intent.putExtra(Intent.EXTRA_TEXT, link);

		activity.startActivity(Intent.createChooser(intent, null));
	}
}
