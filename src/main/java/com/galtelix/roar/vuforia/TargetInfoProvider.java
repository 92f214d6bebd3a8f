package com.galtelix.roar.vuforia;

import android.content.Context;

import com.uc.alchemy.R;

/**
 * Title and message shown for a cloud search error. Error codes run from -1 down; the string
 * arrays hold one entry per code in that order, and codes past their end get the last entry.
 */
public class TargetInfoProvider {

    private TargetInfoProvider() {
    }

    public static String getTitle(Context context, int errorCode) {
        return pick(context.getResources().getStringArray(R.array.search_error_titles), errorCode);
    }

    public static String getMessage(Context context, int errorCode) {
        return pick(context.getResources().getStringArray(R.array.search_error_messages), errorCode);
    }

    private static String pick(String[] entries, int errorCode) {
        int index = Math.min(Math.max(-errorCode - 1, 0), entries.length - 1);
        return entries[index];
    }
}
