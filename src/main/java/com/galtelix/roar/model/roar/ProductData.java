/*
 * Product details attached to AR content: an image URL, an id under the key "wId", a UPC, a review
 * flag, a name and a list of stores. Jackson maps each field to its annotated key and skips
 * unknown keys and null values. The Parcel constructor and writeToParcel carry the same six values
 * in a fixed order that both must keep.
 */
package com.galtelix.roar.model.roar;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ProductData implements Parcelable {

    @JsonProperty("imageUrl")
    private String imagepath;

    @JsonProperty("wId")
    private String wId;

    @JsonProperty("upc")
    private String upc;

    /**
     * Starts empty, so a JSON object without "stores" still yields a non-null list. setStores or
     * the Parcel constructor can replace it.
     */
    @JsonProperty("stores")
    private List<Store> mStores = new ArrayList<>();

    @JsonProperty("showReview")
    private boolean showreview;

    @JsonProperty("name")
    private String name;

    public ProductData() {

    }

    /**
     * Follows writeToParcel, not the field order: three strings, the review flag as one byte, the
     * name, then the store list. Reading in any other order assigns values to the wrong fields.
     */
    protected ProductData(Parcel in) {
        imagepath = in.readString();
        wId = in.readString();
        upc = in.readString();
        // Any non-zero byte reads as true, matching the 1 or 0 written by writeToParcel.
        showreview = in.readByte() != 0;
        name = in.readString();
        // Builds a fresh ArrayList with Store.CREATOR, replacing the initial empty list.
        mStores = in.createTypedArrayList(Store.CREATOR);
    }

    @JsonProperty("imageUrl")
    public String getImagepath() {
        return imagepath;
    }

    @JsonProperty("imageUrl")
    public void setImagepath(String imagepath) {
        this.imagepath = imagepath;
    }

    /**
     * These accessors are named differently from the field, but the JSON key stays "wId" through
     * the annotation.
     */
    @JsonProperty("wId")
    public String getWalmartId() {
        return wId;
    }

    @JsonProperty("wId")
    public void setWalmartId(String walmartid) {
        this.wId = walmartid;
    }

    public String getUpc() {
        return upc;
    }

    public void setUpc(String upc) {
        this.upc = upc;
    }

    public List<Store> getStores() {
        return mStores;
    }

    public void setStores(List<Store> stores) {
        mStores = stores;
    }

    public boolean isShowreview() {
        return showreview;
    }

    @JsonProperty("showReview")
    public void setShowreview(boolean showreview) {
        this.showreview = showreview;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imagepath);
        dest.writeString(wId);
        dest.writeString(upc);
        dest.writeByte((byte) (showreview ? 1 : 0));
        dest.writeString(name);
        dest.writeTypedList(mStores);
    }

    @Override
    public String toString() {
        return "ProductData{" +
                "imagepath='" + imagepath + '\'' +
                ", wId='" + wId + '\'' +
                ", upc='" + upc + '\'' +
                ", showreview=" + showreview +
                ", name='" + name + '\'' +
                ", mStores=" + mStores +
                '}';
    }

    public static final Creator<ProductData> CREATOR = new Creator<ProductData>() {
        @Override
        public ProductData createFromParcel(Parcel in) {
            return new ProductData(in);
        }

        @Override
        public ProductData[] newArray(int size) {
            return new ProductData[size];
        }
    };
}
