/*
 * Turns a tap on a url-type button into a request to open a web page through the action callback.
 * Parcels exactly as Button does.
 */
package com.galtelix.roar.model.roar;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.galtelix.roar.model.data.IClickableRoarObject;

/**
 * Button of type "url": tapping it opens the web page held in data.value.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class UrlButton extends Button {
    private static final String TAG = UrlButton.class.getSimpleName();

    public UrlButton() {
    }

    protected UrlButton(Parcel in) {
        super(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // No fields are added here, so the Parcel holds only what Button writes, and the Parcel
        // constructor reads it back through super.
        super.writeToParcel(dest, flags);
    }

    @Override
    public boolean onClick(IClickableRoarObject.ActionCallback ar) {
        // getData() is dereferenced without a check, so the button's data must be set before a tap
        // arrives.
        String url = getData().getValue();

        // A null or empty value opens nothing. The method still returns true, so the tap counts as
        // handled either way.
        if (!TextUtils.isEmpty(url)) {
            ar.clickOnOpenWeb(url);
        }

        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "UrlButton{} " + super.toString();
    }

    public static final Parcelable.Creator<UrlButton> CREATOR = new Parcelable.Creator<UrlButton>() {
        @Override
        public UrlButton createFromParcel(Parcel in) {
            return new UrlButton(in);
        }

        @Override
        public UrlButton[] newArray(int size) {
            return new UrlButton[size];
        }
    };
}
