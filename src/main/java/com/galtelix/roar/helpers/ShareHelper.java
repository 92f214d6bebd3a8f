package com.galtelix.roar.helpers;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.FileProvider;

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
	 * Shares the video file, through the app's file provider, together with the link as its text.
	 */
	public static void shareVideo(Activity activity, File video, String link)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("video/mp4");
		intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", video));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra(Intent.EXTRA_TEXT, link);

		activity.startActivity(Intent.createChooser(intent, null));
	}
}
