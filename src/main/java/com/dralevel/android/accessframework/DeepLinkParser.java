/*
 * Handles deep links whose query is a hex-encoded payload. parseInvitation reads a version byte
 * and, for version 1, a 4-byte clear nonce. It decrypts the rest by XOR with a repeating MD5(nonce
 * + SALT) key, reads coded, length-prefixed fields into a Bundle until code 0x07, and then checks
 * a trailing 16-byte MD5 signature. makeReplyEmailText builds the reply the other way: it wraps
 * the payload and a key derived from our secret into a version-1 frame with a fresh nonce and
 * renders it as HTML text. Both methods log a warning and return null on bad input.
 */
package com.dralevel.android.accessframework;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Patterns;

import androidx.annotation.Keep;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Objects;
import java.util.Random;

import app.about.AndroidIdUtils;
import logging.AppLogger;

@Keep
public final class DeepLinkParser {

    /**
     * Bundle keys under which parsePayloadVer1 stores the fields; callers read the fields back
     * with these names.
     */
    public static final String KEY_PERSON_TYPE = "personType";
    public static final String KEY_PERSON_ID = "personId";
    public static final String KEY_SERVER_EMAIL = "serverEmail";
    public static final String KEY_SERVER_GUID = "serverGUID";
    public static final String KEY_SERVER_NAME = "serverName";
    public static final String KEY_SERVER_SECRET = "serverKey";


    /**
     * Expects length byte 4 followed by a little-endian int, so bytes 2A 00 00 00 give 42.
     */
    private static final class PersonIdParser implements FieldParser {

        @Override
        public void parse(InputStream inputStream, Bundle result) throws IOException {

            DataInputStream dataInputStream = new DataInputStream(inputStream);

            int length = dataInputStream.readUnsignedByte();

            if (length != 4) {
                throw new IOException("Unexpected person id length: " + length);
            }

            byte[] data = new byte[length];

            dataInputStream.readFully(data);

            int personId = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt();

            result.putInt(KEY_PERSON_ID, personId);

        }
    }


    /**
     * The length must be exactly 1, and the single value byte is stored unsigned, in the range
     * 0–255.
     */
    private static final class PersonTypeParser implements FieldParser {

        @Override
        public void parse(InputStream inputStream, Bundle result) throws IOException {

            DataInputStream dataInputStream = new DataInputStream(inputStream);

            int length = dataInputStream.readUnsignedByte();

            if (length != 1) {
                throw new IOException("Unexpected person type length: " + length);
            }

            int personType = dataInputStream.readUnsignedByte();

            result.putInt(KEY_PERSON_TYPE, personType);

        }
    }


    /**
     * Only length 0 is rejected, because an unsigned byte cannot be negative. The UTF-8 text must
     * match Patterns.EMAIL_ADDRESS, otherwise the whole invitation fails.
     */
    private static final class ServerEmailParser implements FieldParser {

        @Override
        public void parse(InputStream inputStream, Bundle result) throws IOException {

            DataInputStream dataInputStream = new DataInputStream(inputStream);

            int length = dataInputStream.readUnsignedByte();

            if (length <= 0) {
                throw new IOException("Wrong server email length: " + length);
            }

            byte[] data = new byte[length];

            dataInputStream.readFully(data);

            String s = new String(data, StandardCharsets.UTF_8);

            // Валидация адреса.
            if (!Patterns.EMAIL_ADDRESS.matcher(s).matches()) {
                throw new IOException("Invalid email address: " + s);
            }

            result.putString(KEY_SERVER_EMAIL, s);

        }
    }


    /**
     * Exactly 16 raw bytes are required, and they are stored unchanged under KEY_SERVER_SECRET.
     */
    private static final class ServerKeyParser implements FieldParser {

        @Override
        public void parse(InputStream inputStream, Bundle result) throws IOException {

            DataInputStream dataInputStream = new DataInputStream(inputStream);

            int length = dataInputStream.readUnsignedByte();

            if (length != 16) {
                throw new IOException("Wrong server key length: " + length);
            }

            byte[] data = new byte[length];

            dataInputStream.readFully(data);

            result.putByteArray(KEY_SERVER_SECRET, data);

        }
    }


    /**
     * Uses the same 16-byte rule as the key parser and stores the bytes under KEY_SERVER_GUID.
     */
    private static final class ServerGuidParser implements FieldParser {

        @Override
        public void parse(InputStream inputStream, Bundle result) throws IOException {

            DataInputStream dataInputStream = new DataInputStream(inputStream);

            int length = dataInputStream.readUnsignedByte();

            if (length != 16) {
                throw new IOException("Wrong server GUID length: " + length);
            }

            byte[] data = new byte[length];

            dataInputStream.readFully(data);

            result.putByteArray(KEY_SERVER_GUID, data);

        }
    }


    /**
     * There is no length check, so any length from 0 to 255 is accepted, and the bytes are only
     * decoded as UTF-8.
     */
    private static final class ServerNameParser implements FieldParser {

        @Override
        public void parse(InputStream inputStream, Bundle result) throws IOException {

            DataInputStream dataInputStream = new DataInputStream(inputStream);

            int length = dataInputStream.readUnsignedByte();

            byte[] data = new byte[length];

            dataInputStream.readFully(data);

            String s = new String(data, StandardCharsets.UTF_8);

            result.putString(KEY_SERVER_NAME, s);

        }
    }


    /**
     * Maps field codes 0x01–0x06 to their parsers. 0x07 is not a field but the end marker checked
     * in parsePayloadVer1, and any other code is skipped as unknown.
     */
    private enum PayloadField {

        SERVER_NAME(0x01, new ServerNameParser()),
        SERVER_GUID(0x02, new ServerGuidParser()),

        SERVER_KEY(0x03, new ServerKeyParser()),
        SERVER_EMAIL(0x04, new ServerEmailParser()),

        PERSON_TYPE(0x05, new PersonTypeParser()),
        PERSON_ID(0x06, new PersonIdParser());


        /**
         * Scans the values linearly and returns null for an unlisted code, which the caller treats
         * as a field to skip.
         */
        private static PayloadField fromCode(int code) {

            for (PayloadField field : values()) {
                if (field.code == code) {
                    return field;
                }
            }

            return null;

        }


        private final FieldParser parser;
        private final int code;


        PayloadField(int code, FieldParser parser) {

            this.code = code;

            this.parser = Objects.requireNonNull(parser);

        }

    }


    /**
     * Yields left XOR right byte by byte, ends as soon as either side ends, and closes both
     * streams on close.
     */
    private static final class XorInputStream extends InputStream {

        private final InputStream left;
        private final InputStream right;


        XorInputStream(InputStream left, InputStream right) {

            this.left = Objects.requireNonNull(left);

            this.right = Objects.requireNonNull(right);

        }


        @Override
        public void close() throws IOException {
            left.close();
            right.close();
        }

        @Override
        public int read() throws IOException {

            int r1 = left.read();
            int r2 = right.read();

            if (r1 < 0 || r2 < 0) {
                return -1;
            }

            return r1 ^ r2;

        }
    }


    /**
     * An endless stream that repeats key, so read never returns -1 and the data stream alone
     * decides when the XOR stream ends. With a 16-byte key, the 17th read returns key[0] again.
     */
    private static final class CyclicKeyInputStream extends InputStream {

        private final byte[] key;

        // Текущая позиция.
        private int position;


        private CyclicKeyInputStream(byte[] key) {

            this.key = Objects.requireNonNull(key);

        }


        @Override
        public int read() {

            int i = position++ % key.length;

            byte b = key[i];

            return b & 0xFF;
        }
    }


    private interface FieldParser {

        void parse(InputStream inputStream, Bundle result) throws IOException;

    }


    private static final String TAG = "DeepLinkParser";

    /**
     * Appended after the nonce before hashing, which gives the 16-byte cipher key in both parsing
     * and reply building.
     */
    private static final byte[] SALT = "spnx".getBytes(StandardCharsets.UTF_8);

    private static final String SCHEME = "spnx";

    private static final String AUTHORITY = "www.accessvendor.example";


    /**
     * Checks the link step by step: the scheme, then the authority, then a non-null query that
     * AndroidIdUtils.isHex accepts. If all pass it returns the query decoded by fromHex; otherwise
     * it logs the message of the first failing check and returns null.
     */
    private static byte[] getPayload(Intent intent) {

        String message;

        Uri uri = intent.getData();

        if (uri == null) {

            message = "Received URI is null.";

        } else {

            String scheme = uri.getScheme();

            if (!SCHEME.equals(scheme)) {

                message = "Incompatible scheme: " + scheme;

            } else {

                // Хост и порт.
                String authority = uri.getAuthority();

                if (!AUTHORITY.equals(authority)) {

                    message = "Incompatible authority: " + authority;

                } else {

                    String query = uri.getQuery();

                    if (query == null) {

                        message = "Query is null";

                    } else {

                        if (!AndroidIdUtils.isHex(query)) {

                            message = "Query " + query + " is not hexadecimal.";

                        } else {

                            return AndroidIdUtils.fromHex(query);

                        }

                    }
                }

            }

        }

        AppLogger.warn(TAG, message);

        return null;

    }

    /**
     * Logs and returns null when the link has no usable payload. Otherwise it echoes the payload
     * back together with ourSecret masked by the payload's MD5, and encrypts the result with the
     * same nonce-plus-SALT MD5 key derivation that parsePayloadVer1 uses.
     */
    public static CharSequence makeReplyEmailText(Intent intent, byte[] ourSecret) {

        String message;

        byte[] source = getPayload(intent);

        if (source == null) {
            message = "Payload is null";
        } else if (source.length <= 0) {
            message = "Illegal payload length: " + source.length;
        } else {

            try {

                MessageDigest md5 = MessageDigest.getInstance("MD5");

                byte[] digest = md5.digest(source);

                // ourSecret is combined with the 16-byte payload digest by AndroidIdUtils.xorMask,
                // which ties the returned key to this particular payload.
                byte[] altKey = AndroidIdUtils.xorMask(ourSecret, digest);

                // Данные ответа.
                byte[] data = ByteBuffer.allocate(2 + source.length + 2 + altKey.length)
                        .put((byte) 0x08)
                        .put((byte) (source.length & 0xFF))
                        .put(source)
                        .put((byte) 0x09)
                        .put((byte) (altKey.length & 0xFF))
                        .put(altKey)
                        .array();

                // The frame is 0x08, payload length, payload, 0x09, key length, key. A new 4-byte
                // random nonce gives each reply its own cipher key. md5 can be reused because
                // digest() resets it.
                byte[] nonce = new byte[4];
                new Random().nextBytes(nonce);

                // Ключ шифра.
                byte[] cipherKey = md5.digest(
                        ByteBuffer.allocate(nonce.length + SALT.length)
                                .put(nonce)
                                .put(SALT)
                                .array()
                );

                // The framed data is masked with the cipher key. The nonce is written unmasked
                // after version byte 0x01, so the reader can derive the same key.
                byte[] chunk = AndroidIdUtils.xorMask(data, cipherKey);

                // Подготовить email.
                byte[] email = ByteBuffer.allocate(1 + 4 + chunk.length)
                        .put((byte) 0x01)
                        .put(nonce)
                        .put(chunk)
                        .array();

                // Теперь итоговая кодировка.
                String part = AndroidIdUtils.toHex(email);

                // The hex string, prefixed with $, appears both in a data-mrid attribute and as
                // paragraph text, and fromHtml turns the markup into styled text.
                return Html.fromHtml(
                        "<html><body>" +
                                "<p>Specs:</p>" +
                                "<div data-mrid=\"$" + part + "\">" +
                                "<p>$" + part + "</p>" +
                                "</body></html>"
                );

            } catch (NoSuchAlgorithmException e) {
                // MD5 is an algorithm every Java platform must provide, so this branch is not
                // expected to run.
                throw new RuntimeException(e);
            }
        }

        AppLogger.warn(TAG, message);
        return null;
    }

    /**
     * Only version byte 1 is understood. Any other version returns null without a log, while an
     * IOException from a field check, truncated data or a signature mismatch is logged and also
     * gives null.
     */
    public static Bundle parseInvitation(Intent intent) {

        String message;

        byte[] source = getPayload(intent);

        if (source == null) {
            message = "Payload is null";
        } else if (source.length <= 0) {
            message = "Illegal query length: " + source.length;
        } else {

            try (InputStream in = new ByteArrayInputStream(source)) {

                int ver = in.read();

                if (ver == -1) {
                    throw new IOException("Unexpected end of query.");
                }

                switch (ver) {

                    case 1:

                        return parsePayloadVer1(in);

                    default:

                        // Неподдерживаемая версия.
                        return null;

                }

            } catch (IOException e) {
                AppLogger.error(TAG, "", e);
                return null;
            }

        }

        AppLogger.warn(TAG, message);

        return null;
    }

    /**
     * Field codes are read directly from the decrypted stream and hashed by hand, while field
     * bodies pass through digestIn. md5 therefore covers every code and body, but neither the 0x07
     * terminator nor the signature. The terminator must be followed by length byte 16 and 16 bytes
     * equal to the computed digest, or an IOException is thrown.
     */
    private static Bundle parsePayloadVer1(InputStream source) throws IOException {

        try {

            // V1
            DataInputStream dis = new DataInputStream(source);

            byte[] nonce = new byte[4];

            // The nonce is read from source before the XOR layer exists, so it is neither
            // decrypted nor hashed.
            dis.readFully(nonce);

            MessageDigest md5 = MessageDigest.getInstance("MD5");

            byte[] key = md5.digest(ByteBuffer.allocate(nonce.length + SALT.length).put(nonce).put(SALT).array());

            InputStream keyIn = new CyclicKeyInputStream(key);

            // From here on, every byte after the nonce is read already decrypted.
            keyIn = new XorInputStream(keyIn, source);

            // Поля читаются через хеширующий поток, коды полей хешируются вручную.
            DigestInputStream digestIn = new DigestInputStream(keyIn, md5);

            Bundle b = new Bundle();

            // Цикл чтения данных.
            while (true) {

                // Reading the code from keyIn and not from digestIn keeps it out of the automatic
                // hash. The md5.update below adds it, and only when it is not 0x07.
                int code = keyIn.read();

                if (code == 0x07) {
                    break;
                }

                if (code == -1) {
                    throw new EOFException();
                }

                // Хеш.
                md5.update((byte) (code & 0xFF));

                PayloadField field = PayloadField.fromCode(code);

                if (field == null) {
                    // A field with an unlisted code does not stop parsing, but its code and body
                    // still count toward the signature.
                    parseUnknownType(digestIn);
                } else {
                    field.parser.parse(digestIn, b);
                }

            }

            // digest() finishes and resets md5. The signature is then read through keyIn, so it is
            // decrypted but not hashed.
            byte[] digest = md5.digest();

            dis = new DataInputStream(keyIn);

            int length = dis.readUnsignedByte();

            if (length != 16) {
                throw new IOException("Wrong signature length: " + length);
            }

            byte[] sig = new byte[length];

            dis.readFully(sig);

            // Проверка целостности.
            if (!Arrays.equals(digest, sig)) {
                throw new IOException("Integrity error");
            }

            return b;

        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Reads one length byte and then discards that many bytes, so length 3 skips the next three
     * bytes.
     */
    private static void parseUnknownType(InputStream in) throws IOException {
        DataInputStream dis = new DataInputStream(in);
        int length = dis.readUnsignedByte();
        byte[] data = new byte[length];
        dis.readFully(data);
    }


    private DeepLinkParser() { }

}
