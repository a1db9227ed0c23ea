/*
 * Keeps a set of server records, keyed by GUID, in an AES-CBC encrypted file in the app's private
 * files directory, and keeps every live instance in step through a local broadcast. The set is
 * loaded from the file on the first addServer or findServer call. addServer only changes memory
 * and marks the set dirty, while commit serializes, encrypts and rewrites the whole file and then
 * broadcasts so other instances reload it. Each instance tags its broadcast with its own toString
 * value so that its receiver skips its own commits. The receiver registered in the constructor
 * stays registered until stopListening is called.
 */
package app.invitation.open;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.about.AndroidIdUtils;
import app.about.ControllerAccess;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import logging.AppLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class ServerDataProvider {

    // placeholder
    private static final byte[] keySalt = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    private static final String TAG = "ServerDataProvider";
    private static final String ACTION_SERVERS_SET_UPDATED = "ActionServersSetUpdated";
    private static final String EXTRA_SENDER_INSTANCE = "ExtraSenderInstance";
    private static final String SERVERS_FILE_NAME = "servers.raw";
    /**
     * Sixteen bytes, the AES block size, as CBC requires, and the same IV is used for every
     * encrypt and decrypt call.
     */
    private static final byte[] zeroIv = new byte[16];
    private final Context context;
    private final Key secretKey;
    private final AlgorithmParameterSpec ivSpec;
    private final Cipher cipher;
    private final LocalBroadcastManager broadcaster;
    /**
     * Reloads the set from the file when another instance commits, and ignores broadcasts whose
     * sender id equals this instance's toString. A reload replaces the whole map, so additions
     * this instance has not committed are dropped from memory.
     */
    private final BroadcastReceiver changeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (intentAction != null && intentAction.equals(ACTION_SERVERS_SET_UPDATED)) {
                String senderInstanceId = intent.getStringExtra(EXTRA_SENDER_INSTANCE);

                if (senderInstanceId != null) {
                    AppLogger.debug(TAG, "On servers set changed. Receiver instance id: " + ServerDataProvider.this.toString());
                    if (!senderInstanceId.equals(ServerDataProvider.this.toString())) {
                        try {
                            servers = loadServers();
                            AppLogger.debug(TAG, "Receiver instance id: " + ServerDataProvider.this.toString() + " set reloaded.");
                        } catch (IOException e) {
                            AppLogger.error(TAG, "", e);
                        }
                    }
                }
            }
        }
    };
    /**
     * Null until the first load; after that it holds the ConcurrentHashMap returned by
     * loadServers.
     */
    private Map<ServerGuid, ServerInfo> servers;
    /**
     * Set by addServer and cleared only after a successful save, so a failed commit can be
     * retried.
     */
    private boolean hasChanges;

    public ServerDataProvider(Context context) {
        Objects.requireNonNull(context);

        this.context = context;
        IntentFilter intentFilter = new IntentFilter(ACTION_SERVERS_SET_UPDATED);
        broadcaster = LocalBroadcastManager.getInstance(context);
        broadcaster.registerReceiver(changeReceiver, intentFilter);

        // The key length that results decides the AES variant. A length other than 16, 24 or 32
        // bytes makes cipher.init throw InvalidKeyException, which encrypt and decrypt rethrow
        // unchecked.
        byte[] identifier = ControllerAccess.getIdentifierProvider(context).getIdentifier();

        // The AES key is derived by combining the salt with the phone's identifier.
        byte[] keyMaterial = AndroidIdUtils.xorMask(keySalt, identifier);
        try {
            secretKey = new SecretKeySpec(keyMaterial, "AES");
            ivSpec = new IvParameterSpec(zeroIv);
            // One Cipher is shared by encrypt and decrypt. Each of them re-initializes it in its
            // own mode before calling doFinal.
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException(e);
        }
    }

    private Map<ServerGuid, ServerInfo> parseServers(byte[] decryptedData) {
        Map<ServerGuid, ServerInfo> serversSet = new HashMap<>();
        ByteBuffer buffer = ByteBuffer.wrap(decryptedData);

        try {
            while (buffer.hasRemaining()) {
                // Masking reads the length as 0 to 255, so a prefix byte of 0xC8 means 200 and not
                // -56.
                int serverNameLength = buffer.get() & 0xFF;
                byte[] serverNameBuffer = new byte[serverNameLength];
                buffer.get(serverNameBuffer);
                String serverName = new String(serverNameBuffer, StandardCharsets.UTF_8);

                byte[] serverGuidBuffer = new byte[16];
                buffer.get(serverGuidBuffer);
                ServerGuid serverGuid = ServerGuid.fromBytes(serverGuidBuffer);

                byte[] serverKey = new byte[16];
                buffer.get(serverKey);

                int serverEmailLength = buffer.get() & 0xFF;
                byte[] serverEmailBuffer = new byte[serverEmailLength];
                buffer.get(serverEmailBuffer);
                String serverEmail = new String(serverEmailBuffer, StandardCharsets.UTF_8);

                byte personType = buffer.get();
                // ByteBuffer reads big-endian by default, which matches how saveServers writes the
                // id.
                int personId = buffer.getInt();

                ServerInfo serverInfo = new ServerInfo(serverName, serverGuid, serverKey, serverEmail, personType, personId);
                serversSet.put(serverInfo.getServerGuid(), serverInfo);
            }
        } catch (UnsupportedCharsetException e) {
            throw new RuntimeException(e);
        } catch (BufferUnderflowException e) {
            AppLogger.error(TAG, "", e);
        }

        return serversSet;
    }

    /**
     * Returns null when padding does not check out, which usually means a wrong key or corrupted
     * data, and loadServers then treats the file as empty. An input length that is not a multiple
     * of 16 throws IllegalBlockSizeException, rethrown unchecked.
     */
    private byte[] decrypt(byte[] encryptedData) {
        try {
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            return cipher.doFinal(encryptedData);
        } catch (BadPaddingException e) {
            AppLogger.error(TAG, "", e);
            return null;
        } catch (InvalidKeyException | InvalidAlgorithmParameterException
                | IllegalBlockSizeException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * PKCS5 padding always adds 1 to 16 bytes, so 46 bytes of records encrypt to 48 bytes and 48
     * bytes encrypt to 64.
     */
    private byte[] encrypt(byte[] data) {
        try {
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
            return cipher.doFinal(data);
        } catch (InvalidKeyException | InvalidAlgorithmParameterException
                | BadPaddingException | IllegalBlockSizeException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A missing file gives an empty set rather than an error. Otherwise the whole file is read
     * into memory in 1 KB chunks before it is decrypted.
     */
    private Map<ServerGuid, ServerInfo> loadServers() throws IOException {
        Map<ServerGuid, ServerInfo> serversSet = new ConcurrentHashMap<>();

        File serversFile = new File(context.getFilesDir(), SERVERS_FILE_NAME);

        if (!serversFile.exists()) {
            return serversSet;
        }
        try (FileInputStream inputStream = new FileInputStream(serversFile);
             ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            byte[] readBuffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = inputStream.read(readBuffer)) != -1) {
                buffer.write(readBuffer, 0, bytesRead);
            }
            byte[] encryptedData = buffer.toByteArray();
            byte[] decryptedData = decrypt(encryptedData);
            if (decryptedData != null) {
                serversSet.putAll(parseServers(decryptedData));
            }
        }
        return serversSet;
    }

    /**
     * Rewrites the whole file from the in-memory set and returns true only once the encrypted
     * bytes are written. hasChanges is set only after addServer loads the set, so commit reaches
     * this method with servers already non-null.
     */
    private boolean saveServers() {
        try  {
            try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                for (ServerInfo serverInfo : servers.values()) {
                    // Length prefixes must count encoded bytes, as the parser reads UTF-8 bytes.
                    byte[] serverNameBytes = serverInfo.getServerName().getBytes(StandardCharsets.UTF_8);
                    // ByteArrayOutputStream.write(int) keeps only the low 8 bits, and this is the
                    // single length byte the parser reads back.
                    buffer.write(serverNameBytes.length);
                    buffer.write(serverNameBytes);
                    buffer.write(serverInfo.getServerGuid().getBytes());
                    buffer.write(serverInfo.getServerKey());
                    byte[] serverEmailBytes = serverInfo.getServerEmail().getBytes(StandardCharsets.UTF_8);
                    buffer.write(serverEmailBytes.length);
                    buffer.write(serverEmailBytes);
                    buffer.write(serverInfo.getPersonType());
                    // Four big-endian bytes, the default ByteBuffer order that parseServers
                    // expects. For example, id 258 is written as 00 00 01 02.
                    buffer.write(ByteBuffer.allocate(4).putInt(serverInfo.getPersonId()).array());
                }
                byte[] encryptedData = encrypt(buffer.toByteArray());
                if (encryptedData != null) {
                    File serversFile = new File(context.getFilesDir(), SERVERS_FILE_NAME);
                    // createNewFile covers the first save. FileOutputStream then truncates any
                    // older content before the write.
                    if (serversFile.exists() || serversFile.createNewFile()) {
                        try (FileOutputStream outputStream = new FileOutputStream(serversFile)) {
                            outputStream.write(encryptedData);
                        } catch (IOException e) {
                            AppLogger.error(TAG, "", e);
                            return false;
                        }

                        return true;
                    }
                }
            }
        } catch (IOException e) {
            AppLogger.error(TAG, "", e);
        }

        return false;
    }

    /**
     * Replaces any record that has the same GUID. Nothing on disk changes until commit.
     */
    public void addServer(ServerInfo serverInfo) throws IOException {
        Objects.requireNonNull(serverInfo);

        if (servers == null) {
            servers = loadServers();
        }
        servers.put(serverInfo.getServerGuid(), serverInfo);

        hasChanges = true;
    }

    public void stopListening() {
        broadcaster.unregisterReceiver(changeReceiver);
    }

    /**
     * With no pending changes it returns true without writing. After a successful save it clears
     * the flag and broadcasts, and after a failed save the flag stays set.
     */
    public boolean commit() {
        if (hasChanges) {
            boolean result = saveServers();

            if (result) {
                hasChanges = false;
                AppLogger.debug(TAG, "Commit servers set changes. Sender instance id: " + ServerDataProvider.this.toString());
                Intent intent = new Intent(ACTION_SERVERS_SET_UPDATED);
                intent.putExtra(EXTRA_SENDER_INSTANCE, ServerDataProvider.this.toString());
                // This instance's own receiver also gets this broadcast and skips it through the
                // sender id check.
                broadcaster.sendBroadcast(intent);
            }

            return result;
        }

        return true;
    }

    /**
     * Returns null both when no record matches and when loading fails. After a failed load servers
     * stays null, so the next call tries to load again.
     */
    public ServerInfo findServer(ServerGuid serverGuid) {
        try {
            if (servers == null) {
                servers = loadServers();
            }
            for (ServerInfo server : servers.values()) {
                if (server.getServerGuid().equals(serverGuid)) {
                    return server;
                }
            }
        } catch (IOException e) {
            AppLogger.error(TAG, "", e);
        }

        return null;
    }
}
