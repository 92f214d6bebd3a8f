package com.uc.alchemy.services;

import android.content.Intent;
import android.os.Parcelable;

/** Interface to deliver action result */
public interface ActionResultCallback {
    /**
     * code is 1 on success and -1 on error; global selects a system-wide broadcast.
     */
    void deliverResult(Intent result, int code, long id, Parcelable message, boolean global);
}
