/*
 * Holds one geo notification as it comes from the server's JSON, with the zones that decide where
 * it applies, and lets it travel between Android components as a Parcel. Jackson fills the fields
 * through the annotated names. The Parcel constructor and writeToParcel must keep the same field
 * order: id, title, message, icon, markerUrl, then zones. setGeoZones is the only setter, so the
 * zone list is the one part that can be replaced after reading.
 */
package com.galtelix.roar.model.roar;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;

/**
 * A notification about a nearby roar: its text, icon and marker image, and the zones where it is
 * shown. Unknown JSON fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GeoNotificationItem implements Parcelable {

    /**
     * A primitive int, so a notification whose JSON has no id gets 0.
     */
    @JsonProperty("id")
    private int id;

    @JsonProperty("title")
    private String title;

    @JsonProperty("message")
    private String message;

    @JsonProperty("icon")
    private String icon;

    @JsonProperty("markerUrl")
    private String markerUrl;

    @JsonProperty("geoZones")
    private List<GeoZoneData> geoZones;

    public GeoNotificationItem() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them; a null zone list comes back null.
     */
    protected GeoNotificationItem(Parcel in) {
        id = in.readInt();
        title = in.readString();
        message = in.readString();
        icon = in.readString();
        markerUrl = in.readString();
        geoZones = in.createTypedArrayList(GeoZoneData.CREATOR);
    }

    @JsonProperty("id")
    public int getId() {
        return id;
    }

    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    @JsonProperty("message")
    public String getMessage() {
        return message;
    }

    @JsonProperty("icon")
    public String getIcon() {
        return icon;
    }

    @JsonProperty("markerUrl")
    public String getMarkerUrl() {
        return markerUrl;
    }

    @JsonProperty("geoZones")
    public List<GeoZoneData> getGeoZones() {
        // Returns the held list, not a copy, and may be null when the JSON has no geoZones key.
        return geoZones;
    }

    @JsonProperty("geoZones")
    public void setGeoZones(List<GeoZoneData> geoZones) {
        this.geoZones = geoZones;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(message);
        dest.writeString(icon);
        dest.writeString(markerUrl);
        // Each zone is written through its own writeToParcel without a class name, matching the
        // GeoZoneData.CREATOR the constructor reads with. A null list is written as a marker that
        // reads back as null.
        dest.writeTypedList(geoZones);
    }

    @Override
    public String toString() {
        return "GeoNotificationItem{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", message='" + message + '\'' +
                ", icon='" + icon + '\'' +
                ", markerUrl='" + markerUrl + '\'' +
                ", geoZones=" + geoZones +
                '}';
    }

    public static final Creator<GeoNotificationItem> CREATOR = new Creator<GeoNotificationItem>() {
        @Override
        public GeoNotificationItem createFromParcel(Parcel in) {
            return new GeoNotificationItem(in);
        }

        @Override
        public GeoNotificationItem[] newArray(int size) {
            return new GeoNotificationItem[size];
        }
    };
}
