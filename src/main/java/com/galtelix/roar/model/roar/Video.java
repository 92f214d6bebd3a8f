/*
 * Video is a BaseEntity that adds tap handling and a chroma-key lookup; its JSON mapping and
 * parcelling go wholly through BaseEntity, with unknown JSON fields ignored and nulls not written.
 */
package com.galtelix.roar.model.roar;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.galtelix.roar.model.data.IClickableRoarObject;

/**
 * Video played on the marker. data.chromakey other than -1 keys out that color; tapping it reaches the video callback.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Video extends BaseEntity implements IClickableRoarObject {
    private static final String TAG = Video.class.getSimpleName();

    public Video() {
    }

    /**
     * Reads BaseEntity's part only, matching writeToParcel, so both must change together.
     */
    protected Video(Parcel in) {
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

    /**
     * The color the video shader keys out, or Data.DEF_CHROMA_KEY (-1) for none.
     */
    public int getChromaKeyColor() {
        // Nothing is cached here: each call reads getData() again.
        return getData().getChromakey();
    }

    /**
     * Passes every tap to clickOnVideo and returns true whatever the video's data holds, unlike
     * Text, which returns false when it has no url.
     */
    @Override
    public boolean onClick(IClickableRoarObject.ActionCallback actionCallback) {
        actionCallback.clickOnVideo();
        return true;
    }

    @Override
    public String toString() {
        return "Video{} " + super.toString();
    }

    public static final Parcelable.Creator<Video> CREATOR = new Parcelable.Creator<Video>() {
        @Override
        public Video createFromParcel(Parcel in) {
            return new Video(in);
        }

        @Override
        public Video[] newArray(int size) {
            return new Video[size];
        }
    };
}
