/*
 * Carries one token string between JSON, through the annotated getter and setter, and Android
 * Parcels, through writeToParcel and the Parcel constructor.
 */
package com.galtelix.roar.model.roar;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The signed-in user as the session keeps it; token is sent as the bearer token of content
 * requests. Unknown JSON fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserViewModel implements Parcelable {

    private String mToken;

    public UserViewModel() {

    }

    /**
     * Reads back the single string that writeToParcel writes. A null token survives the round trip
     * as null.
     */
    protected UserViewModel(Parcel in) {
        mToken = in.readString();
    }

    /**
     * Because of NON_NULL inclusion, the token key is left out of serialized JSON when the token
     * is null.
     */
    @JsonProperty("token")
    public String getToken() {
        return mToken;
    }

    @JsonProperty("token")
    public void setToken(String token) {
        mToken = token;
    }

    @Override
    public String toString() {
        return "UserViewModel{" +
                "mToken='" + mToken + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mToken);
    }

    public static final Creator<UserViewModel> CREATOR = new Creator<UserViewModel>() {
        @Override
        public UserViewModel createFromParcel(Parcel in) {
            return new UserViewModel(in);
        }

        @Override
        public UserViewModel[] newArray(int size) {
            return new UserViewModel[size];
        }
    };
}
