/*
 * Carries an error code and message between Android components as a Parcelable and maps them to
 * JSON through Jackson, ignoring unknown JSON fields and leaving out null ones when serialising.
 */
package com.galtelix.roar.network.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class Error implements Parcelable {

    /**
     * Code given to errors built with the no-argument constructor, as BaseRequest does for failed
     * calls.
     */
    public static final int DEF_ERROR = -1;

    public static final Creator<Error> CREATOR = new Creator<Error>() {
        @Override
        public Error createFromParcel(Parcel in) {
            return new Error(in);
        }

        @Override
        public Error[] newArray(int size) {
            return new Error[size];
        }
    };

    private int mCode;
    private String mMessage;

    public Error() {
        this(DEF_ERROR, null);
    }

    public Error(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    /**
     * Reads the code, then the message, in the order writeToParcel writes them; changing one order
     * without the other mixes up the fields.
     */
    protected Error(Parcel in) {
        mCode = in.readInt();
        mMessage = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mCode);
        dest.writeString(mMessage);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getCode() {
        return mCode;
    }

    public void setCode(int code) {
        mCode = code;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        this.mMessage = message;
    }

    /**
     * The text uses its own labels rather than the class and field names.
     */
    @Override
    public String toString() {
        return "RoarResponce{" +
                "mErrorType=" + mCode +
                ", mMessage='" + mMessage + '\'' +
                '}';
    }
}
