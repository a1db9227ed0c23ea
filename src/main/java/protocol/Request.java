/*
 * Frames a request as one code byte followed by a copy of the token, so the array is the token
 * length plus one; the cast keeps only the code's low 8 bits, so code 0x1A2 with a 4-byte token
 * gives 5 bytes starting 0xA2.
 */
package protocol;

import androidx.annotation.NonNull;

import java.util.Arrays;

import session.Session;

/**
 * A request to a reader: the request code followed by the token. Closing wipes it.
 */
public final class Request implements AutoCloseable {
    private final byte[] bytes;
    private final Session session;

    public Request(int code, @NonNull byte[] token, @NonNull Session session) {
        this.bytes = new byte[token.length + 1];
        this.bytes[0] = (byte) code;
        System.arraycopy(token, 0, this.bytes, 1, token.length);
        this.session = session;
    }

    @NonNull
    public byte[] getBytes() {
        // Returns the internal array itself, so close also zeroes what a caller holds.
        return bytes;
    }

    @NonNull
    public Session getSession() {
        return session;
    }

    @Override
    public void close() {
        Arrays.fill(bytes, (byte) 0);
    }
}
