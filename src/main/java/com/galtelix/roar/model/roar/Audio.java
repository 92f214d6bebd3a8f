/*
 * Audio marks a sound element that adds no fields of its own, so its JSON mapping and parcelling
 * go wholly through BaseEntity; Jackson skips unknown fields and writes no null ones.
 */
package com.galtelix.roar.model.roar;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/**
 * Sound played while the marker is tracked, at data.maxVolume percent, repeating when data.autorepeat is set.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Audio extends BaseEntity {
    private static final String TAG = Audio.class.getSimpleName();

    public Audio() {
    }

    protected Audio(Parcel in) {
        super(in);
    }

    /**
     * A field added to Audio must be written after super and then read in the same order after
     * super(in) in the parcel constructor.
     */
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
        return "Audio{} " + super.toString();
    }

    /**
     * Parcel finds this CREATOR by name to rebuild an Audio through the protected constructor.
     */
    public static final Parcelable.Creator<Audio> CREATOR = new Parcelable.Creator<Audio>() {
        @Override
        public Audio createFromParcel(Parcel in) {
            return new Audio(in);
        }

        @Override
        public Audio[] newArray(int size) {
            return new Audio[size];
        }
    };
}
