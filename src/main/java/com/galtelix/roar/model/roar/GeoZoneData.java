/*
 * Carries one zone's id, centre and radius from the JSON into the app and between components as a
 * Parcel. Fields are read only through getters. writeToParcel and the Parcel constructor share one
 * order, id, lat, lng, radius, and a change to one must be made in the other.
 */
package com.galtelix.roar.model.roar;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/**
 * One zone of a geo notification: a circle of radius meters around lat, lng. Unknown JSON fields
 * are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GeoZoneData implements Parcelable {

    @JsonProperty("id")
    private int id;

    /**
     * Coordinates are doubles, while the radius is a float; a key absent from the JSON leaves its
     * value at 0.
     */
    @JsonProperty("lat")
    private double lat;

    @JsonProperty("lng")
    private double lng;

    @JsonProperty("radius")
    private float radius;

    public GeoZoneData() {
    }

    /**
     * The reads must mirror the writes in type as well as order. Reading radius as a double, for
     * example, would take eight bytes where only four were written.
     */
    protected GeoZoneData(Parcel in) {
        id = in.readInt();
        lat = in.readDouble();
        lng = in.readDouble();
        radius = in.readFloat();
    }

    @JsonProperty("id")
    public int getId() {
        return id;
    }

    @JsonProperty("lat")
    public double getLat() {
        return lat;
    }

    @JsonProperty("lng")
    public double getLng() {
        return lng;
    }

    @JsonProperty("radius")
    public float getRadius() {
        return radius;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeDouble(lat);
        dest.writeDouble(lng);
        dest.writeFloat(radius);
    }

    @Override
    public String toString() {
        return "GeoZoneData{" +
                "id=" + id +
                ", lat=" + lat +
                ", lng=" + lng +
                ", radius=" + radius +
                '}';
    }

    public static final Creator<GeoZoneData> CREATOR = new Creator<GeoZoneData>() {
        @Override
        public GeoZoneData createFromParcel(Parcel in) {
            return new GeoZoneData(in);
        }

        @Override
        public GeoZoneData[] newArray(int size) {
            return new GeoZoneData[size];
        }
    };
}
