/*
 * Image adds nothing to BaseEntity, whose state it parcels and maps from JSON; unknown JSON fields
 * are skipped and null ones are not written.
 */
package com.galtelix.roar.model.roar;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/**
 * Picture shown on the marker. A non-empty data.croppedUrl is loaded instead of data.src.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Image extends BaseEntity {
    private static final String TAG = Image.class.getSimpleName();

    public Image() {
    }

    /**
     * Reads exactly what writeToParcel wrote, which is BaseEntity's part alone, so the two must
     * change together.
     */
    protected Image(Parcel in) {
        super(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "Image{} " + super.toString();
    }

    /**
     * Parcel looks this up to turn parcelled data back into an Image through the protected
     * constructor.
     */
    public static final Parcelable.Creator<Image> CREATOR = new Parcelable.Creator<Image>() {
        @Override
        public Image createFromParcel(Parcel in) {
            return new Image(in);
        }

        @Override
        public Image[] newArray(int size) {
            return new Image[size];
        }
    };
}
