/*
 * Carries the marker crop's width and height, read from JSON and passed between components as a
 * Parcel. Both values are floats and stay 0 when the JSON leaves them out.
 */
package com.galtelix.roar.model.roar;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/**
 * Size of the marker's cropped image, the space the entity transforms are laid out in. Unknown
 * JSON fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Crop implements Parcelable {

    @JsonProperty("width")
    private float width;

    @JsonProperty("height")
    private float height;

    public Crop() {
    }

    /**
     * Reads width before height because writeToParcel writes them in that order. If either side
     * swapped them, a 300 by 200 crop would come back as 200 by 300.
     */
    protected Crop(Parcel in) {
        width = in.readFloat();
        height = in.readFloat();
    }

    @JsonProperty("width")
    public float getWidth() {
        return width;
    }

    @JsonProperty("height")
    public float getHeight() {
        return height;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each float takes four bytes in the Parcel, so a Crop always adds exactly eight.
        dest.writeFloat(width);
        dest.writeFloat(height);
    }

    @Override
    public String toString() {
        return "Crop{" +
                "width=" + width +
                ", height=" + height +
                '}';
    }

    public static final Creator<Crop> CREATOR = new Creator<Crop>() {
        @Override
        public Crop createFromParcel(Parcel in) {
            return new Crop(in);
        }

        @Override
        public Crop[] newArray(int size) {
            return new Crop[size];
        }
    };
}
