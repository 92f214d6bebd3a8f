/*
 * Request that adds a company name and a list of marker ids to SendEmailBaseRequest. Jackson
 * serializes them as companyName and markerIds, leaving null fields out. The Parcel layout is the
 * superclass's fields first, then the company name, then the id list.
 */
package com.galtelix.roar.model.roar;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ClaimMyBrandRequest extends SendEmailBaseRequest {

    private List<String> mMarkerIds;
    private String mCompanyName;

    /**
     * Starts with an empty list, so addMarkerId works before any setMarkerIds call.
     */
    public ClaimMyBrandRequest() {
        mMarkerIds = new ArrayList<>();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.mCompanyName);
        dest.writeStringList(this.mMarkerIds);


    }

    protected ClaimMyBrandRequest(Parcel in) {
        super(in);
        this.mCompanyName = in.readString();
        // The list must exist before readStringList, which fills the given list rather than
        // returning a new one.
        this.mMarkerIds = new ArrayList<>();
        in.readStringList(this.mMarkerIds);

    }


    @JsonProperty("companyName")
    public String getCompanyName() {
        return mCompanyName;
    }

    @JsonProperty("companyName")
    public void setCompanyName(String companyName) {
        mCompanyName = companyName;
    }

    @JsonProperty("markerIds")
    public List<String> getMarkerIds() {
        return mMarkerIds;
    }

    @JsonProperty("markerIds")
    public void setMarkerIds(List<String> markerIds) {
        // Replaces the list; later addMarkerId calls append to the list passed here, so passing
        // null makes them throw NullPointerException.
        mMarkerIds = markerIds;
    }

    public void addMarkerId(String markerId) {
        mMarkerIds.add(markerId);
    }

    @Override
    public String toString() {
        return "ClaimMyBrandRequest{" +
                "mCompanyName='" + mCompanyName + '\'' +
                ", mMarkerId='" + mMarkerIds + '\'' +
                "} " + super.toString();
    }

    public static final Parcelable.Creator<ClaimMyBrandRequest> CREATOR = new Parcelable.Creator<ClaimMyBrandRequest>() {
        @Override
        public ClaimMyBrandRequest createFromParcel(Parcel source) {
            return new ClaimMyBrandRequest(source);
        }

        @Override
        public ClaimMyBrandRequest[] newArray(int size) {
            return new ClaimMyBrandRequest[size];
        }
    };
}
