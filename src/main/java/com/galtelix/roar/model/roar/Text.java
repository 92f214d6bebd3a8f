package com.galtelix.roar.model.roar;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.galtelix.roar.model.data.IClickableRoarObject;

/**
 * Text shown on the marker as an image. When data.url is set, tapping it opens that page.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Text extends BaseEntity implements IClickableRoarObject {
    private static final String TAG = Text.class.getSimpleName();

    public Text() {
    }

    protected Text(Parcel in) {
        super(in);
    }

    /**
     * Adds no fields of its own, so the Parcel layout is exactly BaseEntity's.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Opens data.url and returns true; a text without a url does nothing and returns false.
     */
    @Override
    public boolean onClick(IClickableRoarObject.ActionCallback actionCallback) {
        String url = getData().getUrl();
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        actionCallback.clickOnOpenWeb(url);
        return true;
    }

    @Override
    public String toString() {
        return "Text{} " + super.toString();
    }

    public static final Parcelable.Creator<Text> CREATOR = new Parcelable.Creator<Text>() {
        @Override
        public Text createFromParcel(Parcel in) {
            return new Text(in);
        }

        @Override
        public Text[] newArray(int size) {
            return new Text[size];
        }
    };
}
