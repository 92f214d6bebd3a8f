/*
 * Base for one blocking API call. A subclass builds the Retrofit call and names its action;
 * execute runs the call on the caller's thread, passes the body through process and reports to the
 * optional callback.
 */
package com.galtelix.roar.network.request;

import android.content.Context;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

import retrofit2.Call;

public abstract class BaseRequest<R extends Parcelable, L extends RequestCallback> implements Parcelable {

    private static final String TAG = "a";

    private L callback;

    public abstract Call<R> createCall();

    public abstract String getAction();

    public void execute(Context context) {
        // createCall runs outside the try, so exceptions it throws leave execute instead of
        // reaching onError.
        Call<R> call = createCall();
        Parcelable result = null;

        try {
            // body() is null for a non-2xx response, so process and onSuccess can receive null.
            result = call.execute().body();
            result = process(context, (R) result);

        } catch (Exception e) {
            Log.e(TAG, null, e);

            if (callback != null) {
                // The error keeps the default code, DEF_ERROR, and takes the exception's message.
                com.galtelix.roar.network.model.Error error = new com.galtelix.roar.network.model.Error();
                error.setMessage(e.getMessage());
                callback.onError(error);
            }
            // A failed call is answered by its error only.
            return;
        }

        if (callback != null) {
            callback.onSuccess(result);
        }
    }

    public R process(Context context, R result) {
        return result;
    }

    public boolean broadcastsGlobally() {
        return false;
    }

    public void setCallback(L callback) {
        this.callback = callback;
    }

    public static String qualifyAction(Context context, BaseRequest request) {
        return qualifyAction(context, request.getAction());
    }

    public static String qualifyAction(Context context, String action) {
        String fullAction = null;

        if (context != null && !TextUtils.isEmpty(action)) {
            // For example, package com.example.app and action ACTION_X give
            // com.example.app.ACTION_X; a null context or an empty action gives null.
            fullAction = String.format(Locale.US, "%s.%s", context.getPackageName(), action);
        }

        return fullAction;
    }
}
