/*
 * Parcelable result record made of a success flag, a message and a numeric code, with value
 * equality over all three fields. writeToParcel and the protected Parcel constructor keep the same
 * order: success as a byte, then message, then code. CREATOR rebuilds instances through that
 * constructor.
 */
package com.galtelix.roar.model.roar;

import android.os.Parcel;
import android.os.Parcelable;

public class ApiEntity implements Parcelable {

    /**
     * Defaults to true, so a new instance reports success until setSuccess(false) is called.
     */
    private boolean success = true;
    private String message;
    private int code;

    public ApiEntity() {
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean travels as one byte, 1 for true and 0 for false; the reader treats any
        // non-zero byte as true.
        dest.writeByte((byte) (this.success ? 1 : 0));
        dest.writeString(this.message);
        dest.writeInt(this.code);
    }

    protected ApiEntity(Parcel in) {
        this.success = in.readByte() != 0;
        this.message = in.readString();
        this.code = in.readInt();
    }

    public static final Parcelable.Creator<ApiEntity> CREATOR = new Parcelable.Creator<ApiEntity>() {
        @Override
        public ApiEntity createFromParcel(Parcel source) {
            return new ApiEntity(source);
        }

        @Override
        public ApiEntity[] newArray(int size) {
            return new ApiEntity[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ApiEntity)) return false;

        ApiEntity apiEntity = (ApiEntity) o;

        if (success != apiEntity.success) return false;
        if (code != apiEntity.code) return false;
        // Null-tolerant message check: two null messages are equal, while a null and a non-null
        // message are not.
        return message != null ? message.equals(apiEntity.message) : apiEntity.message == null;

    }

    @Override
    public int hashCode() {
        // Uses the 31-multiplier scheme over the same fields equals compares; a null message adds
        // 0, so equal objects share a hash.
        int result = (success ? 1 : 0);
        result = 31 * result + (message != null ? message.hashCode() : 0);
        result = 31 * result + code;
        return result;
    }

    @Override
    public String toString() {
        return "ApiEntity{" +
                "success=" + success +
                ", message='" + message + '\'' +
                ", code=" + code +
                '}';
    }
}
