/*
 * Reads and writes named boolean flags in one private shared preferences file. Each typed getter
 * and setter passes a fixed key to getBoolean or putBoolean, which open the file on every call.
 */
package com.galtelix.roar.helpers;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPrefs
{
	public static boolean isAutoFocusEnabled(Context ctx)
	{
		// Defaults to true when never set, like IS_FIRST_LAUNCH; FLASH_ENABLED defaults to false.
		return AppPrefs.getBoolean(ctx, "AUTO_FOCUS_ENABLED", true);
	}

	public static boolean isFlashEnabled(Context ctx)
	{
		return AppPrefs.getBoolean(ctx, "FLASH_ENABLED", false);
	}

	public static boolean isFirstLaunch(Context ctx)
	{
		return AppPrefs.getBoolean(ctx, "IS_FIRST_LAUNCH", true);
	}

	public static boolean getBoolean(Context ctx, String name, boolean defaultValue)
	{
		SharedPreferences preferences = ctx.getSharedPreferences("roar_native_scanner_pref", Context.MODE_PRIVATE);
		return preferences.getBoolean(name, defaultValue);
	}

	public static void setAutoFocusEnabled(Context ctx, boolean value)
	{
		AppPrefs.putBoolean(ctx, "AUTO_FOCUS_ENABLED", value);
	}

	public static void setFlashEnabled(Context ctx, boolean value)
	{
		AppPrefs.putBoolean(ctx, "FLASH_ENABLED", value);
	}

	public static void setFirstLaunch(Context ctx, boolean value)
	{
		AppPrefs.putBoolean(ctx, "IS_FIRST_LAUNCH", value);
	}
	
	public static void setAudioRecordEnabled(Context ctx, boolean value)
	{
		AppPrefs.putBoolean(ctx, "AUDIO_RECORD_ENABLED", value);
	}

	public static void putBoolean(Context ctx, String name, boolean value)
	{
		SharedPreferences preferences = ctx.getSharedPreferences("roar_native_scanner_pref", Context.MODE_PRIVATE);
		// apply stores the value in memory at once and writes it to disk in the background.
		preferences.edit().putBoolean(name, value).apply();
	}
}
