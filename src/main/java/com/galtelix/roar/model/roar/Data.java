/*
 * Jackson-mapped, Parcelable payload for an entity. It holds a nested Src; type, value and url
 * strings; the boolean flags autoplay, youtube, autorepeat and autorotate3d; a chroma key; a
 * maximum volume; and a cropped URL. Unknown JSON properties are ignored on read, and null fields
 * are left out on write. The JSON names come from annotations on the fields, while only src, type
 * and value also have annotated accessors. The Parcel constructor must read fields in the same
 * order writeToParcel writes them.
 */
package com.galtelix.roar.model.roar;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Data implements Parcelable {

    /**
     * Initial chromakey, kept when the JSON omits the field; an omitted field and an explicit -1
     * both read as -1.
     */
    public static final int DEF_CHROMA_KEY = -1;

    @JsonProperty("src")
    private Src src;

    @JsonProperty("type")
    private String type;

    @JsonProperty("value")
    private String value;

    @JsonProperty("url")
    private String url;

    /**
     * The booleans and maxVolume fall back to false and 0 when their JSON fields are missing.
     */
    @JsonProperty("autoplay")
    private boolean autoplay;

    @JsonProperty("youtube")
    private boolean youtube;

    @JsonProperty("chromakey")
    private int chromakey = DEF_CHROMA_KEY;

    @JsonProperty("autorepeat")
    private boolean autorepeat;

    @JsonProperty("maxVolume")
    private int maxVolume;

    @JsonProperty("croppedUrl")
    private String croppedUrl;

    @JsonProperty("autorotate3d")
    private boolean autorotate3d;

    public Data() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.src, flags);
        dest.writeString(this.type);
        dest.writeString(this.value);
        dest.writeString(this.url);
        // Booleans go as bytes, 1 or 0; the reader treats any non-zero byte as true.
        dest.writeByte(this.autoplay ? (byte) 1 : (byte) 0);
        dest.writeByte(this.youtube ? (byte) 1 : (byte) 0);

        // From here the write order differs from declaration order, with autorepeat before
        // chromakey and maxVolume. The constructor mirrors it, so a field added or moved on one
        // side must be matched on the other, or every later value is misread.
        dest.writeByte(this.autorepeat ? (byte) 1 : (byte) 0);
        dest.writeInt(this.chromakey);
        dest.writeInt(this.maxVolume);
        dest.writeString(this.croppedUrl);
        dest.writeByte(this.autorotate3d ? (byte) 1 : (byte) 0);
    }

    protected Data(Parcel in) {
        // Src is a nested Parcelable, read with its own class loader; a null src written by
        // writeParcelable comes back as null.
        this.src = in.readParcelable(Src.class.getClassLoader());
        this.type = in.readString();
        this.value = in.readString();
        this.url = in.readString();
        this.autoplay = in.readByte() != 0;
        this.youtube = in.readByte() != 0;

        this.autorepeat = in.readByte() != 0;
        this.chromakey = in.readInt();
        this.maxVolume = in.readInt();
        this.croppedUrl = in.readString();
        this.autorotate3d = in.readByte() != 0;
    }

    public static final Parcelable.Creator<Data> CREATOR = new Parcelable.Creator<Data>() {
        @Override
        public Data createFromParcel(Parcel source) {
            return new Data(source);
        }

        @Override
        public Data[] newArray(int size) {
            return new Data[size];
        }
    };

    @JsonProperty("src")
    public Src getSrc() {
        return src;
    }

    @JsonProperty("src")
    public void setSrc(Src src) {
        this.src = src;
    }

    @JsonProperty("type")
    public String getType() {
        return type;
    }

    @JsonProperty("type")
    public void setType(String type) {
        this.type = type;
    }

    @JsonProperty("value")
    public String getValue() {
        return value;
    }

    @JsonProperty("value")
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * The accessors from here on have no JsonProperty annotation, but the annotated fields already
     * carry the JSON names.
     */
    public boolean isAutorepeat() {
        return autorepeat;
    }

    public void setAutorepeat(boolean autorepeat) {
        this.autorepeat = autorepeat;
    }

    public boolean isAutoplay() {
        return autoplay;
    }

    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    public boolean isYoutube() {
        return youtube;
    }

    public void setYoutube(boolean youtube) {
        this.youtube = youtube;
    }

    public int getChromakey() {
        return chromakey;
    }

    public void setChromakey(int chromakey) {
        this.chromakey = chromakey;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getMaxVolume() {
        return maxVolume;
    }

    public void setMaxVolume(int maxVolume) {
        this.maxVolume = maxVolume;
    }

    public String getCroppedUrl() {
        return croppedUrl;
    }

    public void setCroppedUrl(String croppedUrl) {
        this.croppedUrl = croppedUrl;
    }

    public boolean isAutorotate3d() {
        return autorotate3d;
    }

    public void setAutorotate3d(boolean autorotate3d) {
        this.autorotate3d = autorotate3d;
    }

    @Override
    public String toString() {
        return "Data{" +
                "src=" + src +
                ", type='" + type + '\'' +
                ", value='" + value + '\'' +
                ", url='" + url + '\'' +
                ", autoplay=" + autoplay +
                ", youtube=" + youtube +
                ", chromakey=" + chromakey +
                ", autorepeat=" + autorepeat +
                ", maxVolume=" + maxVolume +
                ", croppedUrl=" + croppedUrl +
                ", autorotate3d=" + autorotate3d +
                '}';
    }
}
