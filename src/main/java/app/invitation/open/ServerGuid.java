/*
 * A fixed 16-byte server identifier with value equality, so it can serve as the map key in
 * ServerDataProvider. It prints as hex and travels in a Parcel as a byte array. The public
 * constructor keeps the caller's array and getBytes returns that same array, so changing either
 * array afterwards changes the key's hash.
 */
package app.invitation.open;

import android.os.Parcel;
import android.os.Parcelable;

import app.about.AndroidIdUtils;

import java.util.Arrays;
import java.util.Objects;

public class ServerGuid implements Parcelable {
    public static final Parcelable.Creator<ServerGuid> CREATOR
            = new Parcelable.Creator<ServerGuid>() {
        @Override
        public ServerGuid createFromParcel(Parcel parcel) {
            return new ServerGuid(parcel);
        }

        @Override
        public ServerGuid[] newArray(int i) {
            return new ServerGuid[i];
        }
    };

    private final byte[] guid;

    /**
     * Reads the array that writeToParcel wrote. Unlike the public constructor, it does not check
     * the length.
     */
    private ServerGuid(Parcel parcel) {
        guid = parcel.createByteArray();
    }

    public ServerGuid(byte[] guid) {
        Objects.requireNonNull(guid);

        if (guid.length != 16) {
            throw new IllegalArgumentException("Wrong server GUID length: " + guid.length);
        }

        this.guid = guid;
    }

    public static ServerGuid fromBytes(byte[] bytes) {
        return new ServerGuid(bytes);
    }

    public byte[] getBytes() {
        return guid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ServerGuid && Arrays.equals(guid, ((ServerGuid) o).guid);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(guid);
    }

    @Override
    public String toString() {
        return AndroidIdUtils.toHex(guid);
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeByteArray(guid);
    }
}
