/*
 * Holds the server's list of geo notifications and the point they were asked for, so callers can
 * loop over the notifications directly with for-each. Jackson fills only the list; lat and lng are
 * set afterwards through their setters. The ApiEntity part is parceled first, then the list, then
 * lat and lng, and the constructor reads them back in that same order.
 */
package com.galtelix.roar.model.roar;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The geo notifications found for a location. Iterating it walks the notifications; lat and lng
 * hold the queried point, set by the request rather than read from the JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GeoNotificationResponse extends ApiEntity implements Iterable<GeoNotificationItem> {

    @JsonProperty("geoNotifications")
    private List<GeoNotificationItem> geoNotifications = new ArrayList<>();

    @JsonIgnore
    private double lat;

    @JsonIgnore
    private double lng;

    public GeoNotificationResponse() {
    }

    protected GeoNotificationResponse(Parcel in) {
        // super(in) must come first because ApiEntity's data sits at the front of the Parcel,
        // written there by super.writeToParcel before this class's fields.
        super(in);
        geoNotifications = in.createTypedArrayList(GeoNotificationItem.CREATOR);
        lat = in.readDouble();
        lng = in.readDouble();
    }

    @Override
    public Iterator<GeoNotificationItem> iterator() {
        return geoNotifications.iterator();
    }

    @JsonIgnore
    public double getLat() {
        return lat;
    }

    @JsonIgnore
    public void setLat(double lat) {
        this.lat = lat;
    }

    @JsonIgnore
    public double getLng() {
        return lng;
    }

    @JsonIgnore
    public void setLng(double lng) {
        this.lng = lng;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(geoNotifications);
        // lat and lng are parceled even though Jackson ignores them, so the queried point survives
        // the trip.
        dest.writeDouble(lat);
        dest.writeDouble(lng);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return super.toString() +
                "\ngeoNotifications:" + geoNotifications +
                ", lat=" + lat +
                ", lng=" + lng;
    }

    public static final Parcelable.Creator<GeoNotificationResponse> CREATOR = new Parcelable.Creator<GeoNotificationResponse>() {
        @Override
        public GeoNotificationResponse createFromParcel(Parcel in) {
            return new GeoNotificationResponse(in);
        }

        @Override
        public GeoNotificationResponse[] newArray(int size) {
            return new GeoNotificationResponse[size];
        }
    };
}
