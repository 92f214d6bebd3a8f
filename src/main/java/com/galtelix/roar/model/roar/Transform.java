/*
 * Holds ten float values that place an entity on its marker: Jackson fills them from JSON through
 * the field annotations, writeToParcel and the Parcel constructor carry them between Android
 * components, and the copy constructor with propScale lets a caller derive a resized transform
 * without altering the one it copied. Position and rotation can only be read after construction,
 * while z, size and rotation also have setters.
 */
package com.galtelix.roar.model.roar;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.galtelix.roar.model.deserializer.FloatDeserializer;
import com.galtelix.roar.model.deserializer.NegatedFloatDeserializer;

/**
 * Position, size, rotation and scale of an entity on its marker. The JSON y grows downwards, so it
 * is stored negated. Unknown JSON fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Transform implements Parcelable {

    /**
     * Every field is read through FloatDeserializer except y. Because the fields are primitive
     * floats they are never null, so NON_NULL inclusion still writes all ten when serializing.
     */
    @JsonProperty("x")
    @JsonDeserialize(using = FloatDeserializer.class)
    private float x;

    /**
     * The only field read through NegatedFloatDeserializer. A JSON y of 12 is stored as -12, and
     * that -12 is what getY returns and what is parcelled.
     */
    @JsonProperty("y")
    @JsonDeserialize(using = NegatedFloatDeserializer.class)
    private float y;

    @JsonProperty("z")
    @JsonDeserialize(using = FloatDeserializer.class)
    private float z;

    @JsonProperty("width")
    @JsonDeserialize(using = FloatDeserializer.class)
    private float width;

    @JsonProperty("height")
    @JsonDeserialize(using = FloatDeserializer.class)
    private float height;

    @JsonProperty("depth")
    @JsonDeserialize(using = FloatDeserializer.class)
    private float depth;

    @JsonProperty("rotX")
    @JsonDeserialize(using = FloatDeserializer.class)
    private float rotX;

    @JsonProperty("rotY")
    @JsonDeserialize(using = FloatDeserializer.class)
    private float rotY;

    @JsonProperty("rotZ")
    @JsonDeserialize(using = FloatDeserializer.class)
    private float rotZ;

    /**
     * Stays 1 unless the JSON or setScale sets it.
     */
    @JsonProperty("scale")
    @JsonDeserialize(using = FloatDeserializer.class)
    private float scale = 1f;

    /**
     * Jackson builds instances through this no-argument constructor. Every field starts at 0
     * except scale, which starts at 1 from its initializer.
     */
    public Transform() {
    }

    /**
     * Copies every field, so the copy can be changed without touching the original.
     */
    public Transform(Transform transform) {
        this.x = transform.x;
        this.y = transform.y;
        this.z = transform.z;
        this.width = transform.width;
        this.height = transform.height;
        this.depth = transform.depth;
        this.rotX = transform.rotX;
        this.rotY = transform.rotY;
        this.rotZ = transform.rotZ;
        this.scale = transform.scale;
    }

    /**
     * Multiplies width, height and depth by factor; position, rotation and scale stay.
     */
    public void propScale(float factor) {
        // With factor 0.5, a 4 x 2 x 6 box becomes 2 x 1 x 3. The scale field is not touched, so
        // getScale gives no sign that the size was changed.
        width *= factor;
        height *= factor;
        depth *= factor;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * The order is x, y, z, width, height, depth, rotX, rotY, rotZ, scale; the Parcel constructor
     * reads in the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(this.x);
        dest.writeFloat(this.y);
        dest.writeFloat(this.z);
        dest.writeFloat(this.width);
        dest.writeFloat(this.height);
        dest.writeFloat(this.depth);
        dest.writeFloat(this.rotX);
        dest.writeFloat(this.rotY);
        dest.writeFloat(this.rotZ);
        dest.writeFloat(this.scale);
    }

    /**
     * Reading in any other order than writeToParcel writes would put values into the wrong fields
     * without raising an error. Scale comes from the Parcel here, not from the default of 1.
     */
    protected Transform(Parcel in) {
        this.x = in.readFloat();
        this.y = in.readFloat();
        this.z = in.readFloat();
        this.width = in.readFloat();
        this.height = in.readFloat();
        this.depth = in.readFloat();
        this.rotX = in.readFloat();
        this.rotY = in.readFloat();
        this.rotZ = in.readFloat();
        this.scale = in.readFloat();
    }

    /**
     * Android calls createFromParcel to rebuild a Transform from a Parcel. newArray only allocates
     * the array, so every slot starts null.
     */
    public static final Parcelable.Creator<Transform> CREATOR = new Parcelable.Creator<Transform>() {
        @Override
        public Transform createFromParcel(Parcel source) {
            return new Transform(source);
        }

        @Override
        public Transform[] newArray(int size) {
            return new Transform[size];
        }
    };

    public float getX() {
        return x;
    }

    /**
     * Returns the stored value, which is the JSON y with its sign flipped.
     */
    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }

    public void setZ(float z) {
        this.z = z;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setDepth(float depth) {
        this.depth = depth;
    }

    public float getRotX() {
        return rotX;
    }

    public void setRotX(float rotX) {
        this.rotX = rotX;
    }

    public float getRotY() {
        return rotY;
    }

    public void setRotY(float rotY) {
        this.rotY = rotY;
    }

    public float getRotZ() {
        return rotZ;
    }

    public void setRotZ(float rotZ) {
        this.rotZ = rotZ;
    }

    public float getScale() {
        return scale;
    }

    @Override
    public String toString() {
        // Prints the stored values, so y appears with the opposite sign from the JSON.
        return "Transform{" +
                "x=" + x +
                ", y=" + y +
                ", z=" + z +
                ", width=" + width +
                ", height=" + height +
                ", depth=" + depth +
                ", rotX=" + rotX +
                ", rotY=" + rotY +
                ", rotZ=" + rotZ +
                ", scale=" + scale +
                '}';
    }
}
