/*
 * Sends a PUT to the increase-image-recognitions endpoint for one marker id. BaseRequest runs the
 * call and passes the ApiEntity body to the callback as received, since process is not overridden.
 */
package com.galtelix.roar.network.provider.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.galtelix.roar.model.roar.ApiEntity;
import com.galtelix.roar.network.RetrofitManager;
import com.galtelix.roar.network.model.Error;
import com.galtelix.roar.network.request.BaseRequest;
import com.galtelix.roar.network.request.RequestCallback;

import retrofit2.Call;

public class RecognitionRequest extends BaseRequest<ApiEntity, RequestCallback<Parcelable, Error>> {

    @SuppressWarnings("unused")
    private static final String TAG = "b";

    public static final Creator<RecognitionRequest> CREATOR = new Creator<RecognitionRequest>() {
        @Override
        public RecognitionRequest createFromParcel(Parcel in) {
            return new RecognitionRequest(in);
        }

        @Override
        public RecognitionRequest[] newArray(int size) {
            return new RecognitionRequest[size];
        }
    };

    /**
     * The only parcelled field; Parcel's string methods write a null id and read it back as null.
     */
    private String markerId;

    public RecognitionRequest() {
    }

    public RecognitionRequest(Parcel in) {
        markerId = in.readString();
    }

    public void setMarkerId(String markerId) {
        this.markerId = markerId;
    }

    @Override
    public Call<ApiEntity> createCall() {
        RoarApi api = RetrofitManager.getInstance().getRetrofit(RoarRetrofitProvider.class).create(RoarApi.class);
        return api.increaseImageRecognitions(markerId);
    }

    @Override
    public String getAction() {
        // BaseRequest.qualifyAction prefixes this with the app's package name.
        return "ACTION_INCREASE_IMAGE_RECOGNITIONS";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in step with the Parcel constructor, which reads only this one string.
        dest.writeString(markerId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean broadcastsGlobally() {
        // Its result goes out through the LocalBroadcastManager, unlike GeoUpdateRequest's.
        return false;
    }
}
