/*
 * Wraps the single media location string of an entity, so Jackson can read it from the dataUrl key
 * and Android can pass it as a Parcel. The setter lets code replace the value after reading.
 */
package com.galtelix.roar.model.roar;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/**
 * Where an entity's media lives. dataUrl is either a full URL or a path under the roar's
 * cloudFrontPath. Unknown JSON fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Src implements Parcelable {

    /**
     * When null, NON_NULL keeps the key out of any JSON written from this object.
     */
    @JsonProperty("dataUrl")
    private String dataUrl;

    public Src() {
    }

    /**
     * Reads the one string writeToParcel writes; a null dataUrl survives the round trip as null.
     */
    protected Src(Parcel in) {
        dataUrl = in.readString();
    }

    @JsonProperty("dataUrl")
    public String getDataUrl() {
        return dataUrl;
    }

    @JsonProperty("dataUrl")
    public void setDataUrl(String dataUrl) {
        this.dataUrl = dataUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(dataUrl);
    }

    @Override
    public String toString() {
        return "Src{" +
                "dataUrl='" + dataUrl + '\'' +
                '}';
    }

    public static final Creator<Src> CREATOR = new Creator<Src>() {
        @Override
        public Src createFromParcel(Parcel in) {
            return new Src(in);
        }

        @Override
        public Src[] newArray(int size) {
            return new Src[size];
        }
    };
}
