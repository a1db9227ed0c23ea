/*
 * Defines the contract between the access layer and its host: an implementation turns a Bundle
 * into Credentials, is told when scanning fails or identification starts, and receives the result
 * code for a device. Credentials pairs an identifier with a 16-byte key and compares by array
 * contents.
 */
package com.dralevel.android.accessframework;

import android.os.Bundle;

import java.util.Arrays;
import java.util.Objects;

interface AccessController {

    class Credentials {

        private final byte[] identifier;
        private final byte[] key;

        /**
         * Rejects null arrays, an empty identifier and any key that is not exactly 16 bytes, so
         * every instance holds a key of the expected size.
         */
        Credentials(byte[] identifier, byte[] key) {
            Objects.requireNonNull(identifier);
            Objects.requireNonNull(key);
            if (identifier.length == 0) {
                throw new IllegalArgumentException("Illegal identifier length: " + identifier.length);
            }
            if (key.length != 16) {
                throw new IllegalArgumentException("Illegal key length: " + key.length);
            }
            this.identifier = identifier;
            this.key = key;
        }

        /**
         * Returns a copy so callers cannot change the stored identifier through the result.
         */
        byte[] getIdentifier() {
            return Arrays.copyOf(identifier, identifier.length);
        }

        byte[] getKey() {
            return Arrays.copyOf(key, key.length);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (null == o || getClass() != o.getClass()) return false;
            Credentials credentials = (Credentials) o;
            return Arrays.equals(identifier, credentials.identifier) && Arrays.equals(key, credentials.key);
        }

        @Override
        public int hashCode() {
            // Combines both content hashes as 31 * hash(identifier) + hash(key), so instances that
            // are equal by content also hash alike.
            int result = Arrays.hashCode(identifier);
            result = 31 * result + Arrays.hashCode(key);
            return result;
        }
    }

    Credentials readCredentials(Bundle bundle);

    void onScanFailed(int errorCode);

    void onIdentificationStarted(Bundle deviceInfo);

    void handleResult(Bundle deviceInfo, int resultCode);
}
