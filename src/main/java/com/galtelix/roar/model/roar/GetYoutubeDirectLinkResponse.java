/*
 * Holds the media service's answer to a direct-link request and can be passed as a Parcel. Jackson
 * maps the JSON keys error and result onto mError and mResult through the annotated accessors. A
 * response with no error key reads as not an error, since mError defaults to false.
 */
package com.galtelix.roar.model.roar;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The media service's answer: the direct link in result, or error set when there is none.
 * Unknown JSON fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GetYoutubeDirectLinkResponse implements Parcelable {

    private boolean mError;
    /**
     * Null when the JSON has no result key; the NON_NULL rule then also leaves it out when the
     * object is written back to JSON.
     */
    private String mResult;

    public GetYoutubeDirectLinkResponse() {

    }

    protected GetYoutubeDirectLinkResponse(Parcel in) {
        // The flag travels as one byte: writeToParcel writes 1 for true and 0 for false, and any
        // nonzero byte reads back as true.
        mError = in.readByte() != 0;
        mResult = in.readString();
    }

    @JsonProperty("error")
    public boolean isError() {
        return mError;
    }

    @JsonProperty("error")
    public void setError(boolean error) {
        mError = error;
    }

    @JsonProperty("result")
    public String getResult() {
        return mResult;
    }

    @JsonProperty("result")
    public void setResult(String result) {
        mResult = result;
    }

    @Override
    public String toString() {
        return "GetYoutubeDirectLinkResponse{" +
                "mError=" + mError +
                ", mResult='" + mResult + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (mError ? 1 : 0));
        dest.writeString(mResult);
    }

    public static final Creator<GetYoutubeDirectLinkResponse> CREATOR = new Creator<GetYoutubeDirectLinkResponse>() {
        @Override
        public GetYoutubeDirectLinkResponse createFromParcel(Parcel in) {
            return new GetYoutubeDirectLinkResponse(in);
        }

        @Override
        public GetYoutubeDirectLinkResponse[] newArray(int size) {
            return new GetYoutubeDirectLinkResponse[size];
        }
    };
}
