package reader

import android.nfc.cardemulation.HostApduService
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Stand-in for an access reader with NFC (a device, not part of the app). It speaks the reader's
 * side of the card emulation protocol to the app's HostApduService: SELECT, the handshake that
 * proves both sides know the server key, then one session message asking for the identifier (or a
 * reset, or the phone taken away). Everything is computed from the server GUID and key it is given.
 */
class NfcReader(
    private val serverGuid: ByteArray,
    private val serverKey: ByteArray,
    private val serialNumber: ByteArray = byteArrayOf(0x10, 0x20, 0x30, 0x40),
    private val properties: Int = 0,
) {
    /** How the tap ends after the handshake. */
    sealed interface Ending {
        object Identify : Ending
        data class Reset(val code: Int) : Ending
        object LinkLoss : Ending
    }

    private val random = SecureRandom()
    private val zeroIv = IvParameterSpec(ByteArray(16))
    private val key = SecretKeySpec(serverKey, "AES")

    /** Holds the phone to the reader; returns what the reader makes of it, in words. */
    fun tap(service: HostApduService, ending: Ending = Ending.Identify): String {
        try {
            // A null from processCommandApdu counts here as no answer at all. On Android, null
            // means the service will answer later through sendResponseApdu, and this stub never
            // waits for such a later answer.
            val selected = service.processCommandApdu(SELECT, null)
            if (selected == null || !selected.takeLast(2).toByteArray().contentEquals(byteArrayOf(0x90.toByte(), 0))) {
                return "the phone did not answer SELECT"
            }

            val readerChallenge = ByteArray(16).also(random::nextBytes)
            val handshake = ByteBuffer.allocate(3 + 2 + 2 + 4 + 1 + 16 + 16)
                .put(byteArrayOf(1, 0, 1)).putShort(1).putShort(1).put(serialNumber).put(properties.toByte())
                .put(serverGuid).put(aes(Cipher.ENCRYPT_MODE, readerChallenge))
            val answer = service.processCommandApdu(handshake.array(), null) ?: return "no answer to the handshake"
            if (answer[0] != 0.toByte() || answer.size != 33) return "the phone refused: status ${answer[0]}"
            val challenges = aes(Cipher.DECRYPT_MODE, answer.copyOfRange(1, 33))
            val rotated = readerChallenge.copyOfRange(1, 16) + readerChallenge[0]
            if (!challenges.copyOfRange(0, 16).contentEquals(rotated)) return "challenge check failed: the phone has another key"
            val phoneChallenge = challenges.copyOfRange(16, 32)

            return when (ending) {
                Ending.Identify -> identify(service, readerChallenge, phoneChallenge)
                is Ending.Reset -> {
                    val reply = service.processCommandApdu(byteArrayOf(1, 0, 0xFF.toByte(), ending.code.toByte()), null)
                    "reset ${ending.code}: " + (reply?.let { "answer ${hex(it)}" } ?: "no answer")
                }
                Ending.LinkLoss -> "link lost"
            }
        } finally {
            service.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS)
        }
    }

    /** The session message 0x02; the phone answers 0x00 and its identifier. */
    private fun identify(service: HostApduService, readerChallenge: ByteArray, phoneChallenge: ByteArray): String {
        val words = phoneChallenge.copyOfRange(0, 4) + readerChallenge.copyOfRange(12, 16) +
            phoneChallenge.copyOfRange(4, 8) + readerChallenge.copyOfRange(8, 12)
        val sessionKey = SecretKeySpec(aes(Cipher.ENCRYPT_MODE, words), "AES")
        fun iv(toPhone: Int, fromPhone: Int) = IvParameterSpec(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .put(readerChallenge, 4, 4).put(phoneChallenge, 8, 4).putInt(toPhone).putInt(fromPhone).array())
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")

        cipher.init(Cipher.ENCRYPT_MODE, sessionKey, iv(0, 0))
        val reply = service.processCommandApdu(byteArrayOf(1, 1) + cipher.doFinal(byteArrayOf(2)), null)
            ?: return "no answer to the identifier request"
        cipher.init(Cipher.DECRYPT_MODE, sessionKey, iv(1, 0))
        val plain = cipher.doFinal(reply)
        if (plain[0] != 0.toByte()) return "the phone refused: status ${plain[0]}"
        return "identifier ${hex(plain.copyOfRange(1, plain.size))}"
    }

    private fun aes(mode: Int, data: ByteArray): ByteArray =
        Cipher.getInstance("AES/CBC/NoPadding").run { init(mode, key, zeroIv); doFinal(data) }

    companion object {
        /** SELECT by the app's AID, as registered in its apdu-service XML. */
        val SELECT = byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, 0x10) +
            hexBytes("F4FF13C98558B8A01EA9E6329FDCEB19") + byteArrayOf(0x00)

        fun hexBytes(text: String) = text.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

        fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02X".format(it) }
    }
}
