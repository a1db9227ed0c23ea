/*
 * Encrypts a request's bytes with AES under the given key and hands the ciphertext to a protocol
 * component picked from the session device's advert version code, returning whatever that
 * component's transmit returns. The component is kept in a field so that close can remove it from
 * the session's connection. The session and the request stay with their owners and are neither
 * closed nor wiped here.
 */
package reader;

import androidx.annotation.NonNull;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import bluetooth.BaseIdComponent;
import bluetooth.IdVer1Component;
import bluetooth.IdVer2Component;
import ble.TransmissionException;
import protocol.Request;
import session.Session;

/**
 * Hands a request to a reader with the identification protocol of its advert family: version 1
 * for family 0, version 2 for the others.
 */
public final class DataReader implements AutoCloseable {
    private final Session session;
    private BaseIdComponent component;

    public DataReader(@NonNull Session session) {
        this.session = session;
    }

    /**
     * Encrypts the request with the server key (AES/CBC/PKCS5Padding, zero IV) and transmits it.
     *
     * @return the reader's response code, 0 for success
     */
    public int identify(@NonNull byte[] key, @NonNull Request request) throws InterruptedException, TransmissionException {
        byte[] encrypted;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The key must be 16, 24 or 32 bytes for AES; any other length, or a missing
            // algorithm, surfaces as an IllegalStateException below.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            // PKCS5 padding rounds up to whole 16-byte blocks and always adds at least one byte: a
            // 17-byte request (code plus a 16-byte token) becomes 32 bytes, a 15-byte one 16.
            encrypted = cipher.doFinal(request.getBytes());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        if (session.getDevice().getAdvVerCode() == 0) {
            component = new IdVer1Component(session.getConnection(), 1);
        } else {
            component = new IdVer2Component(session.getConnection(), 2);
        }
        return component.transmit(encrypted, session);
    }

    @Override
    public void close() {
        // There is nothing to remove when identify never ran.
        if (component != null) session.getConnection().removeComponent(component);
    }
}
