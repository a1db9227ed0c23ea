/*
 * Turns two 16-byte randoms into an AES-128 key by encrypting an interleaving of their bytes under
 * the shared key. Each wrapped stream then gets a fresh AES/CBC IV that mixes fixed bytes of both
 * randoms with the receive and send counters, so peers must wrap streams in matching order for
 * their IVs to agree.
 */
package com.dralevel.android.accessframework

import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.Key
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * An encrypted channel that wraps streams with a session key derived from a shared key.
 *
 * @property[secretKey] The secret shared key the session key is derived from.
 * @property[rndA] A 16-bytes long byte array.
 * @property[rndB] A 16-bytes long byte array.
 */
internal class SecureSession(secretKey: Key, rndA: ByteArray, rndB: ByteArray) : SecureChannel {
    private val encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
    private val decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding")

    /**
     * IV bytes 0..3 come from rndA[4..7] and bytes 4..7 from rndB[8..11]; bytes 8..15 are
     * rewritten by absolute putInt on every call.
     */
    private val ivBuffer = ByteBuffer
        .allocate(16)
        .put(rndA, 4, 4)
        .put(rndB, 8, 4)

    private val sessionKey: Key

    /**
     * Counts of streams wrapped so far for decryption and for encryption; both go into every IV.
     */
    private var inCounter = 0
    private var outCounter = 0

    /**
     * rndA and rndB need at least 16 bytes, or copyOfRange throws; the material is one AES block,
     * so NoPadding yields exactly a 16-byte key.
     */
    init {
        // Session key material: 4-byte words of rndB and rndA interleaved
        val derivedKeyBytes = byteArrayOf(
            *rndB.copyOfRange(0, 4),
            *rndA.copyOfRange(12, 16),
            *rndB.copyOfRange(4, 8),
            *rndA.copyOfRange(8, 12)
        )

        // The material is encrypted with the shared key under a zero IV
        val keyCipher = Cipher.getInstance("AES/CBC/NoPadding")
        val iv = ByteArray(16) { 0 }
        keyCipher.init(Cipher.ENCRYPT_MODE, secretKey, IvParameterSpec(iv))
        val derivedKey = keyCipher.doFinal(derivedKeyBytes)

        sessionKey = SecretKeySpec(derivedKey, "AES")
    }

    /**
     * Uses inCounter and then increments it, so after one decrypt and one encrypt the IVs held
     * (0,0) and (1,0). The shared decryptCipher is reinitialised, so the previous stream must be
     * finished first.
     */
    fun decryptStream(input: InputStream): InputStream {
        // bytes 8..15 of the IV hold the message counters
        val ivBytes = ivBuffer
            .order(ByteOrder.LITTLE_ENDIAN)
            .putInt(8, inCounter++)
            .putInt(12, outCounter)
            .array()

        val ivSpec = IvParameterSpec(ivBytes)
        decryptCipher.init(Cipher.DECRYPT_MODE, sessionKey, ivSpec)
        return CipherInputStream(input, decryptCipher)
    }

    /**
     * Mirrors decryptStream: the current outCounter goes into the IV and then increments, and
     * encryptCipher is shared the same way.
     */
    fun encryptStream(output: OutputStream): OutputStream {
        val ivBytes = ivBuffer
            .order(ByteOrder.LITTLE_ENDIAN)
            .putInt(8, inCounter)
            .putInt(12, outCounter++)
            .array()

        val ivSpec = IvParameterSpec(ivBytes)
        encryptCipher.init(Cipher.ENCRYPT_MODE, sessionKey, ivSpec)
        return EncryptingOutputStream(output, encryptCipher)
    }
}
