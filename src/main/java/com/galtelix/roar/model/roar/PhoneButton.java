/*
 * A Button whose click opens the phone dialer for the number held in its data value. Parceling and
 * JSON mapping go wholly through Button, since this class adds no fields.
 */
package com.galtelix.roar.model.roar;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Patterns;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.galtelix.roar.model.data.IClickableRoarObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class PhoneButton extends Button {
    private static final String TAG = PhoneButton.class.getSimpleName();

    public PhoneButton() {
    }

    protected PhoneButton(Parcel in) {
        super(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    /**
     * Reads the value from getData. Only if it is non-empty and contains a substring matching
     * Patterns.PHONE does it build an ACTION_DIAL intent and pass it to the callback. For example,
     * "call 555-1234" matches, yet the whole string, text included, goes into the tel: URI.
     * Returns true whether or not an intent was sent.
     */
    @Override
    public boolean onClick(IClickableRoarObject.ActionCallback ar) {
        String contact = getData().getValue();

        if (!TextUtils.isEmpty(contact)) {
            Pattern pattern = Patterns.PHONE;
            Matcher matcher = pattern.matcher(contact);
            if (matcher.find()) {
                // ACTION_DIAL opens the dialer with the number filled in and leaves placing the
                // call to the user.
                Intent dialIntent = new Intent(Intent.ACTION_DIAL);
                dialIntent.setData(Uri.parse("tel:" + contact));
                ar.clickOnPhoneCall(dialIntent);
            }
        }

        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "Button{} " + super.toString();
    }

    public static final Parcelable.Creator<PhoneButton> CREATOR = new Parcelable.Creator<PhoneButton>() {
        @Override
        public PhoneButton createFromParcel(Parcel in) {
            return new PhoneButton(in);
        }

        @Override
        public PhoneButton[] newArray(int size) {
            return new PhoneButton[size];
        }
    };
}
