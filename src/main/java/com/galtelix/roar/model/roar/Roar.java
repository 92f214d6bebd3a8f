/*
 * Describes one AR item: its content, storage paths, marker, optional product data, duplicates and
 * a sharing link. Jackson fills it from annotated keys and ignores unknown ones. The Parcel
 * constructor reads back the nine values writeToParcel writes, in the same order. isValid decides
 * whether the item has anything to show by checking each content list.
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
public class Roar implements Parcelable {
    @JsonProperty("isShownAsProduct")
    private boolean isShownAsProduct;
    @JsonProperty("arContent")
    private Content arContent;
    @JsonProperty("s3BucketPath")
    private String s3BucketPath;
    @JsonProperty("cloudFrontPath")
    private String cloudFrontPath;

    /**
     * Bound to JSON only through the "sharingLink" accessors.
     */
    private String mSharingLink;
    /**
     * Starts as an empty Marker, so getMarker is non-null on a fresh object. setMarker or a Parcel
     * holding null can still make it null.
     */
    @JsonProperty("marker")
    private Marker mMarker = new Marker();
    @JsonProperty("productData")
    private ProductData mProductData;
    /**
     * Has no annotation, so Jackson derives its key from getMarkerId and setMarkerId.
     */
    private String mMarkerId;
    @JsonProperty("duplicates")
    private List<Duplicate> mDuplicates = new ArrayList<>();

    public Roar() {
    }

    /**
     * The read order is not the declaration order: flag, content, bucket path, product data,
     * duplicates, sharing link, marker, marker id, then the cloud path. writeToParcel uses the
     * same sequence, and a new field must go into both at the same position.
     */
    protected Roar(Parcel in) {
        // A non-zero byte means true, matching the 1 or 0 written in writeToParcel.
        isShownAsProduct = in.readByte() != 0;
        arContent = in.readParcelable(Content.class.getClassLoader());
        s3BucketPath = in.readString();
        mProductData = in.readParcelable(ProductData.class.getClassLoader());
        mDuplicates = in.createTypedArrayList(Duplicate.CREATOR);
        mSharingLink = in.readString();
        mMarker = in.readParcelable(Marker.class.getClassLoader());
        mMarkerId = in.readString();
        cloudFrontPath = in.readString();
    }

    public boolean getIsShownAsProduct() {
        return isShownAsProduct;
    }

    public void setIsShownAsProduct(boolean isShownAsProduct) {
        this.isShownAsProduct = isShownAsProduct;
    }

    public Content getArContent() {
        return arContent;
    }

    public void setArContent(Content arContent) {
        this.arContent = arContent;
    }

    public String getS3BucketPath() {
        return s3BucketPath;
    }

    public void setS3BucketPatch(String s3BucketPath) {
        this.s3BucketPath = s3BucketPath;
    }

    public String getCloudFrontPath() {
        return cloudFrontPath;
    }

    public void setCloudFrontPath(String cloudFrontPath) {
        this.cloudFrontPath = cloudFrontPath;
    }

    @JsonProperty("productdata")
    public ProductData getProductData() {
        return mProductData;
    }

    @JsonProperty("productdata")
    public void setProductData(ProductData productData) {
        mProductData = productData;
    }

    public List<Duplicate> getDuplicates() {
        return mDuplicates;
    }

    public void setDuplicates(List<Duplicate> duplicates) {
        mDuplicates = duplicates;
    }

    @JsonProperty("sharingLink")
    public String getSharingLink() {
        return mSharingLink;
    }

    @JsonProperty("sharingLink")
    public void setSharingLink(String sharingLink) {
        mSharingLink = sharingLink;
    }

    @JsonProperty("marker")
    public Marker getMarker() {
        return mMarker;
    }

    @JsonProperty("marker")
    public void setMarker(Marker marker) {
        mMarker = marker;
    }

    public String getMarkerId() {
        return mMarkerId;
    }

    public void setMarkerId(String markerId) {
        mMarkerId = markerId;
    }

    /**
     * Valid when at least one kind of AR content (buttons, videos, images, models, texts) is present.
     */
    public boolean isValid() {
        if (null == arContent) {
            return false;
        } else if (null == arContent) {
            return false;
        } else {
            // Each missing or empty list sets its own hex digit: buttons 0x1, videos 0x10, images
            // 0x100, models 0x1000 and texts 0x10000. Each is added at most once, so no digit
            // carries into the next.
            int res = 0;
            if (arContent.getButtons() == null || arContent.getButtons().isEmpty())
                res += 0x1;

            if (arContent.getVideos() == null || arContent.getVideos().isEmpty())
                res += 0x10;

            if (arContent.getImages() == null || arContent.getImages().isEmpty())
                res += 0x100;

            if (arContent.getModels() == null || arContent.getModels().isEmpty())
                res += 0x1000;

            if (arContent.getTexts() == null || arContent.getTexts().isEmpty())
                res += 0x10000;

            // The item is valid unless all five digits are set. For example, if only videos are
            // present, res is 0x1 + 0x100 + 0x1000 + 0x10000 = 0x11101, which differs from
            // 0x11111, so the result is true. With every list empty, res is 0x11111 and the result
            // is false.
            return (res & 0x11111) != 0x11111;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (isShownAsProduct ? 1 : 0));
        dest.writeParcelable(arContent, flags);
        dest.writeString(s3BucketPath);
        dest.writeParcelable(mProductData, flags);
        dest.writeTypedList(mDuplicates);
        dest.writeString(mSharingLink);
        dest.writeParcelable(mMarker, flags);
        dest.writeString(mMarkerId);
        dest.writeString(cloudFrontPath);
    }

    public static final Creator<Roar> CREATOR = new Creator<Roar>() {
        @Override
        public Roar createFromParcel(Parcel in) {
            return new Roar(in);
        }

        @Override
        public Roar[] newArray(int size) {
            return new Roar[size];
        }
    };
}
