/*
 * Defines the Facebook like button: when tapped it reads the page URL from its data and hands it
 * to the action callback along with the FACEBOOK network constant. It adds no fields, so parceling
 * is left wholly to Button.
 */
package com.galtelix.roar.model.roar;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.galtelix.roar.model.data.IClickableRoarObject;

/**
 * Button of type "like": tapping it likes the Facebook page whose URL is held in data.value.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class FbLikeButton extends Button {
    private static final String TAG = FbLikeButton.class.getSimpleName();

    public FbLikeButton() {
    }

    protected FbLikeButton(Parcel in) {
        super(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    @Override
    public boolean onClick(IClickableRoarObject.ActionCallback ar) {
        // getData() is called without a null check, so a button must have its data set before it
        // is tapped.
        String pageUrl = getData().getValue();

        // An empty or null URL skips the callback, yet the method still returns true, so the tap
        // counts as handled either way.
        if (!TextUtils.isEmpty(pageUrl)) {
            ar.clickOnLikeButton(IClickableRoarObject.ActionCallback.FACEBOOK, pageUrl);
        }

        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "FbLikeButton{} " + super.toString();
    }

    public static final Parcelable.Creator<FbLikeButton> CREATOR = new Parcelable.Creator<FbLikeButton>() {
        @Override
        public FbLikeButton createFromParcel(Parcel in) {
            return new FbLikeButton(in);
        }

        @Override
        public FbLikeButton[] newArray(int size) {
            return new FbLikeButton[size];
        }
    };
}
