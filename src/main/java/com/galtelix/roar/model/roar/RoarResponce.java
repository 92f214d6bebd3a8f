/*
 * The result of a server call: an error type, a success flag and a message. The private fields
 * carry no annotations, so Jackson maps them through the getters and setters, under the keys
 * errorType, success and message. The Parcel carries the three values as an int, a byte and a
 * string, in that order, in both directions.
 */
package com.galtelix.roar.model.roar;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RoarResponce implements Parcelable {

    /**
     * The error type a response keeps until a setter, JSON input or a Parcel replaces it.
     */
    public static final int DEF_ERROR = -1;

    private int mErrorType = DEF_ERROR;
    private boolean mSuccess;
    private String mMessage;

    public RoarResponce() {

    }

    protected RoarResponce(Parcel in) {
        mErrorType = in.readInt();
        // A non-zero byte reads as true, mirroring the 1 or 0 byte from writeToParcel.
        mSuccess = in.readByte() != 0;
        mMessage = in.readString();
    }

    public static final Creator<RoarResponce> CREATOR = new Creator<RoarResponce>() {
        @Override
        public RoarResponce createFromParcel(Parcel in) {
            return new RoarResponce(in);
        }

        @Override
        public RoarResponce[] newArray(int size) {
            return new RoarResponce[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the default -1 as-is when no error type was set, so it survives the round trip.
        dest.writeInt(mErrorType);
        dest.writeByte((byte) (mSuccess ? 1 : 0));
        dest.writeString(mMessage);
    }

    public int getErrorType() {
        return mErrorType;
    }

    public void setErrorType(int errorType) {
        mErrorType = errorType;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public void setSuccess(boolean success) {
        mSuccess = success;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    @Override
    public String toString() {
        return "RoarResponce{" +
                "mErrorType=" + mErrorType +
                ", mSuccess=" + mSuccess +
                ", mMessage='" + mMessage + '\'' +
                '}';
    }
}
