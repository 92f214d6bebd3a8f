/*
 * Holds a crop and a uid for a marker, mapped to the JSON keys "crop" and "uid" and carried
 * between Android components as a Parcelable. Unknown JSON keys are ignored on reading, and null
 * fields are left out on writing.
 */
package com.galtelix.roar.model.roar;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Marker implements Parcelable {

    @JsonProperty("crop")
    private Crop crop;

    @JsonProperty("uid")
    private String uid;

    public Marker() {
    }

    /**
     * Reads crop then uid, the same order writeToParcel writes them. Changing one order without
     * the other shifts every later value.
     */
    protected Marker(Parcel in) {
        // Crop's class loader lets the Parcel find the Crop creator when it rebuilds the nested
        // object.
        crop = in.readParcelable(Crop.class.getClassLoader());
        uid = in.readString();
    }

    @JsonProperty("crop")
    public Crop getCrop() {
        return crop;
    }

    @JsonProperty("crop")
    public void setCrop(Crop crop) {
        this.crop = crop;
    }

    @JsonProperty("uid")
    public String getUid() {
        return uid;
    }

    @JsonProperty("uid")
    public void setUid(String uid) {
        this.uid = uid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(crop, flags);
        dest.writeString(uid);
    }

    @Override
    public String toString() {
        return "Marker{" +
                "crop=" + crop +
                ", uid='" + uid + '\'' +
                '}';
    }

    public static final Creator<Marker> CREATOR = new Creator<Marker>() {
        @Override
        public Marker createFromParcel(Parcel in) {
            return new Marker(in);
        }

        @Override
        public Marker[] newArray(int size) {
            return new Marker[size];
        }
    };
}
