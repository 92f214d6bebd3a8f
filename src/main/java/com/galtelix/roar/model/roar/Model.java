/*
 * A Parcelable, JSON-mapped entity that adds no fields to BaseEntity, so its parcel and JSON
 * content are exactly the base class's. It exists as a distinct type with its own CREATOR.
 */
package com.galtelix.roar.model.roar;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Model extends BaseEntity {
    private static final String TAG = Model.class.getSimpleName();

    public Model() {
    }

    protected Model(Parcel in) {
        super(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "Button{} " + super.toString();
    }

    /**
     * Lets a Parcel rebuild this data as a Model rather than as the base type. The protected
     * constructor hands the whole parcel to BaseEntity.
     */
    public static final Parcelable.Creator<Model> CREATOR = new Parcelable.Creator<Model>() {
        @Override
        public Model createFromParcel(Parcel in) {
            return new Model(in);
        }

        @Override
        public Model[] newArray(int size) {
            return new Model[size];
        }
    };
}
