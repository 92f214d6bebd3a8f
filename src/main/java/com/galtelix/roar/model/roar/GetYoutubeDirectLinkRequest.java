/*
 * Builds the JSON body for a direct-link lookup and can be passed as a Parcel. Its one field,
 * mUrl, reaches JSON under the name url through the annotated getter and setter, so an unset url
 * is left out of the body.
 */
package com.galtelix.roar.model.roar;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Asks the media service for a direct link to a YouTube video URL. Null fields are left out of
 * the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GetYoutubeDirectLinkRequest implements Parcelable {

    private String mUrl;

    public GetYoutubeDirectLinkRequest() {

    }

    /**
     * Reads back the single string writeToParcel writes; a null url stays null.
     */
    protected GetYoutubeDirectLinkRequest(Parcel in) {
        mUrl = in.readString();
    }

    @JsonProperty("url")
    public String getUrl() {
        return mUrl;
    }

    /**
     * Jackson uses this setter when reading a body that has a url key.
     */
    @JsonProperty("url")
    public void setUrl(String url) {
        mUrl = url;
    }

    @Override
    public String toString() {
        return "GetYoutubeDirectLinkRequest{" +
                "mUrl='" + mUrl + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUrl);
    }

    public static final Creator<GetYoutubeDirectLinkRequest> CREATOR = new Creator<GetYoutubeDirectLinkRequest>() {
        @Override
        public GetYoutubeDirectLinkRequest createFromParcel(Parcel in) {
            return new GetYoutubeDirectLinkRequest(in);
        }

        @Override
        public GetYoutubeDirectLinkRequest[] newArray(int size) {
            return new GetYoutubeDirectLinkRequest[size];
        }
    };
}
