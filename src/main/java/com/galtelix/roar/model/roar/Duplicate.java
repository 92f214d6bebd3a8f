/*
 * Parcelable record of a name, a preview image URL and a marker id, mapped by Jackson from the
 * snake_case keys name, preview_image_url and marker_id. Unknown JSON keys are ignored on read,
 * and null fields are left out on write.
 */
package com.galtelix.roar.model.roar;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Duplicate implements Parcelable {

    @JsonProperty("name")
    private String name;

    /**
     * The same key is annotated on this field and on both of its accessors, so a change to the key
     * must update all three.
     */
    @JsonProperty("preview_image_url")
    private String previewImageUrl;

    @JsonProperty("marker_id")
    private String markerId;

    public Duplicate() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel order is name, previewImageUrl, markerId, and the Parcel constructor reads them
        // back in that order; any of the three may be null, since writeString and readString carry
        // nulls.
        dest.writeString(this.name);
        dest.writeString(this.previewImageUrl);
        dest.writeString(this.markerId);
    }

    protected Duplicate(Parcel in) {
        this.name = in.readString();
        this.previewImageUrl = in.readString();
        this.markerId = in.readString();
    }

    /**
     * Android uses CREATOR to rebuild a Duplicate, and arrays of them, from a Parcel.
     */
    public static final Parcelable.Creator<Duplicate> CREATOR = new Parcelable.Creator<Duplicate>() {
        @Override
        public Duplicate createFromParcel(Parcel source) {
            return new Duplicate(source);
        }

        @Override
        public Duplicate[] newArray(int size) {
            return new Duplicate[size];
        }
    };

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("name")
    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty("preview_image_url")
    public String getPreviewImageUrl() {
        return previewImageUrl;
    }

    @JsonProperty("preview_image_url")
    public void setPreviewImageUrl(String previewImageUrl) {
        this.previewImageUrl = previewImageUrl;
    }

    @JsonProperty("marker_id")
    public String getMarkerId() {
        return markerId;
    }

    @JsonProperty("marker_id")
    public void setMarkerId(String markerId) {
        this.markerId = markerId;
    }

    @Override
    public String toString() {
        return "Duplicate{" +
                "name='" + name + '\'' +
                ", previewImageUrl='" + previewImageUrl + '\'' +
                ", markerId='" + markerId + '\'' +
                '}';
    }
}
