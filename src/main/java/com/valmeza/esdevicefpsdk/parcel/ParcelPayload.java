/*
 * Carries a type code, a byte array and a size across Android Parcels. writeToParcel writes them
 * in the order type, payload, size, and the Parcel constructor must read them back in exactly that
 * order, because a Parcel is read positionally. CREATOR is the hook the platform uses to rebuild
 * instances.
 */
package com.valmeza.esdevicefpsdk.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelPayload implements Parcelable {

    public int type;

    public byte[] payload;

    public int size;

    public static final Creator<ParcelPayload> CREATOR = new Creator<ParcelPayload>() {
        @Override
        public ParcelPayload createFromParcel(Parcel source) {
            return new ParcelPayload(source);
        }

        @Override
        public ParcelPayload[] newArray(int size) {
            return new ParcelPayload[size];
        }
    };

    public ParcelPayload() {
    }

    public ParcelPayload(Parcel in) {
        this.type = in.readInt();
        // createByteArray reads the length-prefixed array that writeByteArray produced, and yields
        // null when a null array was written.
        this.payload = in.createByteArray();
        this.size = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        dest.writeByteArray(this.payload);
        dest.writeInt(this.size);
    }
}
