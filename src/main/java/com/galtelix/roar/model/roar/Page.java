/*
 * Wraps a list of GalleryItem objects and carries it through a Parcel as a typed list. The list
 * starts empty, so getContent returns a non-null list unless setContent has replaced it.
 */
package com.galtelix.roar.model.roar;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Page implements Parcelable {
    protected List<GalleryItem> mContent = new ArrayList<>();

    public Page() {

    }

    protected Page(Parcel in) {
        // This works because the field initializer has already created mContent before this body
        // runs. Items are rebuilt with GalleryItem.CREATOR.
        in.readTypedList(mContent, GalleryItem.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mContent);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Page> CREATOR = new Creator<Page>() {
        @Override
        public Page createFromParcel(Parcel in) {
            return new Page(in);
        }

        @Override
        public Page[] newArray(int size) {
            return new Page[size];
        }
    };

    public List<GalleryItem> getContent() {
        return mContent;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through getContent.
     */
    public void setContent(List<GalleryItem> content) {
        mContent = content;
    }
}
