/*
 * An immutable server record made up of name, GUID, 16-byte key, email, person type and person id.
 * Its public constructor checks that no reference is null, that the key is 16 bytes and that the
 * email is well formed. Records are built from a Bundle, restored from a Parcel, or created by
 * ServerDataProvider's file parser. equals compares every field, while hashCode uses only the
 * GUID, which still holds because equal records have equal GUIDs.
 */
package app.invitation.open;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Patterns;

import java.util.Arrays;
import java.util.Objects;

public class ServerInfo implements Parcelable {
    public static final Parcelable.Creator<ServerInfo> CREATOR
            = new Parcelable.Creator<ServerInfo>() {
        @Override
        public ServerInfo createFromParcel(Parcel parcel) {
            return new ServerInfo(parcel);
        }

        @Override
        public ServerInfo[] newArray(int i) {
            return new ServerInfo[i];
        }
    };

    private final String serverName;
    private final ServerGuid serverGuid;
    private final byte[] serverKey;
    private final String serverEmail;
    private final int personId;
    private final byte personType;

    /**
     * Reads the fields in exactly the order writeToParcel writes them. It runs none of the public
     * constructor's checks.
     */
    private ServerInfo(Parcel parcel) {
        serverName = parcel.readString();
        serverGuid = parcel.readParcelable(ServerGuid.class.getClassLoader());
        serverKey = parcel.createByteArray();
        serverEmail = parcel.readString();
        personType = parcel.readByte();
        personId = parcel.readInt();
    }

    public ServerInfo(String serverName,
                      ServerGuid serverGuid,
                      byte[] serverKey,
                      String serverEmail,
                      byte personType,
                      int personId) {
        Objects.requireNonNull(serverName);
        Objects.requireNonNull(serverGuid);
        Objects.requireNonNull(serverKey);
        Objects.requireNonNull(serverEmail);

        if (serverKey.length != 16) {
            throw new IllegalArgumentException("Wrong server key length: " + serverKey.length);
        }
        // Uses Android's Patterns.EMAIL_ADDRESS. Because the file parser goes through this
        // constructor, a stored record with a bad email also throws here.
        if (!Patterns.EMAIL_ADDRESS.matcher(serverEmail).matches()) {
            throw new IllegalArgumentException("Server email is invalid: " + serverEmail);
        }

        this.serverName = serverName;
        this.serverGuid = serverGuid;
        this.serverKey = serverKey;
        this.serverEmail = serverEmail;
        this.personType = personType;
        this.personId = personId;
    }

    /**
     * Returns null unless all six keys are present. personType is read as an int and narrowed to a
     * byte, so 300 (0x12C) becomes 44 (0x2C). getInt falls back to -1 when a key holds a value
     * that is not an int. A null serverGUID array fails in the ServerGuid constructor.
     */
    public static ServerInfo fromBundle(Bundle bundle) {
        Objects.requireNonNull(bundle);

        if (bundle.containsKey("serverName") && bundle.containsKey("serverGUID")
                && bundle.containsKey("serverKey") && bundle.containsKey("serverEmail")
                && bundle.containsKey("personType") && bundle.containsKey("personId")) {
            String serverName = bundle.getString("serverName");
            ServerGuid serverGuid = ServerGuid.fromBytes(bundle.getByteArray("serverGUID"));
            byte[] serverKey = bundle.getByteArray("serverKey");
            String serverEmail = bundle.getString("serverEmail");
            int personType = bundle.getInt("personType", -1);
            int personId = bundle.getInt("personId", -1);
            return new ServerInfo(serverName, serverGuid, serverKey, serverEmail, (byte) personType, personId);
        }

        return null;
    }

    int getPersonId() {
        return personId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o instanceof ServerInfo) {
            ServerInfo otherServer = (ServerInfo) o;
            return serverName.equals(otherServer.serverName)
                    && serverGuid.equals(otherServer.serverGuid)
                    && Arrays.equals(serverKey, otherServer.serverKey)
                    && serverEmail.equals(otherServer.serverEmail)
                    && personType == otherServer.personType
                    && personId == otherServer.personId;
        }

        return false;
    }

    byte getPersonType() {
        return personType;
    }

    /**
     * Hashing on the GUID alone keeps equal records in the same bucket, since equals also requires
     * the GUIDs to match.
     */
    @Override
    public int hashCode() {
        return serverGuid.hashCode();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(serverName);
        parcel.writeParcelable(serverGuid, i);
        parcel.writeByteArray(serverKey);
        parcel.writeString(serverEmail);
        parcel.writeByte(personType);
        parcel.writeInt(personId);
    }

    String getServerEmail() {
        return serverEmail;
    }

    ServerGuid getServerGuid() {
        return serverGuid;
    }

    public byte[] getServerKey() {
        return serverKey;
    }

    String getServerName() {
        return serverName;
    }
}
