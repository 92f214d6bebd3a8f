/*
 * Wraps a single Roar on top of ApiEntity, adding it to the parcel after the base fields and to
 * equals, hashCode and toString. isValid returns false when no Roar is present and otherwise
 * defers to Roar.isValid.
 */
package com.galtelix.roar.model.roar;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/**
 * obj that represent AR content from API
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class RoarContentNew extends ApiEntity {

    @JsonProperty("roar")
    private Roar roar;

    public RoarContentNew() {
    }

    protected RoarContentNew(Parcel in) {
        // The base class reads its fields first, matching writeToParcel, which writes the base
        // fields before the Roar.
        super(in);
        roar = in.readParcelable(Roar.class.getClassLoader());
    }

    public Roar getRoar() {
        return roar;
    }

    public void setRoar(Roar roar) {
        this.roar = roar;
    }

    public boolean isValid() {
        if (null == roar) {
            return false;
        } else {
            return roar.isValid();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(roar, flags);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RoarContentNew)) return false;
        if (!super.equals(o)) return false;

        RoarContentNew that = (RoarContentNew) o;

        // Two null Roars count as equal; otherwise Roar.equals is used. The Roar class shown does
        // not override equals, so this comparison is true only for the same Roar instance.
        return roar != null ? roar.equals(that.roar) : that.roar == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Folds the Roar hash into the base hash with the factor 31, using 0 for null so that
        // equal objects keep equal hashes.
        result = 31 * result + (roar != null ? roar.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return super.toString() +
                "\nroar:" + roar;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<RoarContentNew> CREATOR = new Parcelable.Creator<RoarContentNew>() {
        @Override
        public RoarContentNew createFromParcel(Parcel in) {
            return new RoarContentNew(in);
        }

        @Override
        public RoarContentNew[] newArray(int size) {
            return new RoarContentNew[size];
        }
    };
}
