/*
 * Holds the data attached to a recognized target, such as names, ids, a preview image, two flags
 * and a nested list of similar targets. It is filled from JSON through Jackson and can travel
 * between Android components as a Parcelable. Unknown JSON fields are ignored, and null fields are
 * left out when writing. The parcel constructor reads the fields back in the exact order
 * writeToParcel writes them, so the two methods must change together.
 */
package com.galtelix.roar.vuforia.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Metadata implements Parcelable {

    private boolean isWallmart;
    private boolean isHaveRoar;
    /**
     * Starts as true, so a default-constructed object, or JSON that lacks the key, shows reviews.
     */
    private boolean isShowingReviews = true;

    private String mItemId;
    private String mWalmartId;

    private String mName;
    private String mPreviewImage;
    private String mVuforiaId;

    /**
     * Starts as an empty list, so the getter returns non-null until a setter or the parcel
     * constructor stores a null.
     */
    private List<Metadata> mSimilarTagList = new ArrayList<Metadata>();

    public boolean isWallmart() {
        return isWallmart;
    }

    public void setIsWallmart(boolean isWallmart) {
        this.isWallmart = isWallmart;
    }

    public String getItemId() {
        return mItemId;
    }

    public void setItemId(String itemId) {
        this.mItemId = itemId;
    }

    public boolean isHaveRoar() {
        return isHaveRoar;
    }

    public void setIsHaveRoar(boolean isHaveRoar) {
        this.isHaveRoar = isHaveRoar;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getPreviewImage() {
        return mPreviewImage;
    }

    public void setPreviewImage(String previewImage) {
        this.mPreviewImage = previewImage;
    }

    /**
     * The JSON key is spelled "wallmartId", which differs from the getter name.
     */
    @JsonProperty("wallmartId")
    public String getWalmartId() {
        return mWalmartId;
    }

    @JsonProperty("wallmartId")
    public void setWalmartId(String walmartId) {
        this.mWalmartId = walmartId;
    }

    public List<Metadata> getSimilarTagList() {
        return mSimilarTagList;
    }

    public void setSimilarTagList(List<Metadata> tagList) {
        this.mSimilarTagList = tagList;
    }

    /**
     * Read from and written to the JSON key "markerId" instead of a name derived from the method.
     */
    @JsonProperty("markerId")
    public void setVuforiaId(String vuforiaId) {
        this.mVuforiaId = vuforiaId;
    }

    @JsonProperty("markerId")
    public String getVuforiaId() {
        return mVuforiaId;
    }

    public boolean isShowingReviews() {
        return isShowingReviews;
    }

    /**
     * Maps the JSON key "isShowingReviews" onto this flag.
     */
    @JsonProperty("isShowingReviews")
    public void setShowingReviews(boolean isShowingReviews) {
        this.isShowingReviews = isShowingReviews;
    }

    @Override
    public String toString() {
        return "Metadata{" + "isWallmart=" + isWallmart
               + ", isHaveRoar=" + isHaveRoar
               + ", isShowingReviews=" + isShowingReviews
               + ", mItemtId='" + mItemId + '\''
               + ", mWalmartId='" + mWalmartId + '\''
               + ", mName='" + mName + '\''
               + ", mPreviewImage='" + mPreviewImage + '\''
               + ", mVuforiaId='" + mVuforiaId + '\''
               + ", mSimilarTagList=" + mSimilarTagList + '}';
    }

    /**
     * Jackson builds instances through this no-arg constructor before calling the setters.
     */
    public Metadata() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean takes one byte, 1 or 0, and the constructor reads any nonzero byte back as
        // true.
        dest.writeByte(this.isWallmart ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isHaveRoar ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isShowingReviews ? (byte) 1 : (byte) 0);
        dest.writeString(this.mItemId);
        dest.writeString(this.mName);
        dest.writeString(this.mPreviewImage);
        // The list goes between the item strings and the two ids, and the constructor must read it
        // at the same point.
        dest.writeTypedList(this.mSimilarTagList);
        dest.writeString(this.mWalmartId);
        dest.writeString(this.mVuforiaId);
    }

    /**
     * Reads in writeToParcel order: three flag bytes, item id, name, preview image, list, walmart
     * id, vuforia id. Swapping any two reads would put values in the wrong fields.
     */
    protected Metadata(Parcel in) {
        this.isWallmart = in.readByte() != 0;
        this.isHaveRoar = in.readByte() != 0;
        this.isShowingReviews = in.readByte() != 0;
        this.mItemId = in.readString();
        this.mName = in.readString();
        this.mPreviewImage = in.readString();
        // Each element of the nested list is rebuilt through CREATOR, so the nesting can go to any
        // depth.
        this.mSimilarTagList = in.createTypedArrayList(Metadata.CREATOR);
        this.mWalmartId = in.readString();
        this.mVuforiaId = in.readString();
    }

    /**
     * Android looks up this static field to rebuild objects and arrays from a parcel.
     */
    public static final Creator<Metadata> CREATOR = new Creator<Metadata>() {
        @Override
        public Metadata createFromParcel(Parcel source) {
            return new Metadata(source);
        }

        @Override
        public Metadata[] newArray(int size) {
            return new Metadata[size];
        }
    };
}
