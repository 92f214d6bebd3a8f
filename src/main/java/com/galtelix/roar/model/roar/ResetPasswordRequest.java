/*
 * A request body holding one email address. It is sent as the JSON key "Email" through the
 * annotated accessors and carried as a single string in a Parcel.
 */
package com.galtelix.roar.model.roar;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Has no ignoreUnknown or null-inclusion annotation, so the ObjectMapper settings decide how
 * unknown keys and a null email are handled.
 */
public class ResetPasswordRequest implements Parcelable{

    private String mEmail;

    public ResetPasswordRequest() {

    }

    /**
     * Reads the one string that writeToParcel writes.
     */
    protected ResetPasswordRequest(Parcel in) {
        mEmail = in.readString();
    }

    @JsonProperty("Email")
    public String getEmail() {
        return mEmail;
    }

    @JsonProperty(value = "Email")
    public void setEmail(String email) {
        this.mEmail = email;
    }

    @Override
    public String toString() {
        return "ResetPasswordRequest{" +
                "mEmail='" + mEmail + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mEmail);
    }

    public static final Creator<ResetPasswordRequest> CREATOR = new Creator<ResetPasswordRequest>() {
        @Override
        public ResetPasswordRequest createFromParcel(Parcel in) {
            return new ResetPasswordRequest(in);
        }

        @Override
        public ResetPasswordRequest[] newArray(int size) {
            return new ResetPasswordRequest[size];
        }
    };
}
