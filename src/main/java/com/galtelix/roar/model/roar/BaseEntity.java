/*
 * Parcelable, Jackson-mapped entity with uid, index, type, a nested Data and a Transform. It also
 * holds a texture index that is not among the annotated JSON properties. Button extends it and
 * reuses its Parcel layout by calling super.
 */
package com.galtelix.roar.model.roar;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

public class BaseEntity implements Parcelable {

    @JsonProperty("uid")
    private String uid;

    /**
     * Boxed, so an index absent from the JSON stays null instead of becoming 0.
     */
    @JsonProperty("index")
    private Integer index;

    @JsonProperty("type")
    private String type;

    @JsonProperty("data")
    private Data data;

    @JsonProperty("transform")
    private Transform transform;

    /**
     * Set by callers through setTextureIndex and carries no JsonProperty annotation, yet it is the
     * first value written to the Parcel.
     */
    private int mTextureIndex;

    public BaseEntity() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is textureIndex, transform, uid, index, type, data; the Parcel constructor
        // reads in exactly this order, and reordering either side shifts every later field.
        dest.writeInt(this.mTextureIndex);
        dest.writeParcelable(this.transform, flags);
        dest.writeString(this.uid);
        // Written as a value, so an index the JSON did not give comes back as null.
        dest.writeValue(this.index);
        dest.writeString(this.type);
        // data may be null; writeParcelable writes a null marker that readParcelable turns back
        // into null.
        dest.writeParcelable(this.data,flags);
    }

    protected BaseEntity(Parcel in) {
        this.mTextureIndex = in.readInt();
        // Nested Parcelables are read with their own class loader so that Transform and Data can
        // be rebuilt.
        this.transform = in.readParcelable(Transform.class.getClassLoader());
        this.uid = in.readString();
        this.index = (Integer) in.readValue(Integer.class.getClassLoader());
        this.type = in.readString();
        this.data = in.readParcelable(Data.class.getClassLoader());
    }

    public static final Parcelable.Creator<BaseEntity> CREATOR = new Parcelable.Creator<BaseEntity>() {
        @Override
        public BaseEntity createFromParcel(Parcel source) {
            return new BaseEntity(source);
        }

        @Override
        public BaseEntity[] newArray(int size) {
            return new BaseEntity[size];
        }
    };

    @JsonProperty("transform")
    public Transform getTransform() {
        return transform;
    }

    @JsonProperty("transform")
    public void setTransform(Transform transform) {
        this.transform = transform;
    }

    public int getTextureIndex() {
        return mTextureIndex;
    }

    public void setTextureIndex(int textureIndex) {
        mTextureIndex = textureIndex;
    }

    @JsonProperty("uid")
    public String getUid() {
        return uid;
    }

    @JsonProperty("uid")
    public void setUid(String uid) {
        this.uid = uid;
    }
    @JsonProperty("index")
    public Integer getIndex() {
        return index;
    }

    @JsonProperty("index")
    public void setIndex(Integer index) {
        this.index = index;
    }

    @JsonProperty("type")
    public String getType() {
        return type;
    }

    @JsonProperty("type")
    public void setType(String type) {
        this.type = type;
    }

    @JsonProperty("data")
    public Data getData() {
        return data;
    }

    @JsonProperty("data")
    public void setData(Data data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "BaseEntity{" +
                "mTextureIndex=" + mTextureIndex +
                ", uid='" + uid + '\'' +
                ", index=" + index +
                ", type='" + type + '\'' +
                ", data=" + data +
                ", transform=" + transform +
                '}';
    }
}
