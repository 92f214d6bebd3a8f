/*
 * Fetches the geo notifications near a location and replaces the locally stored copy with them.
 * createCall builds the Retrofit call from the coordinates and app id, and BaseRequest runs it.
 * process then deletes every stored geo notification and inserts the new items and their zones in
 * one content-provider batch. The result is returned with the queried coordinates attached, and
 * broadcastsGlobally reports true.
 */
package com.galtelix.roar.network.provider.api;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.galtelix.roar.model.roar.GeoNotificationItem;
import com.galtelix.roar.model.roar.GeoNotificationResponse;
import com.galtelix.roar.model.roar.GeoZoneData;
import com.galtelix.roar.network.RetrofitManager;
import com.galtelix.roar.network.model.Error;
import com.galtelix.roar.network.request.BaseRequest;
import com.galtelix.roar.network.request.RequestCallback;
import com.uc.alchemy.database.AppContract;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class GeoUpdateRequest extends BaseRequest<GeoNotificationResponse, RequestCallback<Parcelable, Error>> {

    private static final String TAG = "a";

    public static final Creator<GeoUpdateRequest> CREATOR = new Creator<GeoUpdateRequest>() {
        @Override
        public GeoUpdateRequest createFromParcel(Parcel in) {
            return new GeoUpdateRequest(in);
        }

        @Override
        public GeoUpdateRequest[] newArray(int size) {
            return new GeoUpdateRequest[size];
        }
    };

    /**
     * These three fields are the whole parcelled state, written and read in this order.
     */
    private double latitude;
    private double longitude;
    private int appId;

    public GeoUpdateRequest() {
    }

    public GeoUpdateRequest(Parcel in) {
        latitude = in.readDouble();
        longitude = in.readDouble();
        appId = in.readInt();
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    @Override
    public Call<GeoNotificationResponse> createCall() {
        RoarApi api = RetrofitManager.getInstance().getRetrofit(RoarRetrofitProvider.class).create(RoarApi.class);
        // 1 stays the app id when the caller has set none.
        if (appId == 0) appId = 1;
        // Because the default is written into the field, a later writeToParcel carries 1, not 0.
        return api.findGeoNotifications(latitude, longitude, appId);
    }

    @Override
    public String getAction() {
        return "ACTION_ROAR_GET_LIST_OF_GEO_NOTIFICATIONS";
    }

    @Override
    public GeoNotificationResponse process(Context context, GeoNotificationResponse result) {
        // BaseRequest's processing runs first and by default returns result unchanged; a null
        // body, as Retrofit gives for an unsuccessful response, skips the database work.
        result = super.process(context, result);

        if(result == null) {
            return null;
        }

        ContentResolver contentResolver = context.getContentResolver();
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        // The delete sits at index 0, so the batch clears all stored notifications before
        // inserting, and the back-reference indices below count from it.
        ops.add(ContentProviderOperation.newDelete(AppContract.GeoNotification.CONTENT_URI).build());

        int i = 0;
        // One timestamp is shared by every row in this batch.
        long createdAt = System.currentTimeMillis();

        for (GeoNotificationItem item : result) {
            ops.add(ContentProviderOperation.newInsert(AppContract.GeoNotification.CONTENT_URI)
                    .withValue("title", item.getTitle())
                    .withValue("message", item.getMessage())
                    .withValue("_id", item.getId())
                    .withValue("icon", item.getIcon())
                    .withValue("marker", item.getMarkerUrl())
                    .withValue("createdAt", createdAt)
                    .build());

            i ++;

            List<GeoZoneData> geoZones = item.getGeoZones();

            for (GeoZoneData zoneData : geoZones) {
                 // i is the index of this item's insert operation in ops
                 ops.add(ContentProviderOperation.newInsert(AppContract.GeoZone.CONTENT_URI)
                        .withValueBackReference("notificationId", i)
                        .withValue("_id", zoneData.getId())
                        .withValue("lat", zoneData.getLat())
                        .withValue("lng", zoneData.getLng())
                        .withValue("radius", zoneData.getRadius())
                        .build());
            }

            // Skips past this item's zone inserts so the next i++ lands on the next item's insert;
            // for example, item A at index 1 with zones at 2 and 3 leaves i at 3, and item B's
            // insert at index 4 makes i 4.
            i += geoZones.size();
        }

        try {
            // A failed batch is only logged; the result is still returned and execute reports it
            // as a success.
            contentResolver.applyBatch("com.uc.alchemy.app", ops);
        } catch (Exception e) {
            Log.e(TAG, null, e);
        }

        // Stamps the result with the coordinates the query used.
        result.setLat(latitude);
        result.setLng(longitude);

        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(appId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean broadcastsGlobally() {
        return true;
    }
}
