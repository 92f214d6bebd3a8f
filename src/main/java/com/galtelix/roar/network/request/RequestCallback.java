/*
 * Receives a request's outcome: onSuccess with the processed body, or onError.
 */
package com.galtelix.roar.network.request;

import android.os.Parcelable;

import com.galtelix.roar.network.model.Error;

public interface RequestCallback<R extends Parcelable, E extends Error> {
    void onSuccess(R responses);
    void onError(E errors);
}
