/*
 * Button entity that Jackson reads with unknown properties ignored and writes without null fields.
 * It parcels exactly as BaseEntity and, when clicked, opens a section whose id is data.value.
 */
package com.galtelix.roar.model.roar;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.galtelix.roar.model.data.IClickableRoarObject;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Button extends BaseEntity implements IClickableRoarObject {

    private static final String TAG = Button.class.getSimpleName();

    public Button() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected Button(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<Button> CREATOR = new Parcelable.Creator<Button>() {
        @Override
        public Button createFromParcel(Parcel source) {
            return new Button(source);
        }

        @Override
        public Button[] newArray(int size) {
            return new Button[size];
        }
    };



    @Override
    public boolean onClick(ActionCallback actionCallback) {
        // Returns true only when data.value is a non-empty run of digits: "12" calls
        // clickOnOpenSection(12) and returns true, while "abc", "-1" or an empty value return
        // false with no callback.
        boolean isSuchSection = false;

        // getData must not be null here, or this line throws NullPointerException.
        String openSectionId = this.getData().getValue();
        if(!TextUtils.isEmpty(openSectionId) && TextUtils.isDigitsOnly(openSectionId)){
            // Digits past the int range, such as "99999999999", pass isDigitsOnly but make
            // parseInt throw NumberFormatException.
            int sectionId = Integer.parseInt(openSectionId);
            actionCallback.clickOnOpenSection(sectionId);
            isSuchSection = true;
        }
        return isSuchSection;
    }

    @Override
    public String toString() {
        return "Button{} " + super.toString();
    }
}
