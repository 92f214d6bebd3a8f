/*
 * An email request with sender name, sender email, subject, body and target, sent under the keys
 * fromName, fromEmail, subject, body and target, with null values left out. The body is
 * URL-encoded when it is set, so getBody, the JSON output and the Parcel all hold the encoded
 * text. Parceling writes and reads the five strings in the same order.
 */
package com.galtelix.roar.model.roar;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class SendEmailBaseRequest implements Parcelable {
    private static final String TAG = SendEmailBaseRequest.class.getSimpleName();
    /**
     * The predefined target values. setTarget accepts any string, and a fresh object starts at
     * DEFAULT.
     */
    public static final String SUPPORT = "SUPPORT";
    public static final String CLAIM = "CLAIM";
    public static final String DEFAULT = "DEFAULT";

    private String mName;
    private String mEmail;
    private String mSubject;
    private String mBody;
    private String mTarget = DEFAULT;

    public SendEmailBaseRequest() {

    }

    /**
     * Assigns the body directly, so a parcelled body is not encoded a second time.
     */
    protected SendEmailBaseRequest(Parcel in) {
        mName = in.readString();
        mEmail = in.readString();
        mSubject = in.readString();
        mBody = in.readString();
        // Replaces the DEFAULT initial value with whatever was written, which may be null.
        mTarget = in.readString();
    }

    public static final Creator<SendEmailBaseRequest> CREATOR = new Creator<SendEmailBaseRequest>() {
        @Override
        public SendEmailBaseRequest createFromParcel(Parcel in) {
            return new SendEmailBaseRequest(in);
        }

        @Override
        public SendEmailBaseRequest[] newArray(int size) {
            return new SendEmailBaseRequest[size];
        }
    };

    @JsonProperty("fromName")
    public String getName() {
        return mName;
    }

    @JsonProperty("fromName")
    public void setName(String name) {
        this.mName = name;
    }

    @JsonProperty("fromEmail")
    public String getEmail() {
        return mEmail;
    }

    @JsonProperty("fromEmail")
    public void setEmail(String email) {
        this.mEmail = email;
    }

    @JsonProperty("subject")
    public String getSubject() {
        return mSubject;
    }

    @JsonProperty("subject")
    public void setSubject(String subject) {
        this.mSubject = subject;
    }

    @JsonProperty("body")
    public String getBody() {
        return mBody;
    }

    /**
     * URLEncoder applies form encoding, so "Hi there!" becomes "Hi+there%21". Jackson also calls
     * this setter when reading JSON, so incoming body text is encoded as well. An
     * UnsupportedEncodingException is logged and leaves the previous body in place.
     */
    @JsonProperty("body")
    public void setBody(String body) {
        try {
            this.mBody = URLEncoder.encode(body, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "", e);
        }
    }

    @JsonProperty("target")
    public String getTarget() {
        return mTarget;
    }

    @JsonProperty("target")
    public void setTarget(String target) {
        this.mTarget = target;
    }

    @Override
    public String toString() {
        return "SendEmailBaseRequest{" +
                "mTarget='" + mTarget + '\'' +
                ", mName='" + mName + '\'' +
                ", mEmail='" + mEmail + '\'' +
                ", mSubject='" + mSubject + '\'' +
                ", mBody='" + mBody + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mEmail);
        dest.writeString(mSubject);
        dest.writeString(mBody);
        dest.writeString(mTarget);
    }
}
